package com.cytavex.splayer;

/**
 * This class allows to handle the different modules needed !
 */
public interface SPlayerModuleInitHandler 
{
	/**
	 * Called from LgySDRMPlayer's native callbacks; without a handler the player uses true, -1 or
	 * null instead.
	 */
	boolean canProceedWithModule(int modulecode);
	int 	getPreferedModule(int[] modulecodes);		
	int 	initModule(int modulecode, byte[] moduledata, int[] outputcode);
	int 	closeModule(int modulecode, int modulecontext);
	Object 	getSpecificData(int modulecode, int modulecontext, int param_code);
}
