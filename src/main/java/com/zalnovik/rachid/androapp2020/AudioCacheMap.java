/*
 * Keeps one CacheItem per remote audio uri in a concurrent map. Setters create the item on first
 * use; getters answer a missing key from an empty item without adding one. setItemStatus is the
 * only setter that notifies statusListener, and only when the state actually changes. load and
 * save turn the whole map into and out of a JSON object whose records hold cached, state, count
 * and path. createPath derives a download location from the last path segment of the key.
 */
package com.zalnovik.rachid.androapp2020;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
    The cache records of the audio files by key (the remote uri). The cache file that
    AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater read and write is a JSON object
    of the records by key
*/
public class AudioCacheMap {
    // a map that is never the current cache of a service
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    public DeleteListener deleteListener;
    // informed of every change of an item's state
    public AudioCacheListener.StatusListener statusListener;

    // written by the service on the main thread and read by the jobs on their own
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // adds the items of another map that this one does not have
    public void merge(final AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            // putIfAbsent keeps this map's item for any key both maps hold. The other map's
            // CacheItem objects are put in as they are, so the two maps then share them.
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    public boolean contains(final String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // A missing key returns CacheItem.empty() and leaves the map unchanged, so reads never add
        // items.
        return item != null ? item : CacheItem.empty();
    }

    // the item of a key, added when missing
    private CacheItem obtainItem(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public void setItemStatus(final String key, final CacheItem.CacheState state) {
        final CacheItem item = obtainItem(key);
        // Setting the state an item already has does nothing and fires no callback. For example,
        // setting DOWNLOADED twice notifies the listener once.
        if (item.state != state) {
            item.state = state;
            // The field is read once into a local, so the null check and the call always use the
            // same listener even if another thread swaps it.
            final AudioCacheListener.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    public CacheItem.CacheState getItemStatus(final String key) {
        return getItem(key).state;
    }

    public void setItemFlag(final String key, final boolean flag) {
        obtainItem(key).cached = flag;
    }

    public void setItemCount(final String key, final int count) {
        obtainItem(key).count = count;
    }

    public boolean isInCache(final String key) {
        return getItem(key).cached;
    }

    public String getPath(final String key) {
        return getItem(key).path;
    }

    public void setPath(final String key, final String path) {
        obtainItem(key).path = path;
    }

    // the directory of the downloaded audio files
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.zalnovik.rachid.androapp2020/files/audio").getAbsolutePath();
    }

    // a path in the directory named after the last segment of the key
    public String createPath(final String key) {
        // For example, a key ending in /songs/track1.mp3 gives track1.mp3 inside the audio
        // directory. The key must have a path segment: with none, getLastPathSegment gives null
        // and the File constructor throws NullPointerException.
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getAbsolutePath();
    }

    // reads a cache file; FileNotFoundException when it does not exist
    public static AudioCacheMap load(final File file) throws IOException {
        // The buffer is sized from the file's length and readFully fills it exactly. A missing
        // file throws FileNotFoundException from the stream constructor, which callers treat apart
        // from other read errors.
        final byte[] data = new byte[(int) file.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(data);
        }
        final AudioCacheMap map = new AudioCacheMap(null);
        try {
            final JSONObject json = new JSONObject(new String(data, "UTF-8"));
            final Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final JSONObject record = json.getJSONObject(key);
                final CacheItem item = new CacheItem(key);
                item.cached = record.getBoolean("cached");
                // valueOf throws IllegalArgumentException for an unknown state name, and that
                // exception is not wrapped as an IOException.
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.count = record.getInt("count");
                item.path = record.getString("path");
                map.items.put(key, item);
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing field comes out as an IOException, so callers handle
            // every parse failure in the same catch as read errors.
            throw new IOException(e);
        }
        return map;
    }

    public void save(final File file) throws IOException {
        final JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("cached", item.cached)
                        .put("state", item.state.name())
                        .put("count", item.count)
                        .put("path", item.path));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // FileOutputStream truncates the file, so the written JSON replaces everything the file
        // held before.
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(json.toString().getBytes("UTF-8"));
        }
    }
}
