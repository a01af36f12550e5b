/*
 * A single shared receiver that, on each broadcast, reads the current bearer code from the agent's
 * connection manager and passes it to every registered listener. Each listener is added only once,
 * under a lock, and the notifications go to a copy of the list, so a listener may register while
 * they run.
 */
package com.cytavex.hss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytavex.hss.HSSAgent;

import java.util.ArrayList;

/**
 * Registered by the agent for the connectivity broadcasts; hands the new bearer code (one of
 * HSSConnectionManager.CODE_CONNECTION_*, 0 when offline) to its listeners.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	public interface ConnectionChangeListener {
		void onNewBearerCode(int bearerCode);
	}

	private static ConnectionChangeReceiver instance = null;

	private final ArrayList<ConnectionChangeListener> listeners = new ArrayList<ConnectionChangeListener>();

	public static synchronized ConnectionChangeReceiver getInstance() {
		if (instance == null)
			instance = new ConnectionChangeReceiver();
		return instance;
	}

	public void registerListener(ConnectionChangeListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int bearerCode = HSSAgent.getConnectionManager().getBearerCode();
		ArrayList<ConnectionChangeListener> copy;
		synchronized (listeners) {
			// The lock is held only for the copy, so listener calls run outside it and a listener
			// registering during the loop does not change it.
			copy = new ArrayList<ConnectionChangeListener>(listeners);
		}
		for (ConnectionChangeListener l : copy)
			l.onNewBearerCode(bearerCode);
	}
}
