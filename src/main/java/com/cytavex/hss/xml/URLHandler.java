/*
 * Keeps the trimmed text of the url and md5 elements as a SAX parse closes each one, after the
 * base status check; either stays null if absent.
 */
package com.cytavex.hss.xml;

import org.xml.sax.SAXException;

/**
 * Reads the answer to getLibUrl: the library's url and md5 elements.
 */
public class URLHandler extends ResponseStatusHandler {

	private String url = null;
	private String md5 = null;

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equals(DTD.URL))
			url = mSb.toString().trim();
		else if (localName.equals(DTD.MD5))
			md5 = mSb.toString().trim();
	}

	public String getUrl() {
		return url;
	}

	public String getMD5() {
		return md5;
	}
}
