/*
 * Exercises AudioCacheService against the local TestServer. Each test calls the service, then
 * runJobs feeds the started intents to FileDownloader and to the cache loader, saver and updater
 * services. The test then checks item states, file contents and the cache file saved on disk.
 * setUp makes AsyncTasks run inline, and tearDown clears the maps registered under the three file
 * names, since registerMap is static and would otherwise carry them into the next test.
 */
package com.zalnovik.rachid.androapp2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioCacheService through its public methods and runs the jobs it starts as the system
 * would: every start command at once (a CANCEL reaches the downloader then), the work in order.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "audio_cache.dat";
    private static final String OLD_CACHE = "Audio599626_cache.dat";
    private static final String OTHER_CACHE = "other_cache.dat";
    private static final String REMOTE = "http://localhost:8765/remote.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private FileDownloader downloader;

    @Before
    public void setUp() throws Exception {
        NetworkState.init(app);
        // Each AsyncTask's background work runs on the calling thread, so only the main looper has
        // to be idled for its result to arrive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestServer.start();
        startService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        TestServer.stop();
        for (String name : new String[] {CACHE, OLD_CACHE, OTHER_CACHE}) {
            AudioCacheService.registerMap(name, null);
        }
    }

    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // One FileDownloader instance serves the whole test, so a CANCEL given to its
        // onStartCommand is seen by the onHandleIntent calls that follow on the same object.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    /**
     * Every started-service intent is drained first, with CANCEL handed straight to the downloader
     * and the rest kept. The kept jobs then run in order on services picked by class name, and the
     * main looper is idled after each so that results broadcast or posted back reach
     * AudioCacheService. Jobs for any other class are dropped. A job may start new services, so
     * the method repeats until a pass finds none.
     */
    private void runJobs() {
        Intent intent;
        List<Intent> jobs = new ArrayList<>();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
                downloader.onStartCommand(intent, 0, 1);
            } else {
                jobs.add(intent);
            }
        }
        for (Intent job : jobs) {
            String name = job.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                downloader.onHandleIntent(job);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(job);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(job);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(job);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!jobs.isEmpty()) {
            runJobs();
        }
    }

    /**
     * Reads the map as saved on disk, not the service's in-memory copy, so a pass shows the save
     * really happened.
     */
    private static AudioCacheMap savedMap(String filename) throws Exception {
        return AudioCacheMap.load(RuntimeEnvironment.getApplication().getFileStreamPath(filename));
    }

    @Test
    public void downloadFetchesFileShowsProgressSavesCacheAndRestartLoadsIt() throws Exception {
        final List<Notification> shown = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // registered after the service's receiver, so it sees the notification of each PROGRESS
        IntentFilter progress = new IntentFilter("com.zalnovik.rachid.androapp2020.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);
        service.changeFile(CACHE);
        assertTrue(service.download(REMOTE, false, false, null));
        runJobs();

        // The server's /remote.mp3 must be this asset, byte for byte, for the comparison below to
        // hold.
        byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/audio/track2.mp3"));
        String path = service.getPath(REMOTE);
        // The cached copy is named after the URL's last path segment inside the map's directory.
        assertEquals(new File(service.cacheMap.getDirectory(), "remote.mp3").getAbsolutePath(), path);
        assertArrayEquals(audio, Files.readAllBytes(Paths.get(path)));
        // The first PROGRESS notification already carries the full length as its maximum and the
        // file name as its text.
        assertEquals(audio.length, shadowOf(shown.get(0)).getMax());
        assertEquals("remote.mp3", shadowOf(shown.get(0)).getContentText());
        assertTrue(service.isInCache(REMOTE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(REMOTE).state);
        assertTrue(savedMap(CACHE).isInCache(REMOTE));
        // the download is over: the service left the foreground
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // a cached file is not fetched again, and asking for it leaves no download notification
        assertTrue(service.download(REMOTE, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        // Asking again for a file already cached sets its item back to READY instead of
        // DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getItem(REMOTE).state);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // runJobs completes whatever destroy() started, such as the save; clearing the registered
        // map then means the new service must get the item back from the saved file.
        controller.destroy();
        runJobs();
        AudioCacheService.registerMap(CACHE, null);
        startService();
        service.changeFile(CACHE);
        runJobs();
        assertTrue(service.isInCache(REMOTE));
        assertEquals(path, service.getPath(REMOTE));
    }

    @Test
    public void htmlAnswerEndsInError() {
        // Replaces the server's answer for that path with an HTML page, which the download has to
        // reject.
        TestServer.put("/remote.mp3", "text/html; charset=utf-8", "<html></html>");
        service.changeFile(CACHE);
        service.download(REMOTE, false, false, null);
        runJobs();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(REMOTE).state);
        assertFalse(service.isInCache(REMOTE));
        // getPath still yields the would-be location, which must be left without a file.
        assertFalse(new File(service.getPath(REMOTE)).exists());
    }

    @Test
    public void cancelStopsQueuedDownload() {
        service.changeFile(CACHE);
        service.download(REMOTE, false, false, null);
        // The cancel comes before any job runs; runJobs hands the CANCEL to the downloader ahead
        // of the queued download, which then ends CANCELLED.
        service.cancelDownload(REMOTE);
        runJobs();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(REMOTE).state);
        assertFalse(new File(service.getPath(REMOTE)).exists());
    }

    @Test
    public void deleteRemovesFileAndResetsItem() {
        service.changeFile(CACHE);
        service.download(REMOTE, false, false, null);
        runJobs();
        String path = service.getPath(REMOTE);
        assertTrue(service.deleteDownload(REMOTE));
        // Lets anything deleteDownload left for the main looper run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(REMOTE));
        assertEquals(CacheItem.CacheState.READY, service.getItem(REMOTE).state);
    }

    @Test
    public void changeFileAndRequestLoadMergeTheOldCache() throws Exception {
        // Two cache files on disk: the current one holds a STOPPED item, and the old one holds a
        // cached item whose path lies outside the cache directory.
        AudioCacheMap current = new AudioCacheMap(null);
        current.setItemStatus("http://localhost:8765/a.mp3", CacheItem.CacheState.STOPPED);
        current.save(app.getFileStreamPath(CACHE));
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(REMOTE, "/sdcard/remote.mp3");
        old.setItemFlag(REMOTE, true);
        old.save(app.getFileStreamPath(OLD_CACHE));

        service.changeFile(CACHE);
        // requestLoad of the old file merges its entries into the current map, keeps the stored
        // path as is, and deletes that file.
        service.requestLoad(OLD_CACHE);
        runJobs();
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem("http://localhost:8765/a.mp3").state);
        assertTrue(service.isInCache(REMOTE));
        assertEquals("/sdcard/remote.mp3", service.getPath(REMOTE));
        assertFalse(app.getFileStreamPath(OLD_CACHE).exists());
        // the merged file is not asked for again
        service.requestLoad(OLD_CACHE);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheUpdatesThatFile() throws Exception {
        service.changeFile(CACHE);
        service.download(REMOTE, false, false, null);
        // The switch happens before the download job runs, yet the finished item is written to
        // CACHE with the path CACHE's map would create, and it is not added to the OTHER_CACHE
        // map.
        service.changeFile(OTHER_CACHE);
        runJobs();
        assertFalse(service.hasItem(REMOTE));
        assertTrue(savedMap(CACHE).isInCache(REMOTE));
        assertEquals(service.cacheMap.createPath(REMOTE), savedMap(CACHE).getPath(REMOTE));
    }
}
