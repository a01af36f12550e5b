package com.cytavex.splayer;

/**
 * Interface used for verimatrix callback configuration
 * */
public interface SPlayerVerimatrixHandler {

	/**
	 * @return false to don't output verimatrix log, true to log output
	 * */
	boolean enableVMXLogs();
	
	/**
	 * @return the handshake values, or null to use the defaults
	 * */
	long[] getVMXHandshake();
	
	/**
	 * 
	 * @param buftype server buffer type
	 * @return null to use default device identifier, otherwise the identifier values
	 */
	long[] getDeviceIdentifier(long buftype);
	
	/**
	 * Get VCAS settings
	 * @return the VCAS settings, or null to use the defaults
	 * */
	long[] getVCASSettings();

}
