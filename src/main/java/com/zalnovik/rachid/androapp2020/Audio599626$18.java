package com.zalnovik.rachid.androapp2020;

final class Audio599626$18 implements Runnable {
    final Audio599626 activity;
    final AudioItem item;

    Audio599626$18(Audio599626 audio599626, AudioItem audioItem) {
        this.activity = audio599626;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null-details callback, but prepareTrackInfoDialog runs before the
        // fields are filled.
        this.activity.removeDialog(3);
        Audio599626.clearTrackInfo(this.activity);
        Audio599626.prepareTrackInfoDialog(this.activity);
        Audio599626 audio599626 = this.activity;
        audio599626.trackInfoTitle = this.item.title;
        audio599626.trackInfoArtist = "";
        audio599626.trackInfoAlbum = "";
        audio599626.infoGenre = "";
        audio599626.infoComment = "";
        audio599626.infoFileName = this.item.fileName;
        Audio599626.refreshTrackInfo(audio599626);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
