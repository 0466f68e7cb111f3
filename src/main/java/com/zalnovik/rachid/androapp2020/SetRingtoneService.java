/*
 * Runs on the IntentService worker, one intent at a time. onHandleIntent picks the public folder
 * for the sound type and streams the source from open into a file there with copy. It then inserts
 * a media store row flagged for that type and sets that row as the system default. The reply is a
 * local broadcast that stays ERROR unless the insert returns a URI.
 */
package com.zalnovik.rachid.androapp2020;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to shared storage, registers it in the media store and makes it the default
 * ringtone, notification or alarm sound. The result goes out as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.zalnovik.rachid.androapp2020.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.zalnovik.rachid.androapp2020.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.zalnovik.rachid.androapp2020.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.zalnovik.rachid.androapp2020.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.zalnovik.rachid.androapp2020.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = BROADCAST_ERROR;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means ringtone; any type other than notification or alarm also goes to
        // the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                           type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                           Environment.DIRECTORY_RINGTONES;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored, since an existing folder also returns false. A folder that
            // could not be made surfaces as an IOException when the file is opened for writing.
            dir.mkdirs();
            // A file with the same name in that folder is overwritten.
            File file = new File(dir, item.fileName);
            copy(open(item, folder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName returns null for an extension it does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(item.fileName));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(
                MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null URI means the row was not inserted, so no default is set and the reply stays
            // ERROR.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException e) {
            // Only IOException is caught here; the reply below still goes out, as ERROR.
            e.printStackTrace();
        }
        Intent reply = new Intent(action);
        // Every category of an intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT to get this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * An asset from the folder, the downloaded copy of a remote file, or the remote file itself.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (!item.isRemote()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
        // The exists check makes a map entry whose file is gone fall back to the network.
        if (map != null && map.isInCache(item.uri) && new File(map.getPath(item.uri)).exists()) {
            return new FileInputStream(map.getPath(item.uri));
        }
        // An HTTP error status makes getInputStream throw.
        return ((HttpURLConnection) new URL(item.uri).openConnection()).getInputStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        // Try-with-resources closes both streams, including the one open returned, even when the
        // copy fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
