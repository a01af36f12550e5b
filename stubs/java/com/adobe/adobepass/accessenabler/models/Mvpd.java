/*
 * Holds four provider strings; serialize writes them as JSON, and deserialze needs only id,
 * turning any other missing key into null.
 */
package com.adobe.adobepass.accessenabler.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Stand-in for the AccessEnabler SDK's TV provider (MVPD) model (the sign-in service's SDK is not
 * served here and not rebuilt). serialize and deserialze carry it as JSON.
 */
public class Mvpd implements Serializable {
    private final String id;
    private final String displayName;
    private final String logoUrl;
    private final String spUrl;

    public Mvpd(String id, String displayName, String logoUrl, String spUrl) {
        this.id = id;
        this.displayName = displayName;
        this.logoUrl = logoUrl;
        this.spUrl = spUrl;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getSpUrl() {
        return spUrl;
    }

    public String serialize() {
        try {
            return new JSONObject().put("id", id).put("displayName", displayName)
                    .put("logoUrl", logoUrl).put("spUrl", spUrl).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Mvpd deserialze(String serialized) throws JSONException {
        JSONObject json = new JSONObject(serialized);
        return new Mvpd(json.getString("id"), json.optString("displayName", null),
                json.optString("logoUrl", null), json.optString("spUrl", null));
    }
}
