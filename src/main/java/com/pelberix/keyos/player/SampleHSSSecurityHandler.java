/*
 * Holds one process-wide security handler, created by initialize and read back by getInstance.
 * getInstance returns null until initialize has run, and a later initialize replaces the instance.
 */
package com.pelberix.keyos.player;

import android.content.Context;
import android.util.Log;

import com.cytavex.hss.data.SecurityEvent;
import com.cytavex.hss.handlers.HSSSecurityHandler;

/**
 * The app's handler of the security events the SDK detects: it logs each one.
 */
public class SampleHSSSecurityHandler implements HSSSecurityHandler {

    private static SampleHSSSecurityHandler instance;

    private final Context context;

    private SampleHSSSecurityHandler(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        // The application context is kept rather than the caller's, so an Activity passed in is
        // not held by the static field.
        instance = new SampleHSSSecurityHandler(context.getApplicationContext());
    }

    public static SampleHSSSecurityHandler getInstance() {
        return instance;
    }

    @Override
    public void securityEventReceived(SecurityEvent event, String details) {
        Log.w("HSSSecurity", context.getPackageName() + ": security event " + event.type + " " + details);
    }
}
