package com.cytavex.hss.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the handlers of the service's XML answers: reads the answer's status from its
 * respstatus element (0 means OK) and keeps in mSb the text of the element being read, for the
 * subclasses' endElement.
 */
public class ResponseStatusHandler extends DefaultHandler {

	protected StringBuffer mSb = new StringBuffer();

	// -1 until the answer gives its status
	private int responseStatus = -1;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Cleared at every start tag, so for an element with children mSb holds only the text
		// after its last child.
		mSb.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one element's text over several calls, so the pieces are appended.
		mSb.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals(DTD.RESPONSE_STATUS)) {
			try {
				responseStatus = Integer.parseInt(mSb.toString().trim());
			} catch (NumberFormatException e) {
				// A status that is not a number fails the whole parse instead of leaving -1.
				throw new SAXException("invalid response status: " + mSb);
			}
		}
	}

	public int getResponseStatus() {
		return responseStatus;
	}
}
