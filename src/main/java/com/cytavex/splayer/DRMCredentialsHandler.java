/*
 * Contract for saving and fetching named byte arrays and for supplying a time value.
 */
package com.cytavex.splayer;

public interface DRMCredentialsHandler 
{
	public void	     saveData(String name, byte[] data);
	public byte[]    getData(String name);	
	public long	     getTime();
}
