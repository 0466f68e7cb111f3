/*
 * Runs as a TrackInfoTask for one item. doInBackground downloads the stats page and parses it into
 * a StreamInfo, leaving the URI and the error code in fields. onPostExecute sends a parsed result
 * to the callback together with the item; otherwise it reports to the listener.
 */
package com.zalnovik.rachid.androapp2020;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast stats page "/7.html" of a stream's host. Its body is
 * "current,status,peak,max,unique,bitrate,song title" (the title may hold commas). A page that
 * cannot be read goes to the listener's onError (-1 not fetched, -3 not stats) with the stream
 * URI, then empty stats go to the listener.
 */
class RemoteInfoLoader extends TrackInfoTask<String, StreamInfo> {
    static final int ERROR_READ = -1;
    static final int ERROR_PARSE = -3;

    interface StreamInfoCallback {
        void onStreamInfoResult(AudioItem item, StreamInfo info);
    }

    private final StreamInfoCallback callback;
    private final StreamInfoLoader.Listener listener;
    private String uri;
    private int errorCode;

    RemoteInfoLoader(AudioItem item, StreamInfoCallback callback, StreamInfoLoader.Listener listener) {
        super(item);
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            URL url = new URL(uri);
            HttpURLConnection connection =
                (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
            // A SHOUTcast server sends the stats page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                in.close();
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A failed connection lands here, and so does an HTTP status of 400 or more, since
            // getInputStream throws for both.
            errorCode = ERROR_READ;
            return null;
        }
        int start = page.indexOf("<body>");
        // Searching from start finds the closing tag after the opening one; when start is -1, the
        // check below rejects the page anyway.
        int end = page.indexOf("</body>", start);
        if (start >= 0 && end >= 0) {
            // The limit of 7 leaves later commas inside the title: "3,1,10,100,5,128,A, B" gives
            // seven values, the last being "A, B".
            String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
            if (values.length == 7) {
                try {
                    // Any field that is not a number makes the constructor throw, and that page is
                    // then treated as not stats.
                    return new StreamInfo(values);
                } catch (NumberFormatException e) {
                    // Not stats: fall through to the error.
                }
            }
        }
        errorCode = ERROR_PARSE;
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            callback.onStreamInfoResult(item, info);
        } else {
            listener.onError(uri, errorCode);
            listener.onStreamInfo(StreamInfo.empty());
        }
    }
}
