/*
 * Forwards every PlayerWrapper call to one LgySDRMPlayer built from the context, DRM scheme name
 * and custom data given to the constructor. Each method first checks for a released player and
 * otherwise returns the delegate's own result unchanged, so success codes are whatever that player
 * defines. After release the field is null, and calls return -1 for int controls, 0 for positions
 * and durations, false or null, and 16/9 and 1 for the aspect ratios. Tracks, subtitles, DRM
 * handlers, license data and live-stream positions all pass through to the delegate.
 */
package com.cytavex.hss;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.splayer.LgySDRMPlayer;
import com.cytavex.splayer.SPlayerModuleInitHandler;
import com.cytavex.splayer.SPlayerPlayreadyHandler;
import com.cytavex.splayer.SPlayerVerimatrixHandler;

final class SdrmPlayerWrapper extends PlayerWrapper
{
	/**
	 * Null only after release; every method tests it before use.
	 */
	private LgySDRMPlayer player = null;
	
	
	public SdrmPlayerWrapper(Context context, String drmScheme, byte[] customData)
	{
		player = new LgySDRMPlayer(context, drmScheme, customData);
	}

	@Override
	public final int pause() {
		return (player != null ? player.pause() : -1);
	}

	@Override
	public final int getSelectedTrackIndex(LgyTrack.TrackType type) {
		return (player != null ? player.getSelectedTrackIndex(type) : -1);
	}

	@Override
	public final int open(String assetName) {
		// The second argument is always false here.
		return (player != null ? player.open(assetName, false) : -1);
	}

	@Override
	public final void setIOCallback(int ioCallback) {
		if (player != null)
			player.setIOCallback(ioCallback);
	}

	@Override
	public final void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		if (player != null)
			player.setOnBufferingUpdateListener(l);
	}

	@Override
	public final void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		if (player != null)
			player.setOnCompletionListener(l);
	}

	@Override
	public final void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		if (player != null)
			player.setOnErrorListener(l);
	}

	@Override
	public final void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		if (player != null)
			player.setOnInfoListener(l);
	}

	@Override
	public final void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		if (player != null)
			player.setOnPreparedListener(l);
	}

	@Override
	public final void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
		if (player != null)
			player.setOnVideoSizeChangedListener(l);
	}

	@Override
	public final void setSurface(Surface surface) {
		if (player != null)
			player.setSurface(surface);
	}

	@Override
	public final void setDisplay(SurfaceHolder sh, int screenID, int width,
			int height) {

		// Unlike the platform-player wrapper, screen id and size reach the delegate.
		if (player != null)
			player.setDisplay(sh, screenID, width, height);
	}

	@Override
	public final void setSubtitlesContainer(FrameLayout subtitlesContainer) {
		if (player != null)
			player.setSubtitlesContainer(subtitlesContainer);
	}

	@Override
	public final void setCustomDRMCredentialsHandler(
			LgyDRMHandler credentialsHandler) {
		if (player != null)
			player.setCustomDRMCredentialsHandler(credentialsHandler);
	}

	@Override
	public final void setAdaptiveStreamingListener(
			LgyPlayer.AdaptiveStreamingListener listener) {
		if (player != null)
			player.setAdaptiveStreamingListener(listener);
		
	}

	@Override
	public final void setExtraInfoListener(LgyPlayer.ExtraInfoListener listener) {
		if (player != null)
			player.setExtraInfoListener(listener);
	}

	@Override
	public final void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener l) {
		if (player != null)
			player.setOnSubtitleEventListener(l);
	}

	@Override
	public final long getPosition() {
		// Gives 0 after release, where the platform-player wrapper gives -1, so callers switching
		// wrappers cannot rely on one sentinel.
		return (player != null ? player.getPosition() : 0);
	}

	@Override
	public final boolean isPlaying() {
		return (player != null ? player.isPlaying() : false);
	}

	@Override
	public final void release() {
		if (player != null)
			player.release();
		// Nulling the field even when it already was null means a second release skips the
		// delegate, and all later calls take the fallback branches.
		player = null;
	}

	@Override
	public final long getDuration() {
		return (player != null ? player.getDuration() : 0);
	}

	@Override
	public final int getVideoWidth() {
		return (player != null ? player.getVideoWidth() : 0);
	}

	@Override
	public final int getVideoHeight() {
		return (player != null ? player.getVideoHeight() : 0);
	}

	@Override
	public final double getPictureAspectRatio() {
		return (player != null ? player.getPictureAspectRatio(): 16/9.0);
	}

	@Override
	public final double getSampleAspectRatio() {
		// 1F is widened to the double 1.0.
		return (player != null ? player.getSampleAspectRatio(): 1F);
	}

	@Override
	public final LgyTrack[] getTracks() {
		return (player != null ? player.getTracks() : null);
	}

	@Override
	public final boolean seekTo(long position) {
		// Maps to the delegate's setPosition and passes the full long, so no 32-bit narrowing
		// happens here.
		return (player != null ? player.setPosition(position) : false);
	}

	@Override
	public final boolean selectTrack(LgyTrack.TrackType type, int index) {
		return (player != null ? player.selectTrack(type, index) : false);
	}

	@Override
	public final int addSource(String name) {
		// Passes through, whereas the platform-player wrapper throws for extra sources.
		return (player != null ? player.addSource(name) : -1);
	}

	@Override
	public final int stop() {
		return (player != null ? player.stop() : -1);
	}

	@Override
	public final void setCustomDataAndURLForLicenses(byte[] xml, String url) {
		if (player != null)
			player.setCustomDataAndURLForLicenses(xml, url);
	}

	@Override
	public final int start() {
		return (player != null ? player.start() : -1);
	}

	@Override
	public final Object getPlayer() {
		return player;
	}

	@Override
	public final void resetPlayback() {
		// resetPlayback is a stop on the delegate; the delegate object stays in place.
		if (player != null)
			player.stop();
	}

	@Override
	public final long getLicenseEndDate() {
		return (player != null ? player.getLicenseEndDate() : 0);
	}

	@Override
	public final String getLicenseMessage() {
		return (player != null ? player.getLicenseMessage() : null);
	}

	@Override
	public final void setScreenOnWhilePlaying(boolean screenOn) {
		if (player != null)
			player.setScreenOnWhilePlaying(screenOn);
		
	}

	@Override
	public final void setModuleHandler(SPlayerModuleInitHandler listener) {

		if (player != null)
			player.setModuleHandler(listener);
	}

	@Override
	public final void setVerimatrixHandler(SPlayerVerimatrixHandler listener) {

		if (player != null)
			player.setVerimatrixHandler(listener);
	}

	@Override
	public final void setPlayreadyHandler(SPlayerPlayreadyHandler listener) {

		if (player != null)
			player.setPlayreadyHandler(listener);
	}

	@Override
	public final boolean setLivePosition(long position) {
		// After release, the live queries read 0 and false, which callers cannot tell apart from a
		// non-live stream.
		return (player != null ? player.setLivePosition(position) : false);
	}

	@Override
	public final long getLiveDVRWindow() {
		return (player != null ? player.getLiveDVRWindow() : 0);
	}

	@Override
	public final long getLivePosition() {
		return (player != null ?  player.getLivePosition() : 0);
	}

	@Override
	public final boolean isLive() {
		return (player != null ? player.isLive() : false);
	}

	@Override
	public final long getLiveDuration() {
		return (player != null ? player.getLiveDuration() : 0) ;
	}


}
