/*
 * Pairs a quality level's index with its bitrate; both are set in the constructor and only read
 * through getters.
 */
package com.cytavex.player;

public class LgyQualityLevel {

    private int index;
    private long bitrate;

    public LgyQualityLevel(int index, long bitrate) {
        this.index = index;
        this.bitrate = bitrate;
    }

    public int getIndex() {
        return index;
    }

    public long getBitrate() {
        return bitrate;
    }
}
