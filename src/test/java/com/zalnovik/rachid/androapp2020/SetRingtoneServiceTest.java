/*
 * Robolectric tests of SetRingtoneService, which copies an audio item into the public directory
 * for the ringtone type, adds a media store row with its path and makes that row the default for
 * the type. setRingtone runs the intent service synchronously, idles the main looper so the
 * outcome broadcast arrives, and returns the DATA path from the newest media store row. Success or
 * failure is read from the last broadcast action the receiver saw.
 */
package com.zalnovik.rachid.androapp2020;

import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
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

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String REMOTE = "http://localhost:8765/remote.mp3";
    private static final String TRACK1 = "src/main/assets/audio/track1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the latest broadcast is kept, so each check reads the outcome of the call just made.
     */
    private String lastAction;
    private HostSystem.MediaStoreProvider mediaStore;

    @Before
    public void setUp() {
        mediaStore = HostSystem.mediaStore();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lastAction = intent.getAction();
            }
        }, filter);
    }

    // Returns the path of the copy in the media store row.
    private String setRingtone(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // A relative uri such as "track1.mp3" is looked up in the "audio" folder, as the byte
        // comparison with the asset shows.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Song", "", uri, TrackType.AUDIO));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // handleIntent runs the work on the test thread, so it is finished when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        // The newest row is the last one added; on a failed call this is still an earlier row.
        return mediaStore.rows.get(mediaStore.rows.size() - 1).getAsString(DATA);
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    @Test
    public void assetBecomesTheDefaultOfEachType() throws IOException {
        String[] dirs = {DIRECTORY_RINGTONES, DIRECTORY_NOTIFICATIONS, DIRECTORY_ALARMS};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        // All three iterations share one media store, so row i is the i-th copy and its id is i +
        // 1.
        for (int i = 0; i < types.length; i++) {
            String copy = setRingtone("track1.mp3", types[i]);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, lastAction);
            assertTrue(copy.contains("/" + dirs[i] + "/"));
            assertArrayEquals(read(TRACK1), read(copy));
            assertEquals(i + 1, ContentUris.parseId(getActualDefaultRingtoneUri(app, types[i])));
            // Picks the flag column that matches the type of this iteration.
            assertTrue(mediaStore.rows.get(i).getAsBoolean(new String[] {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM}[i]));
        }
    }

    @Test
    public void remoteFileComesFromTheServerOrTheCache() throws IOException {
        TestServer.start();
        // With the server up, the remote file is downloaded and matches track2, which the server
        // serves for that path.
        String copy = setRingtone(REMOTE, TYPE_RINGTONE);
        assertArrayEquals(read("src/main/assets/audio/track2.mp3"), read(copy));

        TestServer.stop();
        // Once the server is stopped and nothing is cached, the request fails and the service
        // broadcasts an error.
        setRingtone(REMOTE, TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, lastAction);

        // A downloaded copy needs no server.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setItemFlag(REMOTE, true);
        map.setPath(REMOTE, TRACK1);
        // The map points the remote URL at track1, so the copy is made from that file; it is
        // cleared afterwards so later tests find no copy.
        AudioCacheService.registerMap("audio_cache.dat", map);
        assertArrayEquals(read(TRACK1), read(setRingtone(REMOTE, TYPE_ALARM)));
        AudioCacheService.registerMap("audio_cache.dat", null);
    }
}
