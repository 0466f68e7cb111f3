/*
 * Background job that reads the cache file named by the FILENAME extra from the app's private
 * files and registers the parsed map with AudioCacheService under that name. It reports the
 * outcome in a local broadcast whose action is the BROADCAST prefix followed by LOADED,
 * FILE_NOT_FOUND or ERROR. The broadcast carries the filename and the request's MERGE_AND_DELETE
 * flag, which is false when the request lacks it.
 */
package com.zalnovik.rachid.androapp2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
    Loads the cache map of the file FILENAME and registers it with AudioCacheService
    under that filename. MERGE_AND_DELETE is passed on to the broadcasts
*/
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.zalnovik.rachid.androapp2020.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.zalnovik.rachid.androapp2020.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
