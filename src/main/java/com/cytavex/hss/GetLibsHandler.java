/*
 * SAX handler that turns a library-list response into Lib objects: startElement builds a Lib from
 * the attributes of each named lib element, endElement adds its trimmed body text as URL and
 * appends it to the list, and cert text goes to SecurityManager. Call getLibs after parsing ends.
 */
package com.cytavex.hss;

import android.text.TextUtils;

import com.cytavex.hss.data.Lib;
import com.cytavex.hss.xml.ResponseStatusHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetLibsHandler extends ResponseStatusHandler {

	private List<Lib> libs = new ArrayList<Lib>();
	private Lib currentLib = null;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// A new libs element drops any entries collected from an earlier one.
		if(localName.equals("libs")) {
			libs = new ArrayList<Lib>();
		} else if(localName.equals("lib") && !TextUtils.isEmpty(attributes.getValue("name"))) {
			// The id stays -1 when the attribute is absent; a non-numeric id or type throws
			// NumberFormatException out of the parse.
			currentLib = new Lib(-1);
			if(attributes.getValue("id") != null)
				currentLib.setId(Integer.parseInt(attributes.getValue("id")));
			if(attributes.getValue("type") != null)
				currentLib.setType(Integer.parseInt(attributes.getValue("type"))); 
			if(attributes.getValue("encrypted") != null)
				currentLib.setEncrypted(attributes.getValue("encrypted").equals("true")); 
			if(attributes.getValue("name") != null)
				currentLib.setName(attributes.getValue("name")); 
			if(attributes.getValue("md5") != null)
				currentLib.setMd5(attributes.getValue("md5"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		// A lib with an empty or missing name never created currentLib, so it is skipped here.
		if(localName.equals("lib") && currentLib != null) {
			if(!TextUtils.isEmpty(mSb.toString().trim())) {
				currentLib.setUrl(mSb.toString().trim());
				currentLib.setHasAlwaysSameUrl(true);
			}
			libs.add(currentLib);
			currentLib = null;
		} else if(localName.equals("cert")) {
			// we have a certificate, hand it to the security manager
			SecurityManager.getInstance().storePublicKey(mSb.toString());
		}
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<Lib> getLibs() {
		return libs;
	}
}
