package com.cytavex.hss;

import android.os.SystemClock;

import ch.boye.httpclientandroidlib.client.utils.DateUtils;

import java.util.Date;

/**
 * The secure clock: the time the HSS server gave in the Date header of its last answer, moved on
 * by the time elapsed since, so that changing the device's clock does not change it. Until the
 * server has answered, it is the device's time.
 */
final class HSSClockManager {

	private static HSSClockManager instance = null;

	// server time (ms) and elapsed realtime (ms) when it was received; serverTime -1 until then
	private long serverTime = -1;
	private long receivedAt = 0;

	static void init() {
		if (instance == null)
			instance = new HSSClockManager();
	}

	static HSSClockManager getInstance() {
		return instance;
	}

	/**
	 * @param httpDateHeaderValue the value of a Date header, for example "Tue, 15 Nov 1994 08:12:31 GMT"
	 */
	synchronized void setSecureDateFromHSS(String httpDateHeaderValue) {
		// An unparseable header leaves the last good server time in place.
		Date date = DateUtils.parseDate(httpDateHeaderValue);
		if (date == null) {
			HSSLog.w("HSSClockManager", "invalid date from HSS: " + httpDateHeaderValue);
			return;
		}
		serverTime = date.getTime();
		// elapsedRealtime counts from boot, sleep included, and does not move when the wall clock
		// is changed.
		receivedAt = SystemClock.elapsedRealtime();
	}

	synchronized long getSecureTimeMillis() {
		if (serverTime < 0)
			return System.currentTimeMillis();
		// A server time of 10000 received at realtime 500 and read at realtime 2500 gives 12000.
		return serverTime + SystemClock.elapsedRealtime() - receivedAt;
	}

	Date getDate() {
		return new Date(getSecureTimeMillis());
	}
}
