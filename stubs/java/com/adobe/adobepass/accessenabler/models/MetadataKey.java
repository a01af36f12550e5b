package com.adobe.adobepass.accessenabler.models;

import com.adobe.adobepass.accessenabler.utils.SerializableNameValuePair;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Stand-in for the AccessEnabler SDK's metadata request key (the sign-in service's SDK is not
 * served here and not rebuilt).
 */
public class MetadataKey implements Serializable {
    private final int key;
    private final ArrayList<SerializableNameValuePair> arguments = new ArrayList<SerializableNameValuePair>();

    public MetadataKey(int key) {
        this.key = key;
    }

    public void addArgument(SerializableNameValuePair argument) {
        arguments.add(argument);
    }
}
