package com.cytavex.hss.xml;

import org.xml.sax.SAXException;

/**
 * Reads the answer to isAuthorizedNetwork: the text of its confirmed element, "true" or "false".
 */
public class IsAuthorizedNetworkHandler extends ResponseStatusHandler {

	private Boolean confirmed = null;

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// Any text other than DTD.TRUE reads as false. A later confirmed element replaces an
		// earlier one.
		if (localName.equals(DTD.CONFIRMED))
			confirmed = DTD.TRUE.equals(mSb.toString().trim());
	}

	/**
	 * @return the verdict, or null if the answer gave none or its status is not OK
	 */
	public Boolean isConfirmed() {
		return getResponseStatus() == 0 ? confirmed : null;
	}
}
