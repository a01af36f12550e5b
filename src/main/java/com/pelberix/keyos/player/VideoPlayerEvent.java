/*
 * Holds the string names of player events, grouped as readiness and buffering, playback and
 * seeking state, volume and sharing, and metadata values such as position, duration and frame
 * size.
 */
package com.pelberix.keyos.player;

public class VideoPlayerEvent {

    public static final String READY = "PLAYER_READY";
    public static final String BUFFER_EMPTY = "BUFFER_EMPTY";
    public static final String BUFFER_FULL = "BUFFER_FULL";
    public static final String BUFFER_UPDATE = "BUFFER_UPDATE";
    public static final String SEEKTO ="SEEKTO";

    public static final String PLAYBACK_STARTED = "PLAYBACK_STARTED";
    public static final String PLAYBACK_COMPLETED = "PLAYBACK_COMPLETED";
    public static final String PLAYBACK_PAUSED = "PLAYBACK_PAUSED";
    public static final String PLAYBACK_RESUMED = "PLAYBACK_RESUMED";
    public static final String PLAYBACK_STOPPED = "PLAYBACK_STOPPED";
    public static final String SEEKING_STARTED = "SEEKING_STARTED";
    public static final String SEEKING_STOPPED = "SEEKING_STOPPED";

    public static final String VOLUME_CHANGED = "VOLUME_CHANGED";
    public static final String SOCIAL_SHARING = "SOCIAL_SHARING";

    public static final String METADATA_LOADED = "METADATA_LOADED";
    /**
     * Constant names and values differ here: ON_VIDEO_POSITION and ON_VIDEO_DURATION carry values
     * without the ON_ prefix, while the height and width values keep it, so code matching raw
     * strings must use the values.
     */
    public static final String ON_VIDEO_POSITION = "VIDEO_POSITION";
    public static final String ON_VIDEO_DURATION = "VIDEO_DURATION";
    public static final String ON_VIDEO_HEIGHT = "ON_VIDEO_HEIGHT";
    public static final String ON_VIDEO_WIDTH = "ON_VIDEO_WIDTH";
    public static final String ON_METADATAS = "ON_METADATAS";
}
