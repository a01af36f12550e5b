/*
 * Event names that CdvAdobePassListener sends to JavaScript, each as its constant name.
 */
package com.pelberix.mdk.adobepass.cordova;

enum CdvAdobePassMessage {
	
	InitializationSuccess,
	InitializationFailed,

	AuthorizationSuccess,
	AuthorizationFailed,
	
	LoginCanceled,
	LoginSuccess,
	LoginFailed,
	
	LogoutSuccess,
	LogoutFailed;
}
