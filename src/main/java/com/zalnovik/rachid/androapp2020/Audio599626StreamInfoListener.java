/*
 * Passes stream info loaded for one item on to the activity's showTrackInfo. On an error with one
 * of the two accepted codes, it keeps the message in the activity's lastBadHtml.
 */
package com.zalnovik.rachid.androapp2020;

final class Audio599626StreamInfoListener implements StreamInfoLoader.Listener {
    final Audio599626 activity;
    final AudioItem item;

    Audio599626StreamInfoListener(Audio599626 audio599626, AudioItem audioItem) {
        this.activity = audio599626;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // The item captured at construction is passed along, so the info is shown for the track
        // that was asked about.
        this.activity.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message. Every other code is ignored.
        if (code == RemoteInfoLoader.ERROR_PARSE || code == RemoteInfoLoader.ERROR_READ) {
            this.activity.lastBadHtml = message;
        }
    }
}
