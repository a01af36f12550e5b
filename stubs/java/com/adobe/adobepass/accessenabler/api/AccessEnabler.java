/*
 * Keeps the requestor and the picked and signed-in providers in its own fields, and answers by
 * calling the delegate inside each call. The real SDK consults the sign-in service over the
 * network, so nothing here shows its answers, timing or error codes.
 */
package com.adobe.adobepass.accessenabler.api;

import android.content.Context;

import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.Mvpd;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Plain stand-in for the AccessEnabler SDK of the TV-provider sign-in service, which is not served
 * here and not rebuilt. It keeps the sign-in state itself (requestor, picked provider, signed-in
 * provider) and answers every call through the delegate, whose messages the app's Handler handles
 * later. Its providers' login and logout pages end on ADOBEPASS_REDIRECT_URL.
 */
public class AccessEnabler {
    public static final String ADOBEPASS_REDIRECT_URL = "adobepass%3A%2F%2Fandroid.app";

    public static class Factory {
        public static AccessEnabler getInstance(Context context) {
            return new AccessEnabler();
        }
    }

    private IAccessEnablerDelegate delegate;
    private String scheme = "http://";
    private String requestorId;
    private String spUrl;
    private Mvpd picked;
    private Mvpd signedIn;

    public void setDelegate(IAccessEnablerDelegate delegate) {
        this.delegate = delegate;
    }

    public void useHttps(boolean https) {
        scheme = https ? "https://" : "http://";
    }

    public void setRequestor(String requestorId, String signature, ArrayList<String> spUrls) {
        boolean valid = requestorId != null && !requestorId.isEmpty() && signature != null
                && !signature.isEmpty() && !spUrls.isEmpty();
        if (valid) {
            this.requestorId = requestorId;
            this.spUrl = scheme + spUrls.get(0);
        }
        delegate.setRequestorComplete(valid ? 1 : 0);
    }

    public void checkAuthentication() {
        delegate.setAuthenticationStatus(signedIn != null ? 1 : 0, null);
    }

    public void getAuthentication() {
        if (signedIn != null) {
            delegate.setAuthenticationStatus(1, null);
        } else {
            delegate.displayProviderDialog(providers());
        }
    }

    public void setSelectedProvider(String mvpdId) {
        picked = null;
        for (Mvpd mvpd : providers()) {
            if (mvpd.getId().equals(mvpdId)) {
                picked = mvpd;
            }
        }
        if (picked == null) {
            delegate.setAuthenticationStatus(signedIn != null ? 1 : 0, "Provider not selected");
        } else {
            delegate.navigateToUrl(spUrl + "/authenticate/saml?requestor_id=" + requestorId
                    + "&mso_id=" + mvpdId + "&redirect_url=" + ADOBEPASS_REDIRECT_URL);
        }
    }

    public void getAuthenticationToken() {
        if (picked != null) {
            signedIn = picked;
            picked = null;
        }
        delegate.setAuthenticationStatus(signedIn != null ? 1 : 0, null);
    }

    public void checkAuthorization(String resourceId) {
        if (signedIn != null && resourceId != null && !resourceId.isEmpty()) {
            delegate.setToken(requestorId + "/" + signedIn.getId() + "/" + resourceId, resourceId);
        } else {
            delegate.tokenRequestFailed(resourceId, "403", "Not authorized");
        }
    }

    public void logout() {
        signedIn = null;
        delegate.navigateToUrl(spUrl + "/logout?requestor_id=" + requestorId
                + "&redirect_url=" + ADOBEPASS_REDIRECT_URL);
    }

    public void getSelectedProvider() {
        delegate.selectedProvider(signedIn);
    }

    /**
     * Does nothing, so no metadata answer ever comes back, whereas the real SDK reports metadata
     * through its delegate.
     */
    public void getMetadata(MetadataKey key) {
    }

    private ArrayList<Mvpd> providers() {
        return new ArrayList<Mvpd>(Arrays.asList(
                new Mvpd("StandInCable", "Stand-in Cable", null, spUrl),
                new Mvpd("StandInFiber", "Stand-in Fiber", null, spUrl)));
    }
}
