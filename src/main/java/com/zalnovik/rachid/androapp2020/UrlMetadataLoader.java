/*
 * Fetches one URL off the main thread and parses it with TrackMetadata.read, then hands the result
 * and the task's item to the callback on the main thread.
 */
package com.zalnovik.rachid.androapp2020;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a remote file and reads its tags. The callback gets null metadata when the file
 * cannot be fetched or read.
 */
class UrlMetadataLoader extends TrackInfoTask<String, TrackMetadata> {
    private final LocalInfoLoader.TrackInfoCallback callback;

    UrlMetadataLoader(AudioItem item, LocalInfoLoader.TrackInfoCallback callback) {
        super(item);
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            // Only the first argument is used; an HTTP error status makes getInputStream throw an
            // IOException, which, like a failed connect, yields null.
            HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            try {
                return TrackMetadata.read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A cancelled AsyncTask skips onPostExecute, so a cancelled lookup never reaches the
        // callback.
        callback.onTrackMetadataResult(item, metadata);
    }
}
