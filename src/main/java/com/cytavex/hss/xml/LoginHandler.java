/*
 * Reads a login answer during a SAX parse, beside the status the base handler takes. It files each
 * key element's trimmed text under that element's name attribute, and keeps the externalId text.
 * Read the getters once the parse has ended.
 */
package com.cytavex.hss.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.HashMap;

/**
 * Reads the answer to login: the user's keys (key elements, named by their name attribute) and
 * external id (externalId element).
 */
public class LoginHandler extends ResponseStatusHandler {

	private HashMap<String, String> keys = new HashMap<String, String>();
	private String externalId = null;
	/**
	 * This is null when the open key element has no name attribute, so that key's text is dropped.
	 */
	private String keyName = null;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals(DTD.KEY))
			keyName = attributes.getValue(DTD.NAME);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// A key name given twice keeps the later text, since HashMap.put replaces.
		if (localName.equals(DTD.KEY) && keyName != null)
			keys.put(keyName, mSb.toString().trim());
		else if (localName.equals(DTD.EXTERNAL_ID))
			externalId = mSb.toString().trim();
	}

	public HashMap<String, String> getKeys() {
		return keys;
	}

	public String getExternalId() {
		return externalId;
	}
}
