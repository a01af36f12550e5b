package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;

import java.util.List;

public interface HSSServiceDataListener {
	/**
	 * Callbacks for HSS data service calls; each gives the service name, a status code and an
	 * HSSError.
	 */
	public void onDataWrite(String service, int errorCode, HSSError hssError) ;
	public void onDataAppend(String service, int errorCode, HSSError hssError) ;
	public void onDataRead(String service, int errorCode, HSSError hssError, String value) ;
	/**
	 * offset and limit are those the list was asked for with, and come with the list of file names
	 * returned for the service.
	 */
	public void onDataListReceived(String service, int errorCode, int offset, int limit, HSSError hssError, List<String> fileNames) ;
	public void onDataTouch(String service, int errorCode, HSSError hssError) ;
	public void onDataTouchResult(String service, int errorCode, HSSError hssError) ;
	public void onDataUnlinkResult(String service, int errorCode, HSSError hssError) ;
}
