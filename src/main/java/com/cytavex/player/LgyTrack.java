package com.cytavex.player;

import java.util.HashMap;
import java.util.Map;

/**
 * Class holding information about a Track.
 */
public class LgyTrack {

    private final TrackType type;
    private final int index;

    public enum TrackType {
        TYPE_VIDEO, TYPE_AUDIO, TYPE_DATA, TYPE_SUBTITLE;

        /**
         * Ids 0 to 3 follow the enum order; any other id falls back to video instead of failing.
         */
        private static TrackType fromId(int id) {
            TrackType type;
            switch (id) {
                case 0 : type = TYPE_VIDEO; break;
                case 1 : type = TYPE_AUDIO; break;
                case 2 : type = TYPE_DATA; break;
                case 3 : type = TYPE_SUBTITLE; break;
                default:
                    type = TYPE_VIDEO;
                    break;
            }
            return type;
        }
    }

    /**
     * Takes a numeric type id, mapped through fromId.
     */
    public LgyTrack(int type, int index) {
        this.type = TrackType.fromId(type);
        this.index = index;
    }

    public LgyTrack(TrackType type, int index) {
        this.type = type;
        this.index = index;
    }

    /**
     * Get the type of a track.
     * @return The type of this track.
     */
    public TrackType getType() {
        return type;
    }

    /**
     * Get the index of a track.
     * @return The index of this track.
     */
    public int getIndex() {
        return index;
    }
    /**
     * Filled only through the private addMetadata, so nothing in this class adds entries and the
     * map starts empty.
     */
    private final Map<String, String> metadata = new HashMap<>();

    /**
     * A repeated name replaces the earlier value.
     */
    private void addMetadata(String name, String value) {
        metadata.put(name, value);
    }
    /**
     * Get metadata for a specific key.
     *
     * @param key Name of the metadata field to get value for.
     * @return The metadata value or null if not found.
     */
    public String getMetadata(String key) {
        return metadata.get(key);
    }
    /**
     * @return all metadata for this track.
     */
    public Map<String, String> getMetadatas() {
        // Returns the live map, so callers that change it change this track's metadata.
        return metadata;
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Track #").append(index).append(" of type ").append(type).append("\n");
        sb.append("\tMetadata : ").append(metadata);
        return sb.toString();
    }
}
