/*
 * SAX handler that assembles an HSSAlert from an alert element. Start tags reset the alert fields
 * and fill in the button fields. End tags capture trimmed title and message text, and the closing
 * alert tag builds the object. The inAlert flag limits button, title and message handling to tags
 * inside an alert.
 */
package com.cytavex.hss;

import com.cytavex.hss.data.HSSAlert;
import com.cytavex.hss.xml.ResponseStatusHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AlertHandler extends ResponseStatusHandler {
	/**
	 * If several alerts appear, each closing alert tag replaces the previous object, so getAlert
	 * returns the last one.
	 */
	private HSSAlert alert = null;
	
	private String title;
	private String message;
	private String button1Name;
	private String button2Name;
	private int button1Type;
	private int button2Type;
	
	private boolean inAlert = false;
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		super.startElement(uri, localName, qName, attributes);
		
		if (localName.equals("alert")) {
			inAlert = true;
			title = null;
			message = null;
			button1Name = null;
			button2Name = null;
			// -1 marks a button whose type attribute is absent, and a missing name stays null.
			button1Type = -1;
			button2Type = -1;
		} else if (inAlert && localName.equals("button1")) {
			if (attributes.getValue("type") != null)
				button1Type = Integer.parseInt(attributes.getValue("type"));
			button1Name = attributes.getValue("name");
		} else if (inAlert && localName.equals("button2")) {
			if (attributes.getValue("type") != null)
				button2Type = Integer.parseInt(attributes.getValue("type"));
			button2Name = attributes.getValue("name");
		}
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		super.endElement(uri, localName, qName);
		
        if (inAlert && localName.equals("title")) {
        	// Text is read from mSb after the parent endElement call, with surrounding whitespace
        	// removed.
        	title = mSb.toString().trim();
        } else if (inAlert && localName.equals("message")) {
        	message = mSb.toString().trim();
        } else if (localName.equals("alert")) {
        	inAlert = false;
        	alert = new HSSAlert(title, message, button1Name, button2Name, button1Type, button2Type);
        }
	}
	
	public HSSAlert getAlert() {
		return alert;
	}
}
