/*
 * Drives the activity's track-info flow end to end under Robolectric. setUp saves a playlist,
 * builds the activity with both services unbindable, runs the playlist manager by hand and routes
 * every AsyncTask onto a paused executor. Each test calls request to pick the menu item, then load
 * to run the queued loader and flush the main looper. It calls close after every info dialog it
 * shows, so the next request gets a freshly created dialog. TestServer serves the stats page and
 * the remote MP3 that the loaders fetch.
 */
package com.zalnovik.rachid.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The row menu's track info: progress dialog 3, the loader it starts, then info dialog 2. Loaders
 * run on a paused executor, so each test decides when their background work runs.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Row positions in the saved playlist, passed straight to RoboMenuItem as the item id.
     */
    private static final int ASSET = 0;
    private static final int REMOTE = 2;
    private static final int LIVE = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Handed to ShadowPausedAsyncTask in setUp, so every task the activity starts waits here until
     * a test calls runAll.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private ActivityController<Audio599626> controller;
    private Audio599626 activity;

    @Before
    public void setUp() throws Exception {
        // Started before the activity is built so its loaders can reach the served pages, and
        // stopped in tearDown.
        TestServer.start();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // The saved playlist the activity loads through its manager.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio599626", "Audio")
            .loadResources(app, R.array.Audio599626_track_files, R.array.Audio599626_track_titles,
                           R.array.Audio599626_track_descriptions, R.array.Audio599626_track_types)
            .build();
        // Written before setup, so the list exists when the activity asks its manager to load it.
        new Playlist.PlaylistFile(playlist).save(app, "Audio599626_playlist.json");
        // Track info needs neither service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        controller = Robolectric.buildActivity(Audio599626.class).setup();
        activity = controller.get();
        Intent intent;
        // Robolectric only records started services, so this loop drains them and runs each
        // playlist-manager intent synchronously, skipping any other service.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (Audio599626_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(Audio599626_PlaylistManager.class, intent).create().handleIntent();
            }
        }
        // Flushes the main looper so results the manager posted reach the activity before any test
        // begins.
        idle();
    }

    @After
    public void tearDown() {
        // Drops any loader task a test left queued, so none runs after the server has stopped.
        executor.shutdownNow();
        TestServer.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks "track info" in the row's context menu; returns the progress dialog. */
    private Dialog request(int position) {
        // The position becomes the item id, which the activity reads to pick the row.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Runs the loader; returns the dialog then showing. Robolectric's removeDialog drops dialog 3
     * from the activity without dismissing it, so that is what is checked.
     */
    private Dialog load() {
        executor.runAll();
        idle();
        assertNull(shadowOf(activity).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    /** Closes dialog 2. Robolectric prepares a managed dialog only when it creates it, so it goes. */
    private void close(Dialog info) {
        info.dismiss();
        activity.removeDialog(2);
    }

    /** A section's text, null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden sections give null, so assertTags can expect null for tags that are absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void assertTags(Dialog info, String title, String artist, String album, String year) {
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(artist, text(info, R.id.artist_text));
        assertEquals(album, text(info, R.id.album_text));
        assertEquals(year, text(info, R.id.year_text));
    }

    @Test
    public void liveStreamShowsItsStats() {
        request(LIVE);
        Dialog info = load();
        assertTrue(info.isShowing());
        // The title joins the station name and the current song, so only its two ends are checked.
        assertTrue(text(info, R.id.title_text).startsWith("Live Radio"));
        assertTrue(text(info, R.id.title_text).endsWith("Test Song, Live"));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Online"));
        assertTrue(stats, stats.contains("Listeners: 12 (9 unique)"));
        assertTrue(stats, stats.contains("Peak listeners: 40"));
        assertTrue(stats, stats.contains("Max listeners: 100"));
        assertTrue(stats, stats.contains("Bitrate: 128 kbps"));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void unreadableStatsPageShowsEmptyStatsAndIsNotFetchedAgain() {
        TestServer.remove("/7.html");
        request(LIVE);
        Dialog info = load();
        assertEquals("Live Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        // The stream URL recorded as bad is what makes the second request below skip the fetch.
        assertEquals("http://localhost:8765/live", activity.lastBadHtml);

        // The page is back, but the stream is remembered as bad: empty stats at once, no loader.
        TestServer.put("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Song</body></html>");
        close(info);
        request(LIVE);
        // An empty queue proves the second request took the remembered-bad path instead of
        // starting a loader.
        assertFalse(executor.hasQueuedTasks());
        info = load();
        assertTrue(info.isShowing());
        assertEquals("Live Radio", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void pagesThatAreNoStatsReportTheStreamAsBad() {
        // A page with no numbers, the numbers without the HTML body, and six fields instead of the
        // seven in the page that works.
        String[] pages = {
            "<html><body>Not a stats page</body></html>", "12,1,40,100,9,128,Song",
            "<html><body>12,1,40,100,9,Song</body></html>"
        };
        for (String page : pages) {
            TestServer.put("/7.html", "text/html", page);
            final List<Object> results = new ArrayList<>();
            // Built directly rather than through the activity, so both listener callbacks feed one
            // list and the asserts can check their order: the error first, then the empty info.
            new RemoteInfoLoader(AudioItem.empty(), (item, info) -> results.add(info), new StreamInfoLoader.Listener() {
                @Override
                public void onStreamInfo(StreamInfo info) {
                    results.add(info);
                }

                @Override
                public void onError(String message, int code) {
                    results.add(message + " " + code);
                }
            }).execute("http://localhost:8765/live");
            executor.runAll();
            idle();
            assertEquals(page, 2, results.size());
            assertEquals("http://localhost:8765/live -3", results.get(0));
            // assertSame holds only because StreamInfo.empty() returns the same instance on every
            // call.
            assertSame(StreamInfo.empty(), results.get(1));
        }
    }

    @Test
    public void assetAndRemoteFilesShowTheirTags() throws Exception {
        request(ASSET);
        Dialog info = load();
        assertTags(info, "First Track", "Test Artist", "Test Album", "2019");
        close(info);
        request(REMOTE);
        info = load();
        assertTags(info, "Remote Track", "Other Artist", "Other Album", "2020");
        close(info);

        // A file with an ID3v1 tag alone.
        Mp3File mp3 = new Mp3File("src/main/assets/audio/track1.mp3");
        // With the v2 tag gone, the tags can come only from the v1 tag. They match the asset's
        // because both come from the same file.
        mp3.removeId3v2Tag();
        File v1 = File.createTempFile("id3v1", ".mp3");
        // Only the unique path is kept, and save writes the new file there.
        v1.delete();
        mp3.save(v1.getPath());
        TestServer.put("/remote.mp3", "audio/mpeg", Files.readAllBytes(v1.toPath()));
        v1.delete();
        request(REMOTE);
        // The title still comes from the playlist, while the other tags come from the served
        // bytes.
        assertTags(load(), "Remote Track", "Test Artist", "Test Album", "2019");
    }

    @Test
    public void aScreenRecreatedWhileItsListReloadsStillShowsTheInfo() {
        request(ASSET);
        // Recreated while the loader sits queued, so the result has to reach the new instance, not
        // the destroyed one.
        controller.recreate();
        activity = controller.get();
        // The system restores the progress dialog before the manager has reloaded the list.
        activity.onPrepareDialog(3, activity.onCreateDialog(3));
        assertTags(load(), "First Track", "Test Artist", "Test Album", "2019");
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoader() {
        Dialog progress = request(REMOTE);
        // Taken before cancel, since cancelling clears the activity's field, as asserted below.
        TrackInfoTask task = activity.trackInfoTask;
        progress.cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        // The loader's work ends without a result: no info dialog.
        assertSame(progress, load());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void failedReadClosesTheProgressDialog() {
        // A missing file, then one that is no MP3.
        TestServer.remove("/remote.mp3");
        request(REMOTE);
        Dialog info = load();
        // The title comes from the playlist, and every tag section is hidden when the file cannot
        // be read.
        assertTags(info, "Remote Track", null, null, null);
        close(info);
        TestServer.put("/remote.mp3", "audio/mpeg", "no mp3");
        request(REMOTE);
        assertTags(load(), "Remote Track", null, null, null);
    }
}
