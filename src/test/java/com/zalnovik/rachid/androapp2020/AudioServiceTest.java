package com.zalnovik.rachid.androapp2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String REMOTE = "http://localhost:8765/remote.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        playlist = new Playlist.PlaylistBuilder("Audio599626", "Audio")
            .loadResources(app, R.array.Audio599626_track_files, R.array.Audio599626_track_titles,
                           R.array.Audio599626_track_descriptions, R.array.Audio599626_track_types)
            .build();
        service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private String lastState() {
        return last(AudioService.BROADCAST_STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE);
    }

    @Test
    public void playsAnAssetAndFollowsTheControls() {
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Playing", lastState());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(1000, service.getDuration());
        assertEquals("Second Track", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                     .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));

        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        service.seekTo(600);
        ShadowLooper.idleMainLooper();
        assertEquals(600, last(AudioService.BROADCAST_POSITION_CHANGED)
                     .getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        // Play on the paused track resumes where it is.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(600, service.getCurrentPosition());

        send(service.getNextAction(), -1);
        assertEquals("Remote Track", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Second Track", service.getCurrentItem().title);

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertFalse(service.hasTrack());
        assertEquals("", service.getNowPlayingText());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void remoteFileIsStreamedUnlessTheCacheHoldsACopy() throws IOException {
        send(service.getPlayAction(), 2);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());

        File copy = new File(app.getCacheDir(), "remote.mp3");
        Files.write(copy.toPath(), new byte[] {1, 2, 3});
        AudioCacheMap map = new AudioCacheMap(null);
        map.setItemFlag(REMOTE, true);
        map.setPath(REMOTE, copy.getPath());
        AudioCacheService.registerMap("audio_cache.dat", map);
        // The remote file would fail now: only the copy plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("offline"));
        send(service.getPlayAction(), 2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void completionAdvancesByRepeatAndShuffleMode() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 0);
        broadcasts.clear();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(0, playlist.getCurrentIndex());
        assertNotNull(last(AudioService.BROADCAST_TRACK_CHANGED));
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 4);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Shuffled without repeat, every track plays once, then the service stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 10 && service.isPlaying(); i++) {
            played.add(service.getCurrentItem().uri);
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        }
        assertEquals(5, played.size());
        assertEquals("Stopped", lastState());
    }

    @Test
    public void badSourceEndsInAnError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("not found"));
        send(service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Remote Track", last(AudioService.BROADCAST_ERROR)
                     .getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

        // An error while playing ends the same way.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        failing.scheduleErrorAtOffset(200, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        send(service.getPlayAction(), 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());
        assertEquals("Unable to play First Track", last(AudioService.BROADCAST_ERROR)
                     .getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsLoad() throws IOException {
        new Playlist.PlaylistFile(playlist).save(app, "Audio599626_playlist.json");
        service = Robolectric.setupService(AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                      Audio599626_PlaylistManager.createLoadIntent(app, "Audio599626_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());

        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audio599626_PlaylistManager.class, load).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Remote Track", service.getCurrentItem().title);
    }
}
