/*
 * Background job that writes the map AudioCacheService has registered under the FILENAME extra to
 * the app's private file of that name. It then broadcasts SAVED or ERROR locally, with the
 * filename. It runs in the foreground with the notification built by createNotification. ERROR
 * covers both a name with no registered map and a failed write.
 */
package com.zalnovik.rachid.androapp2020;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
    Writes the cache map registered under FILENAME to that file. It is started as a
    foreground service
*/
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.zalnovik.rachid.androapp2020.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "com.zalnovik.rachid.androapp2020.extra.";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the notification of the cache jobs started as foreground services, on the channel
    // that AudioCacheService creates
    static Notification createNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    // startForegroundService requires startForeground for every start
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called before super, so the service is in the foreground before the
        // worker thread handles this intent.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        final AudioCacheMap map = AudioCacheService.findMap(filename);
        // The result starts as ERROR so a missing map needs no branch of its own; only a completed
        // save changes it to SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
