/*
 * Wraps one Authorizer and turns its property-change events into AdobePassListener callbacks. Each
 * action (initialize, login, auto-login, logout, authorize, provider lookup) first swaps in its
 * own PropertyChangeListener through the shared listener field and then calls the matching
 * Authorizer method, so one flow's listener is registered at a time. The activity must be set
 * before the Authorizer is first built. Most callbacks call the result listener directly, so it
 * must be set before any action. During login, the provider-list and web-view dialogs call back
 * into this object, which goes on by selecting a provider or fetching the authentication token. A
 * spinner covers most actions and is hidden as their events arrive.
 */
package com.pelberix.adobepass;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.pelberix.adobepass.activity.ListProviderActivity;
import com.pelberix.adobepass.activity.WebViewActivity;
import com.pelberix.adobepass.api.NetworkException;
import com.pelberix.adobepass.interfaces.AdobePassListener;
import com.pelberix.adobepass.interfaces.ProviderSelectionListener;
import com.pelberix.adobepass.utilities.Authorizer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Entry point for Adobe Pass utility
 */
@SuppressLint("ParcelCreator")
public class AdobePass extends ResultReceiver implements ProviderSelectionListener, WebViewActivity.LoginListener{
    /**
     * Shared instance returned by getInstance; the public constructor still allows other
     * instances, each with its own lazily built Authorizer.
     */
    static final AdobePass instance = new AdobePass();

    Activity activity;
    /**
     * Built once, from the activity held at the first getAuthorizer call; a later setActivity does
     * not rebuild it.
     */
    Authorizer auth;
    AdobePassListener resultListener;
    Mvpd selectedMvpd;
    /**
     * The listener this object last registered on the Authorizer; each add...Listener method
     * detaches it before assigning a new one.
     */
    PropertyChangeListener listener;
    /**
     * Non-null only while the spinner is up, so repeated showSpinner calls create at most one
     * dialog.
     */
    ProgressDialog loadingSpinner;

    public static AdobePass getInstance() {
        return instance;
    }

    public AdobePass() {
        // The ResultReceiver base gets a Handler bound to the creating thread's looper, so
        // onReceiveResult is delivered on that thread.
        super(new Handler());
    }

    public void setResultListener(AdobePassListener listener) {
        this.resultListener = listener;
    }

    public void setRequestorId(String requestorId) {
        // These setters write static Constants fields, so the values are shared by every AdobePass
        // instance.
        Constants.requestorId = requestorId;
    }

    public void setResourceId(String resourceId) {
        Constants.resourceId = resourceId;
    }

