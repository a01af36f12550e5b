package org.apache.cordova.engine;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.apache.cordova.CordovaBridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the page's part of Cordova's bridge, as cordova.js does: gap_init for the bridge secret,
 * exec() through CordovaBridge, and polling of the native-to-JS queue. Used by the tests and the
 * launcher.
 */
public class PageBridge {
    /** One plugin result as cordova.js receives it. */
    public static class Result {
        public final String callbackId;
        public final int status;
        public final boolean keepCallback;
        public final String message;

        Result(String callbackId, int status, boolean keepCallback, String message) {
            this.callbackId = callbackId;
            this.status = status;
            this.keepCallback = keepCallback;
            this.message = message;
        }

        @Override
        public String toString() {
            return callbackId + " status=" + status + " keep=" + keepCallback + " " + message;
        }
    }

    /** The page's WebView. */
    public final SystemWebView view;
    private final CordovaBridge bridge;
    private final int secret;
    private final List<Result> results = new ArrayList<>();
    /**
     * Ids are the service name plus a counter, e.g. "CdvAdobePass1", so each exec of this bridge
     * gets its own id.
     */
    private int nextCallbackId = 1;

    public PageBridge(Activity activity) {
        // A depth-first search; with no SystemWebView it gives null, and the next line then
        // throws.
        view = findWebView(activity.getWindow().getDecorView());
        // This class sits in Cordova's engine package so it can read the engine's bridge field.
        bridge = ((SystemWebViewEngine) view.getCordovaWebView().getEngine()).bridge;
        // bridge mode 0 (no-op): results wait in the queue until the page polls for them
        secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
    }

    /** Calls a plugin as exec(success, fail, service, action, args) would; returns the callback id. */
    public String exec(String service, String action, String jsonArgs) throws Exception {
        String callbackId = service + nextCallbackId++;
        // jsExec hands back messages already queued, so they are decoded here rather than lost.
        decode(bridge.jsExec(secret, service, action, callbackId, jsonArgs));
        return callbackId;
    }

    /** Every result sent back so far and not taken yet. */
    public List<Result> poll() throws Exception {
        String encoded;
        // The queue may give messages in several batches; null means it is empty.
        while ((encoded = bridge.jsRetrieveJsMessages(secret, false)) != null) {
            decode(encoded);
        }
        List<Result> taken = new ArrayList<>(results);
        results.clear();
        return taken;
    }

    /** The results sent to one callback so far, taken from those waiting. */
    public List<Result> poll(String callbackId) throws Exception {
        // Results for other callbacks go back to the waiting list in their order, for a later
        // poll.
        List<Result> all = poll(), mine = new ArrayList<>();
        for (Result result : all) {
            (result.callbackId.equals(callbackId) ? mine : results).add(result);
        }
        return mine;
    }

    // "<length> <message>" repeated; a plugin result is "S|F" keep status " " callbackId " " payload
    private void decode(String encoded) {
        int at = 0;
        while (encoded != null && at < encoded.length()) {
            int space = encoded.indexOf(' ', at);
            // The length counts the characters of the message after the space.
            int length = Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            // Messages starting with J are JavaScript for the page to run, not plugin results.
            if (message.charAt(0) == 'J') {
                continue;
            }
            int statusEnd = message.indexOf(' ');
            int idEnd = message.indexOf(' ', statusEnd + 1);
            results.add(new Result(message.substring(statusEnd + 1, idEnd),
                    Integer.parseInt(message.substring(2, statusEnd)), message.charAt(1) == '1',
                    payload(message.substring(idEnd + 1))));
        }
    }

    private static String payload(String encoded) {
        switch (encoded.charAt(0)) {
            // s is a string and n a number, each after its prefix letter.
            case 's': case 'n': return encoded.substring(1);
            case 't': return "true";
            case 'f': return "false";
            case 'N': return "null";
            // JSON has no prefix and falls here unchanged; other kinds also stay encoded.
            default: return encoded;
        }
    }

    /**
     * Returns the first SystemWebView found in depth-first order.
     */
    private static SystemWebView findWebView(View view) {
        if (view instanceof SystemWebView) {
            return (SystemWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SystemWebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
