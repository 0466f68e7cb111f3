/*
 * Robolectric tests that run the same intents through Audio599626_PlaylistManager and
 * Audio599628_PlaylistManager and compare their reports. Actions are built from a prefix taken
 * from each class's simple name, with its underscore turned into a dot, while the extras use one
 * key prefix shared by both managers. The helper run hands CANCEL to onStartCommand and every
 * other action to onHandleIntent on the test thread. It then idles the main looper and gathers the
 * manager's broadcasts as "ACTION:STATUS", followed by the STATUS stored in the shared preferences
 * named by the same prefix. Each manager class keeps its own static current playlist, which
 * setCurrent and current reach.
 */
package com.zalnovik.rachid.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Drives both managers with the activity's intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.zalnovik.rachid.androapp2020.PlaylistManager.extra.";
    private static final String FILE = "Audio599626_playlist.json";
    /**
     * One day in milliseconds, passed as the maximum age; a file stamped two days back is
     * therefore stale.
     */
    private static final long DAY = 86400000L;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call builds new, already created instances, so the cancel test can hold a separate
     * manager for the expansion.
     */
    private static IntentService[] managers() {
        return new IntentService[] {Robolectric.buildService(Audio599626_PlaylistManager.class).create().get(),
            Robolectric.buildService(Audio599628_PlaylistManager.class).create().get()};
    }

    private static String prefix(IntentService manager) {
        // For example, Audio599626_PlaylistManager gives the prefix ending in
        // ".Audio599626.PlaylistManager".
        return "com.zalnovik.rachid.androapp2020." + manager.getClass().getSimpleName().replace('_', '.');
    }

    private static Intent intent(IntentService manager, String action) {
        // Every intent names the same file and a one-day maximum age.
        return new Intent(prefix(manager) + ".action." + action).putExtra(EXTRA + "FILENAME", FILE)
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
    }

    private static Intent expand(IntentService manager) {
        // Saving after expansion means a successful run reports PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED.
        return intent(manager, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio599626_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio599626_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio599626_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio599626_track_types);
    }

    private static void setCurrent(Playlist playlist) {
        Audio599626_PlaylistManager.setCurrentPlaylist(playlist);
        Audio599628_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private static Playlist current(IntentService manager) {
        return manager instanceof Audio599626_PlaylistManager ? Audio599626_PlaylistManager.getCurrentPlaylist()
            : Audio599628_PlaylistManager.getCurrentPlaylist();
    }

    /** Returns the broadcasts sent, as "ACTION:STATUS", and then the stored status. */
    private String run(IntentService manager, Intent... intents) {
        final List<String> sent = new ArrayList<>();
        final String broadcast = prefix(manager) + ".broadcast.";
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the broadcast prefix so only the action name remains; a missing STATUS
                // extra prints as "null".
                sent.add(intent.getAction().substring(broadcast.length()) + ":"
                    + intent.getStringExtra(EXTRA + "STATUS"));
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(broadcast + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        for (Intent intent : intents) {
            // A cancel goes through onStartCommand, as in the service's own start path, and does
            // not wait its turn behind queued work; all other actions run one after another on the
            // test thread.
            if (intent.getAction().endsWith("CANCEL")) {
                manager.onStartCommand(intent, 0, 1);
            } else if (manager instanceof Audio599626_PlaylistManager) {
                ((Audio599626_PlaylistManager) manager).onHandleIntent(intent);
            } else {
                ((Audio599628_PlaylistManager) manager).onHandleIntent(intent);
            }
        }
        // The broadcasts are posted to the main looper, so they must be delivered before the
        // receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Yields null when the manager never stored a status.
        sent.add(context.getSharedPreferences(prefix(manager), 0).getString("STATUS", null));
        return sent.toString();
    }

    private void write(String json) throws Exception {
        // Mode 0 overwrites any earlier file with the same name.
        try (OutputStream out = context.openFileOutput(FILE, 0)) {
            out.write(json.getBytes());
        }
    }

    @Test
    public void loadIsFreshStaleByAgeOrNotFound() throws Exception {
        for (IntentService manager : managers()) {
            context.deleteFile(FILE);
            // A missing file is reported as NOT_FOUND; a file stamped two days back is STALE; a
            // file just saved is FRESH, and its loaded broadcast carries no status.
            assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, NOT_FOUND]", run(manager, intent(manager, "LOAD")));
            write("{\"timestamp\":" + (System.currentTimeMillis() - 2 * DAY) + ",\"playlist\":{\"items\":[]}}");
            assertEquals("[PLAYLIST_NOT_LOADED:STALE, STALE]", run(manager, intent(manager, "LOAD")));
            new Playlist.PlaylistFile(new Playlist.PlaylistBuilder("saved", "Saved").build()).save(context, FILE);
            assertEquals("[PLAYLIST_LOADED:null, FRESH]", run(manager, intent(manager, "LOAD")));
            assertEquals("saved", current(manager).id);
        }
    }

    @Test
    public void expandFromResourcesThenSave() throws Exception {
        assertTrue(Playlist.isExpandable(context, R.array.Audio599626_track_types, R.array.Audio599626_track_files));
        // The server supplies the remote entries and more.m3u, which expansion pulls in as a fifth
        // track.
        TestServer.start();
        // One player serves both managers; it is destroyed and the server stopped even when an
        // assertion fails.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        try {
            for (IntentService manager : managers()) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("key", "Title");
                builder.author = "Author";
                builder.lastPlayedTrackIndex = 2;
                // The source playlist carries an author and last-played index 2, so the test can
                // see which metadata each manager copies.
                setCurrent(builder.build());
                player.get().setPlaylist(current(manager));
                assertEquals("[PLAYLIST_EXPANDED:null, PLAYLIST_SAVED:null, SAVED]", run(manager, expand(manager)));
                // the player is handed the expanded list
                assertEquals(5, player.get().getPlaylist().size());
                assertEquals("[PLAYLIST_LOADED:null, FRESH]", run(manager, intent(manager, "LOAD")));
                Playlist loaded = current(manager);
                // Each manager copies its own set of the source playlist's metadata.
                boolean first = manager instanceof Audio599626_PlaylistManager;
                assertEquals(first ? "Author" : null, loaded.author);
                assertEquals(first ? 0 : 2, loaded.lastPlayedTrackIndex);
                assertEquals(5, loaded.size());
                assertEquals("Extra Track", loaded.getItem(4).title);
            }
        } finally {
            player.destroy();
            TestServer.stop();
        }
    }

    @Test
    public void badInputEndsInErrors() throws Exception {
        for (IntentService manager : managers()) {
            // An empty file name fails before any parsing and is sent as ERROR, while malformed
            // JSON is sent as PLAYLIST_NOT_LOADED; both store ERROR_LOADING.
            assertEquals("[ERROR:ERROR_LOADING, ERROR_LOADING]",
                run(manager, intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", "")));
            write("{not json");
            assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING, ERROR_LOADING]", run(manager, intent(manager, "LOAD")));
            // With no current playlist the expansion fails, and a null file name makes the save
            // fail.
            setCurrent(null);
            assertEquals("[ERROR:ERROR_EXPANDING, ERROR_EXPANDING]", run(manager, expand(manager)));
            assertEquals("[ERROR:ERROR_SAVING, ERROR_SAVING]",
                run(manager, intent(manager, "SAVE").putExtra(EXTRA + "FILENAME", (String) null)));
        }
    }

    @Test
    public void cancelStopsLoadAndRunningExpansion() throws Exception {
        // The expansion runs on these instances, while the cancel-before-load case uses newly
        // built ones.
        IntentService[] expanding = managers();
        for (int i = 0; i < 2; i++) {
            final IntentService manager = managers()[i];
            final Intent cancel = intent(manager, "CANCEL");
            // The cancel comes first in the same run, so the load that follows ends as
            // CANCELLED_LOADING.
            assertEquals("[ERROR:CANCELLED_LOADING, CANCELLED_LOADING]", run(manager, cancel, intent(manager, "LOAD")));

            // The M3U is answered once the cancel has reached the expanding manager.
            final IntentService expander = expanding[i];
            setCurrent(new Playlist.PlaylistBuilder("key", "Title").build());
            // The test server is not running here, so the expansion's download connects to this
            // socket; closing it after each round frees the port for the next manager.
            try (final ServerSocket server = new ServerSocket(8765)) {
                // Exceptions on the thread are swallowed, so the outcome is judged only by the
                // broadcasts that run collects.
                new Thread(() -> {
                    try (Socket socket = server.accept()) {
                        expander.onStartCommand(cancel, 0, 1);
                        socket.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
                    } catch (Exception ignored) {
                    }
                }).start();
                assertEquals("[ERROR:CANCELLED_EXPANDING, CANCELLED_EXPANDING]", run(expander, expand(expander)));
            }
        }
    }
}
