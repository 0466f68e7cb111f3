/*
 * Maps the type names of playlist entries to an enum; matching uses equals, so it is exact and
 * case-sensitive, and "Stream" or "audio" both fall through to AUDIO.
 */
package com.zalnovik.rachid.androapp2020;

/**
 * The kind of a playlist entry, as the track types resource array names it: "audio", "stream" or
 * "playlist" (an M3U list that expands into its entries).
 */
public enum TrackType {
    AUDIO, LIVE_STREAM, PLAYLIST;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * An unknown or null name gives AUDIO.
     */
    public static TrackType fromString(String type) {
        if ("stream".equals(type)) {
            return LIVE_STREAM;
        }
        if ("playlist".equals(type)) {
            return PLAYLIST;
        }
        return AUDIO;
    }
}
