/*
 * Adapts the platform MediaPlayer to the PlayerWrapper contract. Each call forwards to the single
 * MediaPlayer made in the constructor, and once release nulls it, every method takes its fallback
 * branch, returning -1, 0, false or null. Int-returning controls give 0 for success and -1 for a
 * released player. Exceptions MediaPlayer throws in a wrong state reach the caller, except those
 * from setDataSource inside open. Track, subtitle, DRM, license and live features have no
 * counterpart here and are no-ops or fixed defaults, while addSource throws.
 */
package com.cytavex.hss;

import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.SPlayerModuleInitHandler;
import com.cytavex.splayer.SPlayerPlayreadyHandler;
import com.cytavex.splayer.SPlayerVerimatrixHandler;

final class NativePlayerWrapper extends PlayerWrapper
{
	/**
	 * Owned by this wrapper; null only after release.
	 */
	private MediaPlayer mediaPlayer = null;
	
	public NativePlayerWrapper()
	{
		// create native android player
		mediaPlayer = new MediaPlayer();
	}

	@Override
	public final int pause() {

		int result = -1;
		if(mediaPlayer != null) {
			mediaPlayer.pause();
			result = 0;
		}
		return result;
	}

	@Override
	public final int getSelectedTrackIndex(LgyTrack.TrackType type) {

		return -1;
	}

	/**
	 * A result of 0 means asynchronous preparation has started, not finished. Readiness arrives on
	 * the listener given to setOnPreparedListener, so listeners should be set before open.
	 * setDataSource failures are logged and give -1; reopening needs resetPlayback first, because
	 * MediaPlayer accepts a data source only in its idle state.
	 */
	@Override
	public final int open(String assetName) {

		int result = -1;
		if(mediaPlayer != null) {
			HSSLog.d("NativePlayerWrapper", "opening " + assetName + " with native player");
			try {
				mediaPlayer.setDataSource(assetName);
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}
			HSSLog.d("NativePlayerWrapper", "prepare native player async");
			mediaPlayer.prepareAsync();
			result = 0;
		}
		return result;
	}

	@Override
	public final void setIOCallback(int ioCallback) { }

	@Override
	public final void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		if(mediaPlayer != null) 
			mediaPlayer.setOnBufferingUpdateListener(l);
	}

	@Override
	public final void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		if(mediaPlayer != null) 
			mediaPlayer.setOnCompletionListener(l);
	}

	@Override
	public final void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		if(mediaPlayer != null)
			mediaPlayer.setOnErrorListener(l);
	}

	@Override
	public final void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		if(mediaPlayer != null) 
			mediaPlayer.setOnInfoListener(l);
	}

	@Override
	public final void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		if(mediaPlayer != null) 
			mediaPlayer.setOnPreparedListener(l);
	}

	@Override
	public final void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
		if(mediaPlayer != null) 
			mediaPlayer.setOnVideoSizeChangedListener(l);
	}

	@Override
	public final void setSurface(Surface surface) {
		if(mediaPlayer != null) 
			mediaPlayer.setSurface(surface);
	}

	/**
	 * Only the holder is used; screenID, width and height are ignored.
	 */
	@Override
	public final void setDisplay(SurfaceHolder sh, int screenID, int width,
			int height) {
		if(mediaPlayer != null)
			mediaPlayer.setDisplay(sh);
	}

	@Override
	public final void setSubtitlesContainer(FrameLayout subtitlesContainer) { }
	

	@Override
	public final void setCustomDRMCredentialsHandler(LgyDRMHandler credentialsHandler) { }

	@Override
	public final void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener) {
		
	}

	@Override
	public final void setExtraInfoListener(LgyPlayer.ExtraInfoListener listener) { }

	@Override
	public final void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener l) { }

	@Override
	public final long getPosition() {
		
		// Gives -1 after release, whereas getDuration gives 0.
		return (mediaPlayer != null ?  mediaPlayer.getCurrentPosition() : -1);
	}

	@Override
	public final boolean isPlaying() {
		
		return (mediaPlayer != null ? mediaPlayer.isPlaying() : false);
	}

	@Override
	public final void release() {
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public final long getDuration() {
		
		return (mediaPlayer != null ? mediaPlayer.getDuration() : 0);
	}

	@Override
	public final int getVideoWidth() {
		
		return (mediaPlayer != null ? mediaPlayer.getVideoWidth() : 0);
	}

	@Override
	public final int getVideoHeight() {
		return (mediaPlayer != null ? mediaPlayer.getVideoHeight() : 0);
	}

	@Override
	public final double getPictureAspectRatio() {
		// Derived from the frame size, so 1280 by 720 gives 1.777...; it falls back to 16/9, also
		// about 1.778, while the height is still 0 or after release.
		return (mediaPlayer != null && mediaPlayer.getVideoHeight() > 0 ? (double) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight() : 16/9.0);
	}

	@Override
	public final double getSampleAspectRatio() {
		return 1.0;
	}

	@Override
	public final LgyTrack[] getTracks() {
		
		return null;
	}

	@Override
	public final boolean seekTo(long position) {
		boolean result = false;
		if(mediaPlayer != null) {
			// The cast keeps only the low 32 bits, so a position above 2,147,483,647 ms wraps. The
			// true result only means a player existed, not that the seek succeeded.
			mediaPlayer.seekTo((int)position);
			result = true;
		}
		return result;
	}

	@Override
	public final boolean selectTrack(LgyTrack.TrackType type, int index) {
		return false;
	}

	@Override
	public final int addSource(String name)
	{
		// Callers must expect this exception, while the other unsupported features fail softly.
		throw new UnsupportedOperationException("Cannot add extra source with Android native player");
	}

	@Override
	public final int stop() {
		int result = -1;
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			result = 0;
		}
		return result;
	}

	@Override
	public final void setCustomDataAndURLForLicenses(byte[] xml, String url) { }

	@Override
	public final int start() {
		int result = -1;
		if(mediaPlayer != null) {
			mediaPlayer.start();
			result = 0;
		}
		return result;
	}

	/**
	 * Hands out the live MediaPlayer, or null after release.
	 */
	@Override
	public final Object getPlayer() {
		
		return mediaPlayer;
	}

	@Override
	public final void resetPlayback() {
		// reset returns MediaPlayer to its idle state, ready for a new open, and keeps the object,
		// unlike release.
		if(mediaPlayer != null)
			mediaPlayer.reset();
	}

	@Override
	public final long getLicenseEndDate() {
		return 0;
	}

	@Override
	public final String getLicenseMessage() {
		return null;
	}

	@Override
	public final void setScreenOnWhilePlaying(boolean screenOn) {
		if(mediaPlayer != null) 
			mediaPlayer.setScreenOnWhilePlaying(screenOn);
	}

	@Override
	public final void setModuleHandler(SPlayerModuleInitHandler listener) { }

	@Override
	public final void setVerimatrixHandler(SPlayerVerimatrixHandler listener) { }

	@Override
	public final void setPlayreadyHandler(SPlayerPlayreadyHandler listener) { }

	@Override
	public final boolean setLivePosition(long position) {
		return false;
	}

	@Override
	public final long getLiveDVRWindow() {
		return 0;
	}

	@Override
	public final long getLivePosition() {
		return 0;
	}

	@Override
	public final boolean isLive() {
		return false;
	}

	@Override
	public final long getLiveDuration() {
		return 0;
	}

}
