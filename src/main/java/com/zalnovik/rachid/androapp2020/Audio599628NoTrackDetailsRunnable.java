/*
 * Runs on the activity when the requested track has no details. It closes dialog 3, fills the info
 * fields with the item's title and file name and empty artist, album, genre and comment, then
 * refreshes them and shows dialog 2 with showingTrackInfo set.
 */
package com.zalnovik.rachid.androapp2020;

final class Audio599628NoTrackDetailsRunnable implements Runnable {
    final Audio599626 activity;
    final AudioItem item;

    Audio599628NoTrackDetailsRunnable(Audio599626 audio599628, AudioItem audioItem) {
        this.activity = audio599628;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null-details callback, but prepareTrackInfoDialog runs before the
        // fields are filled.
        this.activity.removeDialog(3);
        Audio599626.clearTrackInfo(this.activity);
        Audio599626.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoFileName = this.item.fileName;
        Audio599626.refreshTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
