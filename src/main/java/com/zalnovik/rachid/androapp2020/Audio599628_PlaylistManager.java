/*
 * Runs playlist load, expand and save requests one at a time on a worker thread. Each step's
 * status is persisted in shared preferences, and results are announced through local broadcasts.
 * The static currentPlaylist links the actions: a successful load or expand replaces it, and save
 * and expand read it, so they only have work after a load or a setCurrentPlaylist call. A cancel
 * request is caught in onStartCommand on the main thread. It sets volatile flags and marks the
 * active PlaylistFile or builder cancelled, and the worker checks those flags after each step.
 * Static helpers let activities read the persisted status without binding.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio599628_PlaylistManager extends IntentService {
    // Shared preferences holding the last status
    private static final String PREFS_NAME ="com.zalnovik.rachid.androapp2020.Audio599628.PlaylistManager";

    // Default maximum age of a loaded playlist (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Intent extras
    private static final String EXTRA_STATUS ="com.zalnovik.rachid.androapp2020.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PARAM_FILENAME ="com.zalnovik.rachid.androapp2020.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns the age check in loadPlaylist off; the default one-day limit
     * applies only when this extra is missing.
     */
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS ="com.zalnovik.rachid.androapp2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILES_RES_ID ="com.zalnovik.rachid.androapp2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID ="com.zalnovik.rachid.androapp2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID ="com.zalnovik.rachid.androapp2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID ="com.zalnovik.rachid.androapp2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_PLAYLIST_ID ="com.zalnovik.rachid.androapp2020.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * An empty filename extra turns saving off whatever this flag says.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING ="com.zalnovik.rachid.androapp2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Actions
    private static final String ACTION_LOAD ="com.zalnovik.rachid.androapp2020.Audio599628.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND ="com.zalnovik.rachid.androapp2020.Audio599628.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE ="com.zalnovik.rachid.androapp2020.Audio599628.PlaylistManager.action.SAVE";
    /**
     * Cancel is acted on in onStartCommand so that it takes effect while another intent is still
     * being handled on the worker thread.
     */
    private static final String ACTION_CANCEL ="com.zalnovik.rachid.androapp2020.Audio599628.PlaylistManager.action.CANCEL";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED ="com.zalnovik.rachid.androapp2020.Audio599628.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED ="com.zalnovik.rachid.androapp2020.Audio599628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED ="com.zalnovik.rachid.androapp2020.Audio599628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED ="com.zalnovik.rachid.androapp2020.Audio599628.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent with the current status name in EXTRA_STATUS, so receivers can tell which step failed.
     */
    private static final String BROADCAST_ERROR ="com.zalnovik.rachid.androapp2020.Audio599628.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent; broadcasts stay inside
     * this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives this service instance while the process lives; ACTION_EXPAND and
     * ACTION_SAVE operate on whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * flip its state from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * In-memory copy of the status; the copy in shared preferences is what the static is* helpers
     * read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and never cleared, so later LOAD and EXPAND intents handled by
     * this same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio599628_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio599628_PlaylistManager");
    }

    // Expose an intent creator for creating a load intent
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio599628_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // A max age of 0 makes the load accept the file whatever its timestamp.
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
            if (sharedPreferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * The prefix shared by the action and broadcast strings above, not by the extras, which use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.zalnovik.rachid.androapp2020.Audio599628.PlaylistManager.";
    }

    /**
     * Lets a caller provide the playlist that expand and save work on without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the file loads, is neither cancelled nor failed, and is young
     * enough; stale, failed and cancelled loads return null, and the status tells them apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
            try {
                // Taken before the load so the time spent reading the file does not count toward
                // the file's age.
                long currentMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                Playlist playlist = null;
                // A cancelled file returns null without a status change here; the caller reports
                // the cancel. A failed one ends in ERROR_LOADING.
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // For example, a timestamp of 1,000 with the current time at 5,000 gives an
                    // age of 4,000 ms, well inside the default 86,400,000 ms, so the playlist is
                    // FRESH.
                    long ageMillis = currentMillis - playlistFile.timestampMillis;
                    // A negative age, from a timestamp later than now, counts as STALE unless the
                    // age check is off.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = playlistFile.toPlaylist(this);
                        // Update status
                        setStatus(PlaylistStatus.FRESH);
                        // Notify AudioService about the new current playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Update status
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return playlist;
            } catch (FileNotFoundException fnf) {
                // Update status
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                // Update status
                setStatus(PlaylistStatus.ERROR_LOADING);
                io.printStackTrace();
            }
        // Reached only after an exception, with the status already set to NOT_FOUND or
        // ERROR_LOADING.
        return null;
    }

    /**
     * Every way of not saving (a null playlist, a null or empty filename, an IOException) falls
     * through to the ERROR_SAVING tail at the end.
     */
    private void savePlaylist( Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null)
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Returning here is what keeps a successful save from reaching the error
                    // status and broadcast below.
                    return;
                } catch (IOException io) {
                    io.printStackTrace();
                }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the persisted copy together, so activities using readStatus see the
     * same value the worker uses.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Reports the status already in the field, so every caller sets the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistID);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any component holding a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicate if the service is loading/expanding a playlist, can be used by activities
     * @return true if the service is loading/expanding a playlist, false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading because an expand also produces a new current playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicate if the service is saving/expanding a playlist, can be used by activities
     * @return true if the service is saving/expanding a playlist, false otherwise
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expand may end with a save when saveAfterExpanding
        // is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Also runs when the queue empties normally; the cancel marks then apply only if a file or
     * builder is still mid-operation. A file is not marked cancelled while the status is SAVING,
     * so a save in progress is left to finish.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null)
            if (playlistFile.isLoading() || playlistFile.isSaving())
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        if (builder != null)
            if (builder.isPending() || builder.isRunning())
                builder.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so only one load, expand
     * or save is active at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            // ACTION_LOAD
            if (ACTION_LOAD.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

                long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Load the playlist
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after the load and overrides its result, so a cancelled
                // request broadcasts an error even if a playlist came back.
                if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (builder != null && builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(playlist != null) {
                    // Loaded a new playlist
                    if (playlist != null) {
                        // Send loaded broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared current playlist; stale or
                        // failed loads leave the previous one in place.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Did not load a new playlist

                    // Send not loaded broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carries the reason: STALE, NOT_FOUND or ERROR_LOADING, or FRESH
                    // in the rare case of a null playlist after a good load.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else
            // ACTION_EXPAND
            if (ACTION_EXPAND.equals(action)) {
                // Update status
                setStatus(PlaylistStatus.EXPANDING);

                // Retrieve current playlist and see if it needs to be expanded
                Playlist currentPlaylist = Audio599628_PlaylistManager.getCurrentPlaylist();

                // Expanding needs a current playlist from an earlier load or setCurrentPlaylist;
                // without one the request ends in ERROR_EXPANDING.
                if (currentPlaylist != null) {

                    // Save current playlist ID for later use
                    String playlistID = currentPlaylist.id;

                    // Get resource IDs' from intent
                    int filesResourceID =
                            intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    int titlesResourceID =
                            intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    int descriptionsResourceID =
                            intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    int tracksTypesResourceID =
                            intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);

                    // If saving is requested (after expanding)
                    String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // A null filename still passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancelled?
                    Playlist expandedPlaylist = null;
                    // This catches only a cancel that arrived before expanding starts; a cancel
                    // during the build is caught by the builder check further down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        // Retrieve current playlist
                        if (currentPlaylist != null) {
                            // Retrieve resources
                            Resources resources = getResources();
                            if (resources != null) {
                                // Instantiate playlist builder
                                builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                                if (builder != null) {
                                    // Retrieve resources as arrays of strings
                                    String[] filesArray = resources.getStringArray(filesResourceID);
                                    String[] titlesArray = resources.getStringArray(titlesResourceID);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResourceID);
                                    String[] tracksTypesArray = resources.getStringArray(tracksTypesResourceID);

                                    // Configure playlist builder
                                    builder.lastModified = currentPlaylist.lastModified;
                                    builder.lastPlayed = currentPlaylist.lastPlayed;
                                    builder.lastPlayedTrackIndex = currentPlaylist.lastPlayedTrackIndex;
                                    builder.maxPlayedTracks = currentPlaylist.maxPlayedTracks;

                                    // Add tracks
                                    expandedPlaylist =
                                            builder.expand(filesArray, titlesArray, descriptionsArray, tracksTypesArray)
                                                    .build();
                                }
                            }
                        }
                    }

                    // A builder cancelled through onStartCommand or onDestroy while it was building
                    // ends in CANCELLED_EXPANDING.
                    if ((builder != null && builder.isCancelled())) {
                        // Checked before the result is used, so a cancel overrides a playlist the
                        // builder finished anyway.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    // Expanded a new playlist
                    if (expandedPlaylist != null) {

                        // Update status
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify AudioService about the expansion of the playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Send expanded broadcast
                        if (expandedPlaylist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a later ACTION_SAVE writes
                            // the expanded version.
                            Audio599628_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // if saving enabled
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so receivers hear about
                            // the expansion first and the save result separately.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    // Did not expand a new playlist
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached when resources or the builder were unavailable and no playlist
                        // was built.
                        broadcastError(null, playlistID);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist ID is sent because there was no current playlist to take it
                    // from.
                    broadcastError(null, null);
                }
            }
            // ACTION_SAVE
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again only when its inputs are valid, so storing it
                // here covers the invalid-input path too.
                setStatus(PlaylistStatus.SAVING);

                // Save current playlist
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
            } else
            // ACTION_CANCEL is handled in onStartCommand
            if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * active file or builder without waiting for the current intent to finish.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // ACTION_CANCEL
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                if (builder != null)
                    builder.cancel();
                // Stopping the service leads to onDestroy, which marks the active file or builder
                // cancelled as well.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to IntentService, and its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
