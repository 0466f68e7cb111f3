/*
 * Serves requests one at a time on the IntentService worker thread, each downloading a URL into a
 * file. Cancel intents are recorded on the main thread by uri and time, so a request that is
 * already running or still queued can be stopped. Every outcome goes out as a local broadcast
 * whose action is BROADCAST plus a state name. A request yields CANCELLED, or DOWNLOADING followed
 * by PROGRESS updates and then DOWNLOADED, CANCELLED or ERROR.
 */
package com.zalnovik.rachid.androapp2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
    Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts its progress.
    The broadcasts carry the extras of the request, so AUTOPLAY, AUTOPLAY_INTENT and
    AUDIO_CACHE_FILENAME are passed on
*/
public class FileDownloader extends IntentService {
    /**
     * Cancels by FROM_URI, optionally with TIMESTAMP; without one, the cancel takes the time it
     * arrives.
     */
    static final String ACTION_CANCEL = "com.zalnovik.rachid.androapp2020.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.zalnovik.rachid.androapp2020.FileDownloader.broadcast.";
    private static final String EXTRA = "com.zalnovik.rachid.androapp2020.extra.";
    /**
     * Minimum gap between two PROGRESS broadcasts of one download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // the TIMESTAMP of the last CANCEL by uri: it stops the downloads of that uri requested
    // up to then. Written on the main thread, read on the worker thread
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // runs on the main thread as soon as the intent arrives, so a CANCEL reaches a running download
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // Every intent, cancels included, is still queued for onHandleIntent, which returns on a
        // cancel at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // cancellation is handled in onStartCommand
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its uri stops it.
        final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before connecting, so a request cancelled while it was queued never opens a
        // connection.
        if (isCancelled(fromUri, timestamp)) {
            broadcastManager.sendBroadcast(reply("CANCELLED", intent));
            return;
        }
        broadcastManager.sendBroadcast(reply("DOWNLOADING", intent));
        // a file already there is kept unless OVERWRITE is set
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastManager.sendBroadcast(reply("DOWNLOADED", intent));
            return;
        }
        try {
            if (download(intent, fromUri, file, timestamp)) {
                broadcastManager.sendBroadcast(reply("DOWNLOADED", intent));
            } else {
                // The partial file is removed, so a cancelled download leaves nothing behind at
                // TO_PATH.
                file.delete();
                broadcastManager.sendBroadcast(reply("CANCELLED", intent));
            }
        } catch (IOException e) {
            // The partial file is removed here too; the message holds the uri and the exception's
            // text, such as the HTTP status line.
            file.delete();
            broadcastManager.sendBroadcast(reply("ERROR", intent)
                    .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_error, fromUri, e.getMessage())));
        }
    }

    // returns false when the download has been cancelled
    private boolean download(final Intent intent, final String fromUri, final File file,
                             final long timestamp) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 becomes an IOException and is reported as ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // the type is compared without parameters such as "; charset=utf-8"
            if (contentType != null && unacceptableTypes != null &&
                    unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException(contentType);
            }
            // -1 when the server sends no length, and TOTAL_BYTES then reports -1.
            final long totalBytes = connection.getContentLengthLong();
            long bytes = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
            long progressTime = 0;
            final byte[] buffer = new byte[8192];
            int count;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(file)) {
                while ((count = input.read(buffer)) != -1) {
                    // Checked after each read and before its bytes are written, so a cancel takes
                    // effect within one chunk.
                    if (isCancelled(fromUri, timestamp)) {
                        return false;
                    }
                    output.write(buffer, 0, count);
                    bytes += count;
                    if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLIS) {
                        progressTime = System.currentTimeMillis();
                        broadcastManager.sendBroadcast(reply("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            return true;
        } finally {
            // Runs on every way out, including the cancel return and thrown errors.
            connection.disconnect();
        }
    }

    private boolean isCancelled(final String fromUri, final long timestamp) {
        final Long cancelTime = cancelTimes.get(fromUri);
        // Example: a request stamped 1000 is stopped by a cancel stamped 1000 or later, but a new
        // request stamped 2000 runs despite an older cancel at 1500.
        return cancelTime != null && cancelTime >= timestamp;
    }

    // a broadcast with the extras of the request
    private static Intent reply(final String name, final Intent request) {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FROM_URI included, are copied so a receiver can tell which
        // download the reply belongs to.
        intent.putExtras(request);
        return intent;
    }
}
