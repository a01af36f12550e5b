package com.cytavex.hss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytavex.hss.HSSAgent;

/**
 * Declared in the manifest; the download manager enables it while downloads are unfinished, so
 * that they are paused or relaunched when the network changes.
 */
public class WifiStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with no agent are ignored. Otherwise the bearer code is read from the
		// connection manager, not from the intent.
		if (HSSAgent.getInstance() != null)
			HSSAgent.getDownloadManager().onConnectionChanged(HSSAgent.getConnectionManager().getBearerCode());
	}
}
