/*
 * Robolectric tests that drive AudioService through onStartCommand intents and check it through
 * its local broadcasts and getters. setUp makes every media source report a 1000 ms track. It also
 * registers a receiver that keeps the newest intent for each action, builds the playlist from the
 * Audio599626 resource arrays and hands it to a newly set-up service. Each test then sends an
 * action with a track index and idles the main looper, so the broadcasts that are queued reach the
 * receiver before the assertions read them. The tests rely on the array order: index 1 is "Second
 * Track" and index 2 is "Remote Track".
 */
package com.zalnovik.rachid.androapp2020;

import static com.zalnovik.rachid.androapp2020.AudioService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String REMOTE = "http://localhost:8765/remote.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds only the latest intent per action: a later broadcast of the same action replaces the
     * earlier one.
     */
    private final Map<String, Intent> last = new HashMap<>();
    /**
     * Action of the very last broadcast of any kind, used where the order of broadcasts matters.
     */
    private String lastAction;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // ShadowMediaPlayer.MediaInfo takes a duration and a preparation delay, so every source
        // lasts 1000 ms and prepares at once; the completion tests idle exactly 1000 ms to reach
        // the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_STATE_CHANGED, BROADCAST_POSITION_CHANGED,
                BROADCAST_NOW_PLAYING_TEXT_CHANGED, BROADCAST_TRACK_CHANGED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds all of the intent's categories, so broadcasts
        // sent with the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                last.put(lastAction = intent.getAction(), intent);
            }
        }, filter);
        playlist = new Playlist.PlaylistBuilder("Audio599626", "Audio")
            .loadResources(app, R.array.Audio599626_track_files, R.array.Audio599626_track_titles,
                           R.array.Audio599626_track_descriptions, R.array.Audio599626_track_types)
            .build();
        // setupService runs onCreate first, so the playlist is set on a service that has already
        // been created.
        service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        // Runs the work that is due now on the main looper, which includes the broadcasts posted
        // by the command.
        idle(0);
    }

    private static void idle(int millis) {
        // Advances the looper's clock by millis and runs whatever falls due, so the fake player's
        // position moves with it.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private String extra(String action, String name) {
        // Throws NullPointerException when the action was never broadcast, which fails the test
        // instead of returning null.
        return last.get(action).getStringExtra(name);
    }

    private String lastState() {
        return extra(BROADCAST_STATE_CHANGED, EXTRA_STATE);
    }

    @Test
    public void playsAnAssetAndFollowsTheControls() {
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertEquals(PlayerState.Playing, playlist.playerState);
        assertEquals("Second Track", extra(BROADCAST_NOW_PLAYING_TEXT_CHANGED, EXTRA_NOW_PLAYING_TEXT));

        // Lets 300 ms of playback elapse before pausing, so the later seek is a real move rather
        // than a start from zero.
        idle(300);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        service.seekTo(600);
        // The position broadcast is only delivered once the looper runs.
        idle(0);
        assertEquals(600, last.get(BROADCAST_POSITION_CHANGED).getIntExtra(EXTRA_SEEK_POSITION, -1));
        // Play on the paused track resumes where it is.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // A 50 ms tolerance absorbs any clock movement between the resume and the check.
        assertEquals(600, service.getCurrentPosition(), 50);

        // Next from index 1 goes to index 2, and previous returns to index 1.
        send(service.getNextAction(), -1);
        assertEquals("Remote Track", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals("Second Track", service.getNowPlayingText());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void remoteFileStreamsOrPlaysItsCopyAndBadSourceFails() {
        // Index 2 is the remote entry; with no cached copy it is streamed.
        send(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());

        // Makes the remote URL fail as a data source, so the second play can only succeed from the
        // cached file that the map points at.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("not found"));
        AudioCacheMap map = new AudioCacheMap(null);
        map.setItemFlag(REMOTE, true);
        map.setPath(REMOTE, "src/main/assets/audio/track1.mp3");
        AudioCacheService.registerMap("audio_cache.dat", map);
        send(service.getPlayAction(), 2);
        // The map is cleared straight after the play, so the third play finds no copy and hits the
        // failing URL.
        AudioCacheService.registerMap("audio_cache.dat", null);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        // The third play has neither a cache nor a working source, so the service stops and sends
        // an error broadcast.
        send(service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        // Last, so the title line keeps it.
        assertEquals(BROADCAST_ERROR, lastAction);
        assertEquals("Unable to play Remote Track", extra(BROADCAST_ERROR, EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void completionRepeatsOrStopsByRepeatMode() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 0);
        // Clearing the map keeps only the broadcasts sent by the repeat at completion.
        last.clear();
        // After a full 1000 ms the track completes; ONE_TRACK keeps index 0 but still broadcasts a
        // track change.
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(last.containsKey(BROADCAST_TRACK_CHANGED));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the completion of track 4 leaves the service in the Stopped state.
        send(service.getPlayAction(), 4);
        idle(1000);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsLoad() {
        // A new service without a playlist, so the play has to ask for the playlist to be loaded
        // first.
        service = Robolectric.setupService(AudioService.class);
        Intent load = Audio599626_PlaylistManager.createLoadIntent(app, "Audio599626_playlist.json");
        Intent play = new Intent(service.getPlayAction());
        play.putExtra(EXTRA_TRACK_INDEX, 2);
        play.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        // Request code 1 and flags 0; the service sends this PendingIntent to start the manager's
        // load.
        play.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        // The play is not carried out yet: the only visible effect is that the load intent was
        // started.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // Handing over the loaded playlist lets the pending play of index 2 go ahead.
        AudioService.onPlaylistLoaded(playlist);
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals("Remote Track", service.getCurrentItem().title);
    }
}
