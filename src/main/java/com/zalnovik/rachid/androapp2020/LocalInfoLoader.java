/*
 * Reads an asset's tags off the main thread through TrackMetadata and hands them, with the item
 * given to the constructor, to a callback on the main thread.
 */
package com.zalnovik.rachid.androapp2020;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset given as an AssetFileDescriptor, which it closes. The callback gets
 * null metadata when the asset cannot be read.
 */
class LocalInfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    interface TrackInfoCallback {
        void onTrackMetadataResult(AudioItem item, TrackMetadata metadata);
    }

    private final TrackInfoCallback callback;

    LocalInfoLoader(AudioItem item, TrackInfoCallback callback) {
        super(item);
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        try {
            // Only the first descriptor is read; an IOException becomes null metadata instead of
            // an exception.
            return TrackMetadata.read(descriptors[0].createInputStream());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackMetadataResult(item, metadata);
    }
}
