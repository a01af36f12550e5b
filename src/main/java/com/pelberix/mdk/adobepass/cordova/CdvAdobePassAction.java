/*
 * Commands accepted by CdvAdobePass; each name must equal a JavaScript action name with its first
 * letter capitalized.
 */
package com.pelberix.mdk.adobepass.cordova;

enum CdvAdobePassAction {

	// default
	
	Initialize,
	SetEventListener,

	AutoLogin,
	Login,
	Logout,
	Authorize,

	SetResourceId,
	SetRequestorId,
	SetKeystoreFileName,
	SetKeystorePassword,

	GetMvpdDetails,
	
	SetMvpdDataListener	;
}
