package com.zalnovik.rachid.androapp2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String REMOTE = "http://localhost:8765/remote.mp3";

    /**
     * Test stand-in for the system's media store as it serves an app that targets API 28 (which
     * may set _data; Robolectric's own fake refuses that): it keeps the inserted rows.
     */
    public static class LegacyMediaStore extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        final List<Uri> uris = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            uris.add(ContentUris.withAppendedId(uri, rows.size()));
            return uris.get(rows.size() - 1);
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Playlist playlist;
    private LegacyMediaStore mediaStore;

    @Before
    public void setUp() throws IOException {
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        playlist = new Playlist.PlaylistBuilder("Audio599626", "Audio")
            .loadResources(app, R.array.Audio599626_track_files, R.array.Audio599626_track_titles,
                           R.array.Audio599626_track_descriptions, R.array.Audio599626_track_types)
            .build();
        TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop();
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    private void setRingtone(int index, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(index));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.audioFolder);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    @Test
    public void assetBecomesTheDefaultOfEachType() throws IOException {
        byte[] asset = read(app.getAssets().open("audio/track1.mp3"));
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            setRingtone(0, types[i]);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(i));
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track1.mp3");
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            assertEquals(mediaStore.uris.get(i), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            ContentValues row = mediaStore.rows.get(i);
            assertEquals(copy.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("First Track", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(types[i] == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(types[i] == RingtoneManager.TYPE_NOTIFICATION, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertEquals(types[i] == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        }
    }

    @Test
    public void remoteFileIsDownloadedOrTakenFromTheCache() throws IOException {
        byte[] remote = read(app.getAssets().open("audio/track2.mp3"));
        setRingtone(2, RingtoneManager.TYPE_RINGTONE);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "remote.mp3");
        assertArrayEquals(remote, Files.readAllBytes(copy.toPath()));

        // A downloaded copy is used without the server.
        TestServer.stop();
        byte[] cached = {7, 8};
        File download = new File(app.getCacheDir(), "remote.mp3");
        Files.write(download.toPath(), cached);
        AudioCacheMap map = new AudioCacheMap(null);
        map.setItemFlag(REMOTE, true);
        map.setPath(REMOTE, download.getPath());
        AudioCacheService.registerMap("audio_cache.dat", map);
        setRingtone(2, RingtoneManager.TYPE_ALARM);
        copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "remote.mp3");
        assertArrayEquals(cached, Files.readAllBytes(copy.toPath()));
        assertEquals(2, broadcasts.size());
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(1));
    }

    @Test
    public void missingRemoteFileEndsInAnError() {
        TestServer.remove("/remote.mp3");
        setRingtone(2, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0));
    }
}
