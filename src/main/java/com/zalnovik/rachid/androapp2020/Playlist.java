/*
 * Keeps a list of AudioItems and a current index, and moves that index through a play order: item
 * order in SEQUENTIAL mode, or a shuffled order array in SHUFFLE mode that is rebuilt whenever its
 * length no longer fits the list. PlaylistBuilder gathers items from resource arrays or expanded
 * M3U lists before build() copies them into a new Playlist. PlaylistFile turns a playlist into
 * JSON and back. The player service reads and moves the current index and writes playerState.
 */
package com.zalnovik.rachid.androapp2020;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index, moved by shuffle and repeat mode. Built by
 * PlaylistBuilder, saved and loaded by PlaylistFile.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by every playlist; reset() replaces it.
     */
    private static Random random = new Random();

    public String id;
    public String title;
    public String author;
    public String language;
    public String description;
    public String coverImage;
    /**
     * The folder that asset items live in when no playlist is at hand.
     */
    static final String AUDIO_FOLDER = "audio";
    /**
     * Asset items live in this folder of the app's assets.
     */
    public String audioFolder = AUDIO_FOLDER;
    public String className;
    public long lastModified;
    public long lastPlayed;
    public int lastPlayedTrackIndex;
    public int maxPlayedTracks;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.MANUAL;
    /**
     * Written by the player service while it holds this playlist; Stopped otherwise.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /**
     * The play order in SHUFFLE mode: order[position] is an item index.
     */
    private int[] order;

    private Playlist() {
    }

    /**
     * Starts a new shuffle sequence.
     */
    static void reset() {
        // Only shuffles made after the call use the new generator; existing order arrays are kept.
        random = new Random();
    }

    /**
     * True when any entry of the resource arrays is a playlist that must be expanded.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter of the two arrays, so files beyond the last type are not examined.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (TrackType.fromString(types[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: any int is stored, and getCurrentItem then returns null for an index
        // outside the list.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching is by uri and title, so the first of several identical entries is found.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * A completed track is played again with ONE_TRACK; otherwise the next one in play order is
     * taken, wrapping round unless repeat is OFF (then false at the end).
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a completed track repeats; a manual next moves on even in ONE_TRACK mode.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no valid current index positionOf gives -1, so the first item in play order is
        // taken.
        int position = positionOf(currentIndex) + 1;
        // Example: 4 items with current 3 in SEQUENTIAL order give position 4; ALL_TRACKS wraps to
        // 0, OFF returns false and leaves the index at 3.
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // Example in SHUFFLE with order [2,0,3,1] and current 0: position 1 plus 1 is 2, so index
        // 3 plays next.
        currentIndex = indexAt(position);
        return true;
    }

    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // Without a valid current index this is -2, so it wraps to the last item, or fails with
        // repeat off.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // ONE_TRACK wraps here too, as only OFF stops.
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a new play order for SHUFFLE mode that starts with the current track.
     */
    public void shuffle() {
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        // The shared generator is used, so reset() starts a new sequence for all playlists.
        Collections.shuffle(indices, random);
        if (isValidIndex(currentIndex)) {
            // Example: shuffled [3,1,0,2] with current 0 finds it at 2 and swaps to [0,1,3,2], so
            // the current track is at position 0 and the others follow.
            Collections.swap(indices, 0, indices.indexOf(currentIndex));
        }
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // In SEQUENTIAL mode position and index are the same number.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        int[] order = shuffledOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        // The order holds every index of the list once, so a valid index is found before this.
        return -1;
    }

    private int indexAt(int position) {
        // shuffledOrder() may build a fresh order first, which then starts with the current track.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder()[position] : position;
    }

    private int[] shuffledOrder() {
        // A missing order, or one made for a list of another length, is rebuilt before use.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    public boolean isSameAs(Playlist other) {
        // TextUtils.equals lets two playlists with null ids count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isIdenticalTo(Playlist other) {
        // Unlike isSameAs and matches, this is object identity.
        return this == other;
    }

    /**
     * Same id, the same items in the same order and the same current track.
     */
    public boolean matches(Playlist other) {
        // Titles, modes and other metadata are not compared.
        if (!isSameAs(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects items and metadata for a Playlist; expand may run on a worker thread while other
     * threads poll or cancel it through the volatile flags.
     */
    public static class PlaylistBuilder {
        /**
         * Becomes the playlist's id.
         */
        public String key;
        public String className;
        public UpdateMode updateMode = UpdateMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author;
        public String language;
        public String description;
        public String coverImage;
        public long lastModified;
        public long lastPlayed;
        public int lastPlayedTrackIndex;
        public int maxPlayedTracks;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        /**
         * The context is not used; id and title stay null.
         */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public PlaylistBuilder loadResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                             int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The titles, descriptions and types arrays are read at the same positions as files,
            // one item per file entry.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], TrackType.fromString(types[i])));
            }
            return this;
        }

        /**
         * Adds the entries, each "playlist" entry replaced by the tracks of the M3U at its URL.
         * Stops early once cancelled.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // From here isPending is false and stays false, since done is set at the end.
            running = true;
            // Cancellation is checked between entries, so an M3U already being read is finished
            // first.
            for (int i = 0; i < files.length && !cancelled; i++) {
                TrackType type = TrackType.fromString(types[i]);
                if (type == TrackType.PLAYLIST) {
                    // An M3U's tracks share the entry's description; the entry's own title is not
                    // used.
                    items.addAll(readM3u(files[i], descriptions[i]));
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            running = false;
            // done is set even after a cancel, so isPending cannot tell a finished expansion from
            // a cancelled one; isCancelled can.
            done = true;
            return this;
        }

        /**
         * An unreadable list gives no tracks. A track's title is its #EXTINF title, else its file
         * name.
         */
        private static List<AudioItem> readM3u(String url, String description) {
            List<AudioItem> tracks = new ArrayList<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String title = null;
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            // Example: "#EXTINF:215,Some Song" gives the title "Some Song"; a line
                            // without a comma gives none.
                            title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Relative paths are resolved against the list's own URL, so
                            // "track1.mp3" lands in the list's folder; absolute URLs are kept as
                            // they are.
                            AudioItem track = new AudioItem(title, description,
                                new URL(new URL(url), line).toString(), TrackType.AUDIO);
                            if (TextUtils.isEmpty(title)) {
                                // An untitled track falls back to the last path segment of its
                                // resolved URL.
                                track.title = track.fileName;
                            }
                            tracks.add(track);
                            // A title belongs only to the next track line.
                            title = null;
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A list that fails part way gives no tracks at all instead of the ones read so
                // far; malformed URLs end up here too.
                tracks.clear();
            }
            return tracks;
        }

        public Playlist build() {
            // The new playlist starts with current index -1 and the default audio folder.
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.title = title;
            playlist.className = className;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.language = language;
            playlist.description = description;
            playlist.coverImage = coverImage;
            playlist.lastModified = lastModified;
            playlist.lastPlayed = lastPlayed;
            playlist.lastPlayedTrackIndex = lastPlayedTrackIndex;
            playlist.maxPlayedTracks = maxPlayedTracks;
            // The playlist gets its own list holding the same items, so later builder additions do
            // not reach it.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True until expand starts; loadResources does not change it.
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * A playlist as a JSON file in the app's files, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Volatile so another thread can read the progress or set CANCELLED while load runs.
         */
        public volatile State state = State.IDLE;
        /**
         * The save time read back from the file, or set by the last save.
         */
        public long timestampMillis;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent. A cancel during the read leaves
         * the file unloaded.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // The whole file is read into memory before parsing.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Only another thread can have set CANCELLED here; the playlist and timestamp are
                // then left as they were.
                if (state == State.CANCELLED) {
                    return;
                }
                // The file holds an object with "timestamp" and "playlist" keys; a missing one
                // throws JSONException.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestampMillis = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = State.LOADED;
            } catch (JSONException e) {
                state = State.FAILED;
                // Parse errors reach the caller as IOException, so callers handle a single
                // exception type.
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public Playlist toPlaylist(Context context) {
            // Null until a load succeeds, unless a playlist was given to the constructor; the
            // context is not used.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONObject json = new JSONObject();
                // The stored time is the time of this save.
                timestampMillis = System.currentTimeMillis();
                json.put("timestamp", timestampMillis);
                json.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.SAVED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("description", item.description)
                    .put("uri", item.uri).put("type", item.trackType.name()));
            }
            // org.json drops a key whose value is null, so null fields are absent from the file
            // and read back as null. The current index, audio folder and player state are not
            // saved.
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                .put("author", playlist.author).put("language", playlist.language)
                .put("description", playlist.description).put("coverImage", playlist.coverImage)
                .put("className", playlist.className).put("lastModified", playlist.lastModified)
                .put("lastPlayed", playlist.lastPlayed).put("lastPlayedTrackIndex", playlist.lastPlayedTrackIndex)
                .put("maxPlayedTracks", playlist.maxPlayedTracks).put("shuffleMode", playlist.shuffleMode.name())
                .put("repeatMode", playlist.repeatMode.name()).put("updateMode", playlist.updateMode.name())
                .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // optString with a null fallback returns null for an absent key, restoring the nulls
            // that toJson left out.
            PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
            builder.author = json.optString("author", null);
            builder.language = json.optString("language", null);
            builder.description = json.optString("description", null);
            builder.coverImage = json.optString("coverImage", null);
            builder.className = json.optString("className", null);
            builder.lastModified = json.optLong("lastModified");
            builder.lastPlayed = json.optLong("lastPlayed");
            builder.lastPlayedTrackIndex = json.optInt("lastPlayedTrackIndex");
            builder.maxPlayedTracks = json.optInt("maxPlayedTracks");
            // Absent modes default to SEQUENTIAL, OFF and MANUAL, as in a new builder.
            builder.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            builder.updateMode = UpdateMode.valueOf(json.optString("updateMode", UpdateMode.MANUAL.name()));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.optString("title", null), item.optString("description", null),
                    item.getString("uri"), TrackType.valueOf(item.getString("type")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                builder.items.add(audioItem);
            }
            // The loaded playlist starts with no current track, since the index is not stored.
            return builder.build();
        }
    }
}
