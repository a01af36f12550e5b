package com.cytavex.hss.views;

/**
 * Receives the player state changes that MHSSPlayerView reports.
 */
public interface VideoStateListener {

    /**
     * Callback called when the video state changes for the READY state
     */
    void ready();

    /**
     * Callback called when the video state is paused.
     */
    void paused();

    /**
     * Callback called when the video state changes for the PLAYING state
     */
    void playing();
}
