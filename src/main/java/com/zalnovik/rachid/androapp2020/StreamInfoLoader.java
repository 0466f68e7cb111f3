/*
 * Only holds the Listener interface; the private constructor keeps the class from being
 * instantiated.
 */
package com.zalnovik.rachid.androapp2020;

/**
 * The stream loader's listener: RemoteInfoLoader reports a page it cannot read through onError
 * (the message is the stream URI) and then hands empty stats to onStreamInfo.
 */
final class StreamInfoLoader {
    interface Listener {
        void onStreamInfo(StreamInfo streamInfo);

        void onError(String message, int code);
    }

    private StreamInfoLoader() {
    }
}
