/*
 * Launches Audio599626 against the local TestServer and HostSystem and drives it as a user would,
 * through row clicks, buttons, the options menu and the row context menu, calling
 * HostSystem.settle after each step. The checks then read back the AudioService, the cache maps
 * and files, shared preferences, toasts and started intents. The default playlist has five rows:
 * First Track (track1.mp3), a row for track2.mp3, Remote Track at the server's /remote.mp3, a live
 * stream, and Extra Track, which the playlist entry expands to.
 */
package com.zalnovik.rachid.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The audio screen as the launcher starts it, with the system's part done by HostSystem. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private ActivityController<Audio599626> controller;
    private Audio599626 activity;
    private AudioService service;

    @Before
    public void launch() throws Exception {
        TestServer.start();
        HostSystem.install();
        service = HostSystem.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio599626.class).setup();
        activity = controller.get();
        HostSystem.settle();
    }

    @After
    public void shutDown() {
        // an open screen would go on hearing the next test's broadcasts
        controller.close();
        TestServer.stop();
        // each test is a process of its own
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    /**
     * Lays out the decor view at a fixed 1080x2400 so the RecyclerView binds its rows; running a
     * fresh pass on each call picks up adapter changes and any layout params the test set.
     */
    private RecyclerView list() {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
        return activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Each action is followed by settle, so the service calls and broadcasts it sets off finish
     * before the next check.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        HostSystem.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        HostSystem.settle();
    }

    private Playlist playlist() {
        return Audio599626_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * Lets the activity fill a context menu for one row and returns the first entry of the given
     * group, or null when that row is not offered the action. The tests use group ids as action
     * codes: 1 to 3 set a ringtone, notification or alarm sound, 4 shares, 6 shows track info, 11
     * downloads and plays the copy, 12 downloads, 13 cancels a download, 14 plays, 15 resumes, 16
     * pauses, 17 stops, 18 rewinds and 19 deletes the copy.
     */
    private MenuItem contextEntry(int group, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void contextItem(int group, int position) {
        MenuItem item = contextEntry(group, position);
        assertNotNull("no context menu entry of group " + group, item);
        activity.onContextItemSelected(item);
        HostSystem.settle();
    }

    /**
     * Consumes the next started activity, so each call sees the share started since the previous
     * one.
     */
    private String sharedText() {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startShowsTheExpandedTrackListControlsAndAd() {
        assertEquals("Audio", activity.getTitle().toString());
        RecyclerView list = list();
        assertEquals(5, list.getChildCount());
        assertEquals("First Track", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // the playlist entry stands for the tracks of the server's M3U file
        assertEquals("Extra Track", ((TextView) list.getChildAt(4).findViewById(R.id.row_title)).getText().toString());
        // Launch saves the playlist, as both the stored status and the JSON file show.
        assertEquals(PlaylistStatus.SAVED, Audio599626_PlaylistManager.readStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio599626_playlist.json").exists());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals("Ad", ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
    }

    @Test
    public void controlsPlayPauseSeekSkipAndStopThroughTheService() {
        list().getChildAt(0).performClick();
        HostSystem.settle();
        assertTrue(service.isPlaying());
        // Row 0 starts track1.mp3 through the service, and the controls switch to pause.
        assertEquals("track1.mp3", service.getCurrentItem().uri);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));
        // The test track is one minute long; later tests idle the looper for 60 seconds to let it
        // end.
        assertEquals("1:00", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // the elapsed time blinks while paused
        boolean before = shown(R.id.time_current);
        // Half a second is one blink step, so the visibility must have flipped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(!before, shown(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.time_current));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // A user-made change (fromUser true) to 30000 ms seeks the player; the position may drift
        // by 100 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        HostSystem.settle();
        assertEquals(30000, service.getCurrentPosition(), 100);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.next);
        assertEquals("track2.mp3", service.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("track1.mp3", service.getCurrentItem().uri);

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        // After stop the title line is emptied rather than set back to "No track".
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void aBadSourceShowsTheErrorInTheTitleLine() {
        // Makes ShadowMediaPlayer throw when it is given the remote URL as its source, so starting
        // row 2 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TestServer.BASE + "/remote.mp3"), new java.io.IOException("unreachable"));
        list().getChildAt(2).performClick();
        HostSystem.settle();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Remote Track", text(R.id.track_title));
    }

    @Test
    public void skipsMoveTheLocalIndexWhenTheServicePlaysAnotherList() {
        // The service is given another playlist with no entries added; next and prev then move
        // only the screen's own index and leave the service's list in place.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").build();
        service.setPlaylist(other);
        playlist().setCurrentIndex(0);
        click(R.id.next);
        assertEquals(1, playlist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, playlist().getCurrentIndex());
        assertEquals(other, service.getPlaylist());
    }

    @Test
    public void skipWithoutPlaylistShowsTheError() {
        // A second screen clicked before HostSystem.settle has no playlist loaded yet, so the skip
        // only shows a toast.
        ActivityController<Audio599626> early = Robolectric.buildActivity(Audio599626.class).setup();
        early.get().findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        early.close();
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenusAreStoredAndReachThePlayer() {
        // Each click steps repeat from off to one track, to all tracks and back to off, and the
        // mode is stored as a string under REPEAT_MODE.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", activity.getSharedPreferences("com.zalnovik.rachid.androapp2020.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // Menu choices set the same modes as the buttons, and onPrepareOptionsMenu checks the
        // matching entries.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        android.view.Menu options = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        // the choice outlives the screen
        ActivityController<Audio599626> next = Robolectric.buildActivity(Audio599626.class).setup();
        HostSystem.settle();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
        next.close();
    }

    @Test
    public void optionsMenuSharesRefreshesAndFindsTheCurrentTrack() {
        menu(R.id.share);
        // With nothing playing the share text names only the app; with a track playing it adds the
        // now-playing text and the URL.
        assertEquals("Listening to AndroApp 2020", sharedText());
        list().getChildAt(2).performClick();
        HostSystem.settle();
        menu(R.id.share);
        assertEquals("Listening to " + service.getNowPlayingText() + " " + TestServer.BASE + "/remote.mp3", sharedText());

        Playlist before = playlist();
        // The refresh entry shows an action view while the reload runs and loses it once the
        // reload has settled, which leaves a new playlist object that is saved again.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        HostSystem.settle();
        assertEquals(null, refresh.getActionView());
        assertTrue(playlist() != before);
        assertEquals(PlaylistStatus.SAVED, Audio599626_PlaylistManager.readStatus(activity));
        assertEquals(5, list().getAdapter().getItemCount());

        // the playing row is still the current one
        menu(R.id.goto_current_track);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aRefreshKeepsThePlayingRowAndWhatPlaysNext() {
        list().getChildAt(1).performClick();
        HostSystem.settle();
        menu(R.id.refresh);
        // Row 1 keeps its Playing state after the refresh, and when its track ends row 2's remote
        // file plays next, so the order survives the reload.
        assertEquals("Playing", ((TextView) list().getChildAt(1).findViewById(R.id.row_state)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        HostSystem.settle();
        assertEquals(TestServer.BASE + "/remote.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void goToCurrentTrackBringsThePlayingRowIntoView() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        list().getChildAt(2).performClick();
        HostSystem.settle();
        // a list one row high, scrolled back to the top
        RecyclerView list = list();
        list.setLayoutParams(new android.widget.LinearLayout.LayoutParams(1080, list.getChildAt(0).getHeight()));
        list.scrollToPosition(0);
        assertEquals(0, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
        menu(R.id.goto_current_track);
        assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void anExpansionEndingWithTheScreenAwayLeavesPlaybackGoingOn() throws Exception {
        list().getChildAt(0).performClick();
        HostSystem.settle();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // the manager's worker takes the expansion at once; the screen goes before it hears the end
        Playlist source = playlist();
        // The expansion request is taken from the started services and handed to the manager by
        // hand; its worker thread replaces the playlist, which the loop polls for up to 1000 times
        // 10 ms.
        Intent expand = shadowOf(activity.getApplication()).getNextStartedService();
        HostSystem.service(Audio599626_PlaylistManager.class).onStartCommand(expand, 0, 1);
        for (int i = 0; i < 1000 && playlist() == source; i++) {
            Thread.sleep(10);
        }
        // The screen is paused and stopped before settle delivers the end, yet the list is still
        // saved.
        controller.pause().stop();
        HostSystem.settle();
        assertEquals(PlaylistStatus.SAVED, Audio599626_PlaylistManager.readStatus(activity));
        // the track ends and the next one plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        HostSystem.settle();
        assertTrue(service.isPlaying());
        assertEquals("track2.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void restartReloadsTheSavedPlaylist() {
        // Restarting after stop builds a new playlist object from the saved file, equal in content
        // to the one before.
        controller.pause().stop();
        HostSystem.settle();
        Playlist before = playlist();
        controller.restart();
        HostSystem.settle();
        assertTrue(playlist() != before);
        assertTrue(playlist().isSameAs(before));
        assertEquals(PlaylistStatus.SAVED, Audio599626_PlaylistManager.readStatus(activity));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void stateIsKeptAcrossRecreation() {
        list().getChildAt(1).performClick();
        HostSystem.settle();
        // Group 6 on row 0 opens the track info, which recreation must keep along with the flag
        // and the now-playing title.
        contextItem(6, 0);
        assertNotNull(activity.trackInfoTitle);
        controller.recreate();
        activity = controller.get();
        HostSystem.settle();
        assertEquals("First Track", activity.trackInfoTitle);
        assertTrue(activity.showingTrackInfo);
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void contextMenuPlaysPausesStopsAndRewindsARow() throws Exception {
        contextItem(14, 1);
        assertEquals("track2.mp3", service.getCurrentItem().uri);
        contextItem(16, 1);
        assertTrue(service.isPaused());
        contextItem(18, 1);
        assertEquals(0, service.getCurrentPosition());
        // the count reset reaches the saved cache, which the service writes when it ends
        HostSystem.end(AudioCacheService.class);
        HostSystem.settle();
        assertTrue(cacheFile().contains("track2.mp3"));
        // a paused row offers to resume it
        contextItem(15, 1);
        assertTrue(service.isPlaying());
        contextItem(17, 1);
        assertTrue(service.isStopped());
    }

    private AudioCacheMap cacheFile() throws java.io.IOException {
        return AudioCacheMap.load(activity.getFileStreamPath("audio_cache.dat"));
    }

    // the cache service ends with its last client; in a new process its kept maps are gone too
    private void relaunch(boolean newProcess) {
        controller.pause().stop().destroy();
        HostSystem.end(AudioCacheService.class);
        HostSystem.settle();
        // A new process drops the kept cache map and installs HostSystem again, as a cold start
        // would.
        if (newProcess) {
            AudioCacheService.registerMap("audio_cache.dat", null);
            HostSystem.install();
        }
        controller = Robolectric.buildActivity(Audio599626.class).setup();
        activity = controller.get();
        HostSystem.settle();
    }

    @Test
    public void relaunchesBringTheCacheInLineWithTheFilesAndThePlayer() throws Exception {
        String uri = TestServer.BASE + "/remote.mp3";
        // Group 12 downloads row 2 before it is played, so the playing item is the cached copy.
        contextItem(12, 2);
        list().getChildAt(2).performClick();
        HostSystem.settle();
        // the playing copy's record and row say so after a trip to Home and back
        controller.pause().stop();
        controller.restart();
        // After Home and back the copy reads PLAYING and its row offers pause.
        HostSystem.settle();
        assertEquals(CacheItem.CacheState.PLAYING, HostSystem.service(AudioCacheService.class).getItem(uri).state);
        assertNotNull(contextEntry(16, 2));

        relaunch(true);
        AudioCacheService cacheService = HostSystem.service(AudioCacheService.class);
        // In a fresh process the record of the copy that was playing reads STOPPED.
        assertEquals(CacheItem.CacheState.STOPPED, cacheService.getItem(uri).state);

        // With the file deleted outside the cache, a relaunch in the same process finds it gone,
        // so download is offered again and delete is not; the next new process then saves the map
        // without it.
        assertTrue(new java.io.File(cacheService.getPath(uri)).delete());
        relaunch(false);
        assertFalse(HostSystem.service(AudioCacheService.class).isInCache(uri));
        assertNotNull(contextEntry(12, 2));
        assertNull(contextEntry(19, 2));
        relaunch(true);
        assertFalse(cacheFile().isInCache(uri));
    }

    @Test
    public void contextMenuDownloadsPlaysTheCopyAndDeletesIt() {
        contextItem(12, 2);
        String uri = TestServer.BASE + "/remote.mp3";
        // findMap gives the map the service is using, so later context actions show up in it
        // without reloading.
        AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
        assertTrue(cache.isInCache(uri));
        java.io.File copy = new java.io.File(cache.getPath(uri));
        assertTrue(copy.exists());
        contextItem(19, 2);
        assertFalse(copy.exists());
        assertFalse(cache.isInCache(uri));

        // Group 11 fetches the file again and plays the local copy, so the player is not
        // streaming.
        contextItem(11, 2);
        assertTrue(cache.isInCache(uri));
        assertTrue(service.isPlaying());
        assertEquals(uri, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
    }

    @Test
    public void contextMenuCancelsADownload() {
        String uri = TestServer.BASE + "/remote.mp3";
        contextItem(12, 2);
        assertTrue(AudioCacheService.findMap("audio_cache.dat").isInCache(uri));
        contextItem(19, 2);
        AudioCacheService cacheService = HostSystem.service(AudioCacheService.class);
        // The download is queued but no settle runs it, so group 13 cancels it while it is still
        // pending.
        cacheService.queueDownload(uri);
        contextItem(13, 2);
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getItem(uri).state);
        assertFalse(cacheService.isInCache(uri));
    }

    @Test
    public void contextMenuSetsTheTrackAsEachKindOfSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The three groups go to rows 0 to 2 in turn, in the order of the types array; rows 0 and
        // 1 must end up with different sound URIs.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            contextItem(group, group - 1);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1]);
            assertNotNull(sound);
        }
        assertTrue(!RingtoneManager.getActualDefaultRingtoneUri(activity, types[0])
                .equals(RingtoneManager.getActualDefaultRingtoneUri(activity, types[1])));

        // Row 3 is a live stream, which cannot become the alarm sound.
        contextItem(3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // Without mounted storage the notification sound is refused before any service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(2, 0);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void withoutWriteSettingsTheSettingsRoundTripLeadsToTheSameSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS denied through AppOps, the screen asks first; its positive button
        // sends the user to the system's write-settings page and sets nothing yet.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // Once the permission is allowed, the result coming back from that page completes setting
        // the ringtone.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        HostSystem.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void contextMenuSharesATrack() {
        // The share text for a row is its title followed by its URL.
        contextItem(4, 2);
        assertEquals("Listening to Remote Track " + TestServer.BASE + "/remote.mp3", sharedText());
    }
}
