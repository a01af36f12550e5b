package com.cytavex.splayer;

/**
 * This class handle the playready license configuration
 * */
public interface SPlayerPlayreadyHandler {
	
	/**
	 * This method is called to publish a PlayReady license request
	 * @param licurl the url to request the license
	 * @param headers the headers needed
	 * @param data the licence request data
	 * @return false to use default http client to send request, true if done
	 * */
    public boolean onPlayreadyLicenseRequest(String licurl,String headers,StringBuffer data);
    

	/**
	 * This method is called to publish a PlayReady header
	 * @param headerObject the PlayReady header
	 * @param customUrl a StringBuffer to Append custom url for license
	 * @param customData a StringBuffer to Append custom data for license
	 * @return false to proceed with default Player calls, true if done
	 * */
	public boolean onPlayreadyLicenseNeeded(String headerObject, StringBuffer customUrl, StringBuffer customData);

}