    public void setKeystorePassword(String keystorePassword) {
        Constants.CREDENTIAL_STORE_PASSWORD = keystorePassword;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setDevStatus(int devStatus) {
        // 0 selects the staging environment
        Constants.isStaging = devStatus == 0;
    }

    /**
     * Returns null if the Authorizer constructor throws; the exception is only printed, and the
     * next call tries again because auth is still null.
     */
    public final Authorizer getAuthorizer(){
        if ( auth == null ) {
            try{
                auth = new Authorizer(activity);
            }catch(Exception e){ e.printStackTrace(); }
        }
        return auth;
    }

    public void initialize(){
        try {
            // The listener is registered before initialize is called so that events raised during
            // the call are caught.
            addInitializeActionListener();
            getAuthorizer().initialize();
        } catch (Exception e) {
            e.printStackTrace();
            // A NetworkException comes after INITIALIZATION_FAILED was already sent.
            if (!(e instanceof NetworkException)) resultListener.onInitializationFailed();
        }
    }
    /**
     * The answer arrives as SELECTED_PROVIDER_INFOS, whose new value is a Bundle holding the Mvpd
     * under "mvpd".
     */
    public void getMvpdDetails(){
        addSelectedProviderListener();
        getAuthorizer().getSelectedProvider();
    }
    void addSelectedProviderListener(){
        removePropertyListener();
        // One-shot: the first event of any name hides the spinner and detaches the listener, but
        // only SELECTED_PROVIDER_INFOS reaches the result listener.
        listener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                switch(event.getPropertyName()){

                    case "SELECTED_PROVIDER_INFOS":{
                        Bundle data = (Bundle) event.getNewValue();
                        Mvpd mvpd = (Mvpd) data.getSerializable("mvpd");
                        resultListener.onSelectedMvpdInfos(mvpd);
                        break;
                    }
                }

                hideSpinner();
                getAuthorizer().removePropertyChangeListener(this);
            }
        };
        getAuthorizer().addPropertyChangeListener(listener);
    }
    /**
     * Unlike login, this listener has no provider-list or web-view steps: any event other than
     * LOGIN_SUCCESS is reported as a failure and detaches it.
     */
    public void autoLogin(){
        showSpinner();
        try{
            addAutoLoginActionListener();
            getAuthorizer().login();
        }catch(Exception e){
            resultListener.onLoginFailed(e);
            hideSpinner();
        }
    }
    void addAutoLoginActionListener(){
        removePropertyListener();
        listener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                String property = event.getPropertyName();
                switch(property){
                    case "LOGIN_SUCCESS":{
                        getAuthorizer().removePropertyChangeListener(this);
                        resultListener.onLoginSuccess();
                        break;
                    }
                    default:{
                        resultListener.onLoginFailed();
                        getAuthorizer().removePropertyChangeListener(this);
                    }
                }
                hideSpinner();
            }
        };
        getAuthorizer().addPropertyChangeListener(listener);
    }

    /**
     * Exceptions thrown during the call itself are reported as onLoginFailed(e) and hide the
     * spinner; later outcomes come through the login listener.
     */
    public void login(){
        showSpinner();
        try{
            addLoginActionListener();
            getAuthorizer().login();
        }catch(Exception e){
            resultListener.onLoginFailed(e);
            hideSpinner();
        }
    }

    /**
     * Success may come either from a LOGOUT_SUCCESS event or from the hidden web view reaching a
     * success URL.
     */
    public void logout(){
        showSpinner();
        MassiveUtil.trace("Start logging out");
        try{
            addLogoutActionListener();
            getAuthorizer().logout();
        }catch(Exception e){
            e.printStackTrace();
            resultListener.onLogoutFailed(e);
            hideSpinner();
        }
    }

    public void authorize(){
        showSpinner();
        try{
            addAuthorizeActionListener();
            getAuthorizer().authorize();
        }catch(Exception e){
            e.printStackTrace();
            resultListener.onAuthorizationFailed(e);
            hideSpinner();
        }
    }

    /**
     * Any dialog already tagged "providerSelectionDialog" is removed in the same transaction, so
     * repeated LOGIN_SELECT_PROVIDER events leave one list on screen. The bundle must carry the
     * provider list under "mvpd_data".
     */
    void displayProviders(Bundle bundle){
        /*
        ** Dialog displaying a MVPD provider list
         */
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("providerSelectionDialog");
        if(prev != null){
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ListProviderActivity dialog = new ListProviderActivity();
        dialog.setListener(this);
        dialog.setMvpdList(bundle.getStringArrayList("mvpd_data"));
        dialog.show(ft, "providerSelectionDialog");
    }
    /**
     * Same replace-then-show pattern under the "webviewDialog" tag; the dialog reports back
     * through onWebviewCallbackSuccess or onWebviewCallbackFailed.
     */
    void displayWebView(String url){
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("webviewDialog");
        if(prev != null){
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        WebViewActivity dialog = new WebViewActivity();
        dialog.setListener(this);
        dialog.setUrl(url);
        dialog.show(ft, "webviewDialog");
    }
    @SuppressLint("SetJavaScriptEnabled")
    void showLogoutWebView(String url){
        // The WebView is created and loaded inside runOnUiThread because WebView must be used on
        // the UI thread; it is never added to a layout, so the logout page loads off screen.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebView wv = new WebView(activity);
                final WebSettings webSettings = wv.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                wv.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        /*
                            Listen for redirection to the success URL
                        */
                        Authorizer auth = getAuthorizer();
                        if(auth.isSuccessUrl(url)){
                            if (resultListener != null) {
                                resultListener.onLogoutSuccess();
                                hideSpinner();
                            }
                        }
                        // Returning false lets the WebView keep following each redirect itself, so
                        // every hop passes through the isSuccessUrl check.
                        return false;
                    }
                });
                wv.loadUrl(url);
            }
        };
        activity.runOnUiThread(runnable);
    }
    void showSpinner(){
        if(loadingSpinner == null){
            loadingSpinner = new ProgressDialog(activity);
            // A transparent window background plus a bare ProgressBar as content shows only the
            // spinner; setCancelable(false) means only hideSpinner can close it.
            loadingSpinner.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            loadingSpinner.setTitle(null);
            loadingSpinner.setCancelable(false);
            loadingSpinner.show();

            loadingSpinner.setContentView(new ProgressBar(activity));
        }

    }
    void hideSpinner(){
        if(loadingSpinner != null){
            loadingSpinner.dismiss();
            loadingSpinner = null;
        }
    }

    /**
     * The field still points at the detached listener afterwards; every caller reassigns it
     * straight away.
     */
    void removePropertyListener(){
        if(listener != null){
            getAuthorizer().removePropertyChangeListener(listener);
        }
    }
    // Property listeners
    void addInitializeActionListener(){
        removePropertyListener();
        // Never detaches itself and does not touch the spinner; it stays registered until the next
        // action replaces it.
        listener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                String property = event.getPropertyName();
                switch(property){
                    case "INITIALIZATION_SUCCESS":
                        resultListener.onInitializationSuccess();
                        break;
                    case "INITIALIZATION_FAILED":
                        resultListener.onInitializationFailed();
                        break;
                }
            }
        };
        getAuthorizer().addPropertyChangeListener(listener);
    }
    void addLoginActionListener(){
        removePropertyListener();
        listener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                String property = event.getPropertyName();
                // Intermediate events (provider list, web view) keep this listener attached so the
                // flow can go on. Only LOGIN_SUCCESS, LOGIN_FAIL and AUTHORIZATION_FAIL (the login's
                // token refused) detach it. The spinner is hidden after every event, including
                // intermediate ones.
                switch(property){
                    case "LOGIN_SUCCESS":{
                        getAuthorizer().removePropertyChangeListener(this);
                        resultListener.onLoginSuccess();
                        break;
                    }
                    case "LOGIN_SELECT_PROVIDER":{
                        Bundle bundle = (Bundle)event.getNewValue();
                        displayProviders(bundle);
                        break;
                    }
                    case "LOGIN_DISPLAY_WEBVIEW":{
                        String url = (String)event.getNewValue();
                        displayWebView(url);
                        break;
                    }
                    case "LOGIN_FAIL":
                    case "AUTHORIZATION_FAIL":{
                        resultListener.onLoginFailed();
                        getAuthorizer().removePropertyChangeListener(this);
                        break;
                    }
                    // Accepted without a callback, but the spinner is still hidden below.
                    case "SELECTED_PROVIDER_INFOS":{
                        event.getPropertyName();
                        break;
                    }
                }
                hideSpinner();
            }
        };
        getAuthorizer().addPropertyChangeListener(listener);
    }

    void addLogoutActionListener(){
        removePropertyListener();
        // LOGOUT_SUCCESS leaves this listener attached while LOGOUT_FAIL detaches it;
        // LOGOUT_DISPLAY_WEBVIEW keeps the spinner up until the web view sees a success URL.
        listener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                switch(event.getPropertyName()){
                    case "LOGOUT_SUCCESS":{
                        resultListener.onLogoutSuccess();
                        hideSpinner();
                        break;
                    }
                    case "LOGOUT_FAIL":{
                        getAuthorizer().removePropertyChangeListener(this);
                        resultListener.onLogoutFailed();
                        hideSpinner();
                        break;
                    }
                    case "LOGOUT_DISPLAY_WEBVIEW":{
                        String url = (String)event.getNewValue();
                        showLogoutWebView(url);
                        break;
                    }
                }
            }
        };
        getAuthorizer().addPropertyChangeListener(listener);
    }

    void addAuthorizeActionListener(){
        removePropertyListener();
        // One-shot: every event hides the spinner and detaches the listener; names other than the
        // two handled ones are reported with code "Unknown".
        listener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                switch(event.getPropertyName()){
                    case "AUTHORIZATION_SUCCESS":{
                        resultListener.onAuthorizationSuccess();
                        break;
                    }
                    case "AUTHORIZATION_FAIL":{
                        String reply = event.getNewValue().toString();
                        // The limit of 2 splits only at the first "::", so "a::b::c" gives code
                        // "a" and description "b::c".
                        String [] response = reply.split("::", 2);
                        String code = response[0];
                        String description = response[1];
                        resultListener.onAuthorizationFailed(code, description);
                        break;
                    }
                    default:{
                        resultListener.onAuthorizationFailed("Unknown", "Unexpected AdobePass state: " + event.getPropertyName());
                    }
                }
                hideSpinner();
                getAuthorizer().removePropertyChangeListener(this);
            }
        };
        getAuthorizer().addPropertyChangeListener(listener);
    }

    /**
     * Only result code 67 is handled; its bundle carries the dialog's activity result under
     * "result-code", and other codes are ignored.
     */
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        int result;
        switch(resultCode){
            case 67:{
                result = resultData.getInt("result-code");
                handleWebViewResult(result);
                break;
            }
        }
    }

    /**
     * RESULT_OK resumes login by requesting the token with the spinner shown, and its outcome
     * arrives through whichever listener is attached; any other value reports a login failure
     * without an exception.
     */
    void handleWebViewResult(int result){
        try{
            if(result == Activity.RESULT_OK){
                showSpinner();
                getAuthorizer().getAuthenticationToken();
            }else{
                if(resultListener != null){
                    resultListener.onLoginFailed();
                }
            }
        }catch(Exception e){
            hideSpinner();
            if(resultListener != null){
                resultListener.onLoginFailed(e);
            }
        }
    }

    /**
     * The choice is stored before the Authorizer call, so selectedMvpd holds it even if selection
     * throws; a throw is reported as a login failure.
     */
    public void selectMvpd(Mvpd mvpd){
        selectedMvpd = mvpd;
        try{
            getAuthorizer().selectProvider(mvpd);
        }catch(Exception e){
            if(resultListener != null){
                resultListener.onLoginFailed(e);
            }
        }
    }

    // Provider selection listener
    @Override
    public void onProviderSelected(Mvpd mvpd) {
        selectMvpd(mvpd);
    }

    @Override
    public void onProviderSelectionCanceled() {
        // Closing the provider list is reported as a cancel; the spinner is not touched here.
        resultListener.onLoginCanceled();
    }

    @Override
    public void onWebviewCallbackSuccess() {
        // Same step as a RESULT_OK web-view result: show the spinner and request the token; a
        // throw hides it and reports a login failure.
        showSpinner();
        try{
            getAuthorizer().getAuthenticationToken();
        }catch(Exception e){
            hideSpinner();
            resultListener.onLoginFailed();
            e.printStackTrace();
        }
    }

    @Override
    public void onWebviewCallbackFailed() {
        // A failed web-view callback is reported as a cancel rather than a login failure.
        resultListener.onLoginCanceled();
    }
}
