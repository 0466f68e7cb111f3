/*
 * Holds one parsed stats line. The array constructor fills the six numbers and the title from the
 * seven values RemoteInfoLoader splits. The private constructor builds the shared instance that
 * empty returns, with every number zero and an empty title.
 */
package com.zalnovik.rachid.androapp2020;

/**
 * The stats of a SHOUTcast stream, in the order of its "/7.html" page: current listeners, status,
 * peak, max, unique listeners, bitrate, song title.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    private StreamInfo() {
    }

    /**
     * Throws NumberFormatException when a number field is not a number.
     */
    StreamInfo(String[] values) {
        // Trimming allows spaces around the commas, as in "3, 1". The array must hold at least
        // seven entries.
        currentListeners = Integer.parseInt(values[0].trim());
        status = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        songTitle = values[6].trim();
    }

    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
