package com.cytavex.hss.utils;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * Estimates the time left to a download from the bytes received since it was (re)started.
 */
public class ETATool {

	// per id: time (ms) and bytes of the first entry since initializeForId, then of the last one
	private final HashMap<Integer, long[]> entries = new HashMap<Integer, long[]>();

	/**
	 * Call when a download (re)starts, so that the rate is measured from its next entry and not
	 * across the pause.
	 */
	public synchronized void initializeForId(int id) {
		entries.remove(id);
	}

	public synchronized void addEntryForId(int id, long downloadedBytes, long totalBytes) {
		long now = SystemClock.elapsedRealtime();
		long[] e = entries.get(id);
		if (e == null) {
			// The first entry fixes the start of the measure. Later entries only move its end and
			// the total.
			entries.put(id, new long[] { now, downloadedBytes, now, downloadedBytes, totalBytes });
		} else {
			e[2] = now;
			e[3] = downloadedBytes;
			e[4] = totalBytes;
		}
	}

	/**
	 * @return the milliseconds left at the mean rate since the first entry, or -1 if unknown yet
	 */
	public synchronized long getETAForId(int id) {
		long[] e = entries.get(id);
		if (e == null || e[2] <= e[0] || e[3] <= e[1] || e[4] <= 0)
			return -1;
		// Example: 1000 bytes in 2000 ms since the first entry, with 4000 bytes left, gives 4000 *
		// 2000 / 1000 = 8000 ms.
		return (e[4] - e[3]) * (e[2] - e[0]) / (e[3] - e[1]);
	}
}
