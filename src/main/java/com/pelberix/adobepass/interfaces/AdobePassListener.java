/*
 * Callbacks for each stage of the sign-in flow: initialization, login, provider info, logout and
 * authorization. Several overloads also carry an exception or an error code and message.
 */
package com.pelberix.adobepass.interfaces;

import com.adobe.adobepass.accessenabler.models.Mvpd;

public interface AdobePassListener {
	void onInitializationSuccess();

	void onInitializationFailed();

	void onLoginSuccess();

	void onLoginFailed();

	void onLoginFailed(Exception e);

	void onLoginCanceled();

	void onSelectedMvpdInfos(Mvpd mvpd);

	void onLogoutSuccess();

	void onLogoutFailed();

	void onLogoutFailed(Exception e);

	void onAuthorizationSuccess();

	void onAuthorizationFailed();

	void onAuthorizationFailed(String errorCode, String errorMessage);

	void onAuthorizationFailed(Exception e);
}
