/*
 * Player view built on KHSSPlayerView that also looks up a play/pause button, never hides that
 * button, turns navigation hiding into a no-op and forwards the PAUSED, PLAYING and READY states
 * to an optional VideoStateListener. The one- and two-argument constructors chain to the
 * three-argument one, which applies the style and turns off fitting to system windows on API 14
 * and later.
 */
package com.cytavex.hss.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.cytavex.hss.R;

@SuppressLint("NewApi")
@TargetApi(11)
public class MHSSPlayerView extends KHSSPlayerView {


    /**
     * Runs the superclass lookup first, then finds playPauseButton; until this runs the field is
     * null.
     */
    @Override
    public void loadControls() {
        super.loadControls();
        playPauseButton = findViewById(R.id.playPauseButton);
    }

    @Override
    public void loadStyle(AttributeSet attrs, int defStyle) {
        super.loadStyle(attrs, defStyle);
    }

    /**
     * The empty body replaces the superclass behaviour, so this view does nothing when asked to
     * hide navigation.
     */
    @Override
    public void hideNavigation() {
    }

    @Override
    public void goFullscreen() {
        super.goFullscreen();
    }

    /**
     * Forwards every call except one that would set playPauseButton to INVISIBLE or GONE; such
     * calls are dropped, so this path can show the button but never hide it.
     */
    @Override
    public void safeSetVisibility(View view, int visibility) {
        if ((view == playPauseButton && visibility == View.VISIBLE)
                || view != playPauseButton)
            super.safeSetVisibility(view, visibility);
    }

    @Override
    public void changeState(final State s) {
        super.changeState(s);

        // The listener is optional; with none set, only the superclass handles the change.
        if(videoStateListener != null){
            // States other than PAUSED, PLAYING and READY fire no callback, and each callback runs
            // after super.changeState has finished.
            switch (s){
                case PAUSED:
                    videoStateListener.paused();
                    break;
                case PLAYING:
                    videoStateListener.playing();
                    break;
                case READY:
                    videoStateListener.ready();
                    break;
            }
        }
    }
    //////////////////////////////////
    /// Fields and constructor
    //
    View playPauseButton;


    /**
     * Null until setVideoStateListener is called; setting it again replaces the previous listener.
     */
    VideoStateListener videoStateListener;


    public void setVideoStateListener(VideoStateListener listener){
        this.videoStateListener = listener;
    }


    @TargetApi(11)
    public MHSSPlayerView(final Context context) {
        this(context, null, R.attr.hssPlayerViewStyle);
        // Calls loadControls explicitly once the chained constructor has returned, so
        // playPauseButton is looked up for views created in code.
        this.loadControls();

    }

    public MHSSPlayerView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.hssPlayerViewStyle);

    }

    @TargetApi(14)
    public MHSSPlayerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.loadStyle(attrs, defStyle);
        // setFitsSystemWindows needs API 14, hence the runtime check on top of the TargetApi
        // annotation.
        if (Build.VERSION.SDK_INT >= 14) {
            this.setFitsSystemWindows(false);
        }

    }



}
