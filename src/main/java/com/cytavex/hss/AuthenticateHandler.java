/*
 * SAX handler that collects an authentication response into plain fields. Item elements fill a
 * name-to-text map, while the cu and identifyCu attributes supply URL pairs and two integer
 * constraint flags. The item name is taken at the start tag and paired with the text in mSb at the
 * end tag.
 */
package com.cytavex.hss;

import android.text.TextUtils;

import com.cytavex.hss.xml.ResponseStatusHandler;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AuthenticateHandler extends ResponseStatusHandler {
	private String itemName;
	private String cuUrl;
	private String cuSUrl;
	private String identifyCuUrl;
	private String identifyCuSUrl;
	
	private int identifyCuFlag;
	private int identifyCuSFlag;
	
	/**
	 * A repeated item name overwrites the earlier value, and the text is stored without trimming.
	 */
	private HashMap<String, String> customs = new HashMap<String, String>();
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("item")) {
			itemName = attributes.getValue("name");
		}
		else if(localName.equals("cu"))
		{
			cuUrl = attributes.getValue("url");
			cuSUrl = attributes.getValue("sUrl");
		}
		else if(localName.equals("identifyCu"))
		{
			identifyCuUrl = attributes.getValue("url");
			identifyCuSUrl = attributes.getValue("sUrl");

			// Each flag is parsed only when its attribute is non-empty, so an absent one leaves
			// the field at its earlier value, 0 by default. A non-numeric value throws
			// NumberFormatException.
			if (!TextUtils.isEmpty(attributes.getValue("constraint")))
				identifyCuFlag = Integer.parseInt(attributes.getValue("constraint"));
			
			if (!TextUtils.isEmpty(attributes.getValue("sConstraint")))
				identifyCuSFlag = Integer.parseInt(attributes.getValue("sConstraint"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals("item")) {
			customs.put(itemName, mSb.toString());
		}
	}

	public HashMap<String, String> getCustoms() {
		return customs;
	}
	
	public String getCuUrl(){
		return cuUrl;
	}
	
	public String getCuSUrl(){
		return cuSUrl;
	}
	
	public String getCuIUrl(){
		return identifyCuUrl;
	}
	
	public String getCuISUrl(){
		return identifyCuSUrl;
	}
	
	public int getCuIFlag(){
		return identifyCuFlag;
	}
	
	public int getCuISFlag(){
		return identifyCuSFlag;
	}
}
