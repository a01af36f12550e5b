package com.adobe.adobepass.accessenabler.api;

/**
 * Stand-in for the AccessEnabler SDK's checked exception (the TV-provider sign-in service's SDK is
 * not served here and not rebuilt).
 */
public class AccessEnablerException extends Exception {
    public AccessEnablerException(String message) {
        super(message);
    }
}
