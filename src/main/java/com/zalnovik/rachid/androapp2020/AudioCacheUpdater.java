/*
 * Background job that records a finished download. For the SET_DOWNLOADED action it finds the
 * cache map for AUDIO_CACHE_FILENAME, sets KEY's path, cached flag and DOWNLOADED state, and
 * writes the map to the private file of that name. It answers with a local SAVED or ERROR
 * broadcast that copies every extra of the request. It runs in the foreground with the
 * notification AudioCacheSaver builds.
 */
package com.zalnovik.rachid.androapp2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
    SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME,
    which is not the current cache of the service, and saves that file. It is started as a
    foreground service. The broadcasts carry the extras of the request, so KEY, PATH,
    AUTOPLAY and AUTOPLAY_INTENT are passed on
*/
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.zalnovik.rachid.androapp2020.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.zalnovik.rachid.androapp2020.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.zalnovik.rachid.androapp2020.extra.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // startForegroundService requires startForeground for every start
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This uses a different notification id from AudioCacheSaver's, which keeps the two jobs'
        // notifications apart.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            // the map kept by the service, else the one in the file, else a new one
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(file);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, so the first recorded download creates
                    // the file. Other read errors go to the outer catch and give ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setItemFlag(key, true);
            // When the map is the service's own, its status listener fires here, after the path
            // and flag are already set. A map loaded from the file or created new has no listener.
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get KEY, PATH and the autoplay
        // extras back without this class naming them.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
