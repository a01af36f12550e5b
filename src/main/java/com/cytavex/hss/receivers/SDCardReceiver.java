package com.cytavex.hss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytavex.hss.HSSAgent;

/**
 * Declared in the manifest; the download manager enables it while downloads are kept, so that
 * their folders are checked again when a storage is mounted or removed.
 */
public class SDCardReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Declared in the manifest, it may fire with no agent; such broadcasts are ignored.
		if (HSSAgent.getInstance() != null)
			HSSAgent.getDownloadManager().recheckFileErrors();
	}
}
