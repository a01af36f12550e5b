/*
 * SAX handler that reads an activation response. The state attribute of activation becomes an int,
 * and each device element becomes a Device added to a list that the devices element creates.
 * Parent handling runs first for every start and end tag.
 */
package com.cytavex.hss;

import com.cytavex.hss.xml.ResponseStatusHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ActivateHandler extends ResponseStatusHandler {
	/**
	 * Stays -1 when no activation element is seen.
	 */
	private int activationState = -1;
	/**
	 * Stays null until a devices element appears, and getDevices returns null until then.
	 */
	private List<Device> devices = null;
	private Device currentDevice = null;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (localName.equals("activation")) {
			activationState = Integer.parseInt(attributes.getValue("state"));
		} else if (localName.equals("devices")) {
			devices = new ArrayList<Device>();
		} else if (localName.equals("device")) {
			// A missing activationDate gives 0.
			long activationDate = (attributes.getValue("activationDate") != null) ? Long.valueOf(attributes.getValue("activationDate")) : 0L;
			
			currentDevice = new Device(attributes.getValue("id"), attributes.getValue("name"), activationDate);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		
		if (localName.equals("device")) {
			devices.add(currentDevice);
		}
	}
	
	public int getActivationState() {
		return activationState;
	}
	
	public List<Device> getDevices() {
		return devices;
	}
}
