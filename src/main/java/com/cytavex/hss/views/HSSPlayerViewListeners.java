/*
 * Groups three callback interfaces through which a player view reports user requests: choosing
 * audio or caption tracks, switching between fullscreen and window mode, and pressing the close
 * button.
 */
package com.cytavex.hss.views;

public class HSSPlayerViewListeners {

    public interface OnTrackSelectionListener
    {
        boolean onAudioTrackSelectorRequested();

        boolean onCaptionsTrackSelectorRequested();
    }



    public interface OnFullscreenListener
    {
        boolean onFullscreenModeRequested();
        boolean onWindowModeRequested();
    }




    /**
     * Interface triggered when the user clicks the
     * close button (X)
     * */
    public interface OnCloseEventListener
    {
        void onCloseButtonClicked();
    }


}
