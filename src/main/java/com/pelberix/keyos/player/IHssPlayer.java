/*
 * Declares setters for media info, completion and error listeners, typed with Android's
 * MediaPlayer callback interfaces.
 */
package com.pelberix.keyos.player;

import android.media.MediaPlayer;

public interface IHssPlayer {

	void setOnInfoListener(MediaPlayer.OnInfoListener infoListener);

	void setOnCompletionListener(MediaPlayer.OnCompletionListener completionListener);

	void setOnErrorListener(MediaPlayer.OnErrorListener errorListener);

}
