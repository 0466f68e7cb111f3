/*
 * Receives the metadata looked up for one track and shows it in the activity's track info dialog.
 * It clears the info fields and refills them from the captured item and the details, then
 * refreshes them, marks the info as showing and shows dialog 2.
 */
package com.zalnovik.rachid.androapp2020;

final class Audio599626TrackDetailsCallback implements TrackDetailsCallback {
    final Audio599626 activity;
    final AudioItem item;

    Audio599626TrackDetailsCallback(Audio599626 audio599626, AudioItem audioItem) {
        this.activity = audio599626;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackMetadata details) {
        // Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio599626.clearTrackInfo(this.activity);
        // The title and file name always come from the item, never from the details.
        this.activity.trackInfoTitle = this.item.title;
        // With null details, the artist, album and genre fields become empty strings.
        if (details != null) {
            this.activity.trackInfoArtist = details.artist;
            this.activity.trackInfoAlbum = details.album;
            this.activity.infoGenre = details.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment is always empty, whether or not details arrived.
        this.activity.infoComment = "";
        this.activity.infoFileName = this.item.fileName;
        Audio599626.refreshTrackInfo(this.activity);
        // Set before the dialog is prepared and shown.
        this.activity.showingTrackInfo = true;
        Audio599626.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
