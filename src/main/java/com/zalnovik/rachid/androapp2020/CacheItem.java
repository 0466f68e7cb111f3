/*
 * A mutable record of one cached audio file: whether it is on disk, its download or playback state
 * and the path of its file.
 */
package com.zalnovik.rachid.androapp2020;

/*
    The cache record of one audio file, kept in an AudioCacheMap under its key (the remote uri)
*/
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    // true when the downloaded file is in the cache
    public boolean cached;
    /**
     * Every new record, including the one from empty(), starts at NONE.
     */
    public CacheState state = CacheState.NONE;
    // the key the item is kept under, which AudioCacheService.getPath resolves to the file's path
    public String fileName;
    public int count;
    // the path of the downloaded file
    String path = "";

    CacheItem(final String fileName) {
        this.fileName = fileName;
    }

    // the item of a key that is not in the cache
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
