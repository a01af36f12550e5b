/*
 * Supplies the request settings that DefaultRequestSettingsHandler reads. Downloads go to a "lib"
 * folder under the app's private files directory, error responses still deliver their body, data
 * is written to files instead of memory, and an existing file is overwritten.
 */
package com.cytavex.hss;

import android.content.Context;

import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;

final class CertificateStore extends DefaultRequestSettingsHandler {

    private Context appContext;

    public CertificateStore(Context context, int keyStoreResourceId) {
        super(context, keyStoreResourceId);
        // Keeping the application context means this store never holds a shorter-lived context
        // such as an Activity.
        this.appContext = context.getApplicationContext();
    }

    @Override
    public final String getDataDirPath() {
        // No trailing slash: the result has the form <filesDir>/lib.
        return appContext.getFilesDir().getAbsolutePath()+"/lib";
    }

    @Override
    public final boolean getContentOnError() {
        return true; //we want to receive the response content from server even on error
    }

    @Override
    public final boolean keepDataInMemory() {
        return false;
    }

    @Override
    public final RequestFilePolicies getExistingFilePolicy() {
        return RequestFilePolicies.OVERRIDE;
    }
}
