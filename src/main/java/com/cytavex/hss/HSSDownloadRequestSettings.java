/*
 * Supplies settings for download requests to the requests library, using values fixed at
 * construction. A null dataDirPath keeps responses in memory and reports an empty data path;
 * otherwise data is written to that directory. overrideExisting chooses between overwriting and
 * resuming an existing file. Response content is always returned on error, and the progress and
 * redirect listeners are enabled only on request.
 */
package com.cytavex.hss;

import android.content.Context;

import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;

public class HSSDownloadRequestSettings extends DefaultRequestSettingsHandler {
	
	private boolean overrideExisting = true;
	private boolean progressEnabled = false;
	private boolean redirectEnabled = false;
	
	private String dataDirPath = null;
	
	public HSSDownloadRequestSettings(Context context, int certStore, String dataDirPath, boolean overrideExisting, boolean progressEnabled, boolean redirectEnabled) {
		super(context, certStore);
		
		this.dataDirPath = dataDirPath;
		this.overrideExisting = overrideExisting;
		this.progressEnabled = progressEnabled;
		this.redirectEnabled = redirectEnabled;
	}

	@Override
	public String getDataDirPath() {
		return dataDirPath == null ? "":dataDirPath;
	}

	@Override
	public RequestFilePolicies getExistingFilePolicy() {
		return overrideExisting ? RequestFilePolicies.OVERRIDE:RequestFilePolicies.RESUME;
	}

	@Override
	public boolean isProgressListenerEnabled() {
		return progressEnabled;
	}

	@Override
	public boolean keepDataInMemory() {
		return (dataDirPath == null);
	}

	@Override
	public boolean getContentOnError() {
		return true;
	}

	@Override
	public boolean isRedirectListenerEnabled() {
		return redirectEnabled;
	}

	

}
