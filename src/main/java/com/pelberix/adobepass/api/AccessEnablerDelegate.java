/*
 * Turns each AccessEnabler callback into a Bundle tagged with its own op code from 0 to 6 and
 * filled with the callback's arguments under string keys. It then sends that Bundle through the
 * handler given at construction. Every callback goes through the same two steps, data() then
 * send(). The receiver must read the same key names these callbacks write.
 */
package com.pelberix.adobepass.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.adobe.adobepass.accessenabler.api.IAccessEnablerDelegate;
import com.adobe.adobepass.accessenabler.models.Mvpd;

import java.util.ArrayList;

/**
 * Posts each AccessEnabler callback to the handler as a message whose "op_code" picks
 * AdobePassHelper's handler for it, so every answer is handled later on the handler's thread.
 */
public class AccessEnablerDelegate implements IAccessEnablerDelegate
{
    /**
     * The handler chosen at construction decides which thread gets every message, and it is never
     * replaced.
     */
    private final Handler handler;

    public AccessEnablerDelegate(Handler handler)
    {
        this.handler = handler;
    }

    public void setRequestorComplete(int status)
    {
        Bundle data = data(0);
        data.putInt("status", status);
        send(data);
    }

    public void setAuthenticationStatus(int status, String errorCode)
    {
        Bundle data = data(1);
        data.putInt("status", status);
        data.putString("err_code", errorCode);
        send(data);
    }

    public void setToken(String token, String resourceId)
    {
        Bundle data = data(2);
        data.putString("token", token);
        data.putString("resource_id", resourceId);
        send(data);
    }

    public void tokenRequestFailed(String resourceId, String errorCode, String errorDescription)
    {
        Bundle data = data(3);
        data.putString("resource_id", resourceId);
        data.putString("err_code", errorCode);
        data.putString("err_description", errorDescription);
        send(data);
    }

    public void selectedProvider(Mvpd mvpd)
    {
        Bundle data = data(4);
        data.putSerializable("mvpd", mvpd);
        send(data);
    }

    /**
     * Each Mvpd goes in as the string from serialize(), inside a string list, unlike
     * selectedProvider, which puts its one Mvpd as a Serializable. An empty list still sends a
     * message, with an empty mvpd_data.
     */
    public void displayProviderDialog(ArrayList<Mvpd> mvpds)
    {
        ArrayList<String> serialized = new ArrayList<String>();
        for (Mvpd mvpd : mvpds)
        {
            serialized.add(mvpd.serialize());
        }
        Bundle data = data(5);
        data.putStringArrayList("mvpd_data", serialized);
        send(data);
    }

    public void navigateToUrl(String url)
    {
        Bundle data = data(6);
        data.putString("url", url);
        send(data);
    }

    /**
     * Each callback starts from a new Bundle, so no key from an earlier message is carried into
     * the next.
     */
    private Bundle data(int opCode)
    {
        Bundle data = new Bundle();
        data.putInt("op_code", opCode);
        return data;
    }

    private void send(Bundle data)
    {
        // obtainMessage takes a pooled Message already targeted at this handler, so sendMessage
        // queues it there.
        Message message = handler.obtainMessage();
        message.setData(data);
        handler.sendMessage(message);
    }
}
