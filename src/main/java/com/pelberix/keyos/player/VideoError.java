/*
 * String codes given to ToHaxe.dispatchError. MediaPlayerListener.onError picks among these from
 * the player's error codes.
 */
package com.pelberix.keyos.player;

public class VideoError {

	public static final String UNKNOWN_ERROR 			= "UNKNOWN_ERROR";

	public static final String PLAYBACK_ABORTED 		= "PLAYBACK_ABORTED";
	public static final String UNSUPPORTED_FORMAT 		= "UNSUPPORTED_FORMAT";
	public static final String NETWORK_ERROR 			= "NETWORK_ERROR";
	public static final String DECODE_ERROR 			= "DECODE_ERROR";

}
