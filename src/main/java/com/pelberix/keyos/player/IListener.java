/*
 * Callback that VideoPlayerActivity invokes from onCreate once its player view is set up.
 */
package com.pelberix.keyos.player;

public interface IListener {

	void onKeyOsReady();

}
