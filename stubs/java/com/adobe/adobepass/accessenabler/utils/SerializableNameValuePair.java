package com.adobe.adobepass.accessenabler.utils;

import java.io.Serializable;

/**
 * Stand-in for the AccessEnabler SDK's name-value pair (the sign-in service's SDK is not served
 * here and not rebuilt).
 */
public class SerializableNameValuePair implements Serializable {
    private final String name;
    private final String value;

    public SerializableNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
