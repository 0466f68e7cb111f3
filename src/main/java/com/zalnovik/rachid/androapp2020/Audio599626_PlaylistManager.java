/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) as an IntentService, so each request intent is handled in turn on the worker thread. Every
 * result goes out as a local broadcast carrying a filename and/or playlist id. The current
 * playlist is kept in a static field that callers and the handlers share. Each status change is
 * stored both in a field and in SharedPreferences, so the static isLoading/isSaving/isExpanding
 * checks can read it from any context. Cancellation is the exception to queued handling:
 * onStartCommand acts on it at once by marking the in-flight loader and expander.
 */
package com.zalnovik.rachid.androapp2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599626_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from getPrefix() when the class is initialised, so
     * changing the prefix renames all of them together.
     */
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    static final String EXTRA_STATUS = "com.zalnovik.rachid.androapp2020.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.zalnovik.rachid.androapp2020.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.zalnovik.rachid.androapp2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.zalnovik.rachid.androapp2020.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.zalnovik.rachid.androapp2020.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalnovik.rachid.androapp2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalnovik.rachid.androapp2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalnovik.rachid.androapp2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.zalnovik.rachid.androapp2020.PlaylistManager.extra.PLAYLIST_ID";
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * The prefix without its trailing dot, e.g. "a.b." becomes "a.b".
     */
    static final String PREFS_NAME = getPrefix().substring(0, getPrefix().length() - 1);
    /**
     * 86,400,000, which fits in int arithmetic before widening to long.
     */
    static final long MILLISECS_IN_A_DAY = 24 * 60 * 60 * 1000;
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it, EXPAND and
     * SAVE read it, and other code reaches it through the static accessors.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. It
     * is never reset, so a LOAD or EXPAND handled later by this same instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Written by the worker thread and read by onStartCommand/onDestroy on the main thread so they
     * can cancel the running job.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private LocalBroadcastManager broadcaster = null;
    /**
     * The in-memory copy of the last status, used to fill EXTRA_STATUS in broadcasts. The
     * persisted copy is what readStatus sees.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio599626_PlaylistManager() {
        super("Audio599626_PlaylistManager");
    }

    /**
     * Sets the max age to 0, so loads started from this intent skip the staleness check. A LOAD
     * intent without the extra defaults to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio599626_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 means do not check the age of the playlist
        return i;
    }

    /**
     * Returns the loaded playlist and sets FRESH, or returns null after setting STALE, NOT_FOUND
     * or ERROR_LOADING. A cancelled load returns null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The constructor always yields an object, so the body runs exactly once. The loop only
        // lets the early breaks skip to the return.
        while ((loader = new Playlist.PlaylistFile()) != null) {
            try {
                // Taken before load() so that the load's own duration doesn't count toward the
                // playlist's age.
                final long timeNowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status; a failed one ends in
                // ERROR_LOADING.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed()) break;
                final long playlistAge = timeNowMillisecs - loader.timestampMillis;
                // Example: with a one-day max age, a playlist saved 25 h ago is stale. A timestamp
                // later than now (negative age) is treated as stale too.
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    // the playlist is too old...
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            break;
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string matches no constant
                // name.
                status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return "com.zalnovik.rachid.androapp2020.Audio599626.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty arguments, and an IOException from save(), both end in ERROR_SAVING plus an
     * error broadcast. Only a successful save broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through the shared loader field, so onStartCommand can mark it
            // cancelled. onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent reply = new Intent();
                reply.setAction(BROADCAST_PLAYLIST_SAVED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(reply);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first and then persists the name. commit() writes synchronously, so a
     * readStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent reply = new Intent();
        reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must set the error status before calling this.
        reply.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(reply);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here and also as saving in isSaving, since an expansion may
        // end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any handler runs; onCreate precedes the first onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an active load or save as cancelled unless the status is SAVING, which lets a save
        // in progress keep going. A pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so that isLoading is true from the start.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // load the playlist unless already loaded
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is still discarded. An expander cancelled earlier in this instance
                    // also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            reply.putExtra(EXTRA_FILENAME, filename);
                            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(reply);
                        }
                    }
                    else {
                        // got null playlist, but not through an exception
                        Intent reply = new Intent();
                        // EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                        reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(reply);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on whatever currentPlaylist holds, so a LOAD must have succeeded
                // first; otherwise this ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistArg = currentPlaylist;
                if (playlistArg != null) {
                    final String playlistId = playlistArg.id;
                    // Each id must name a string array: getStringArray is called on all four, and
                    // the default 0 is not a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing (null) filename still reads
                    // the flag, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistArg.id);
                        return;
                    }
                    else if (playlistArg != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlistArg.id, playlistArg.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlistArg.author;
                                expander.language = playlistArg.language;
                                expander.description = playlistArg.description;
                                expander.coverImage = playlistArg.coverImage;
                                // The builder copies the old playlist's id, title and metadata,
                                // then adds the tracks taken from the four parallel arrays.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null expander means no builder was made, so a null playlist here still
                    // ends in ERROR_EXPANDING rather than a cancellation.
                    if (expander == null || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, which also replaces
                            // currentPlaylist below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent reply = new Intent();
                                reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(reply);
                            }
                            // Saving moves the persisted status on from EXPANDED to SAVING and
                            // then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        // expander has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING if
                // currentPlaylist or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can interrupt the job the
            // worker is running instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
