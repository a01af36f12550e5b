/*
 * Callbacks that report the results of heartbeat, device activation, deactivation, registration,
 * catalog and token requests. Each one carries an HSSError next to its status code, message or
 * data, so a listener can tell success from failure.
 */
package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.Movie;

import java.util.List;

public interface HSSServiceListener {
	public void onHeartBitComplete(long time, int statusCode, HSSError hssError, String statusMessage);
	public void onDeactivateDeviceResult(int statusCode, HSSError hssError, String statusMessage);
	public void onDeactivateAndActivateDeviceResult(int statusCode, HSSError hssError, String logonInfo[], String statusMessage);
	public void onActivateDeviceResult(int statusCode, HSSError hssError, String logonInfo[], String statusMessage) ;
	public void onRegisterDeviceResult(int statusCode, HSSError hssError) ;
	public void onCatalogReceived(List<Movie> catalog, HSSError hssError);
    public void onHSSTokenReceived(String token, String fid, HSSError hssError);
}
