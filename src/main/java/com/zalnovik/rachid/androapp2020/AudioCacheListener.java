/*
 * Callback that a cache map calls with an item's key and its new state each time that state
 * changes.
 */
package com.zalnovik.rachid.androapp2020;

public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
