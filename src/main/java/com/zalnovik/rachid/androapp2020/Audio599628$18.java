package com.zalnovik.rachid.androapp2020;

final class Audio599628$18 implements Runnable {
    final Audio599626 activity;
    final AudioItem item;

    Audio599628$18(Audio599626 audio599628, AudioItem audioItem) {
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
        Audio599626 audio599628 = this.activity;
        audio599628.trackInfoTitle = this.item.title;
        audio599628.trackInfoArtist = "";
        audio599628.trackInfoAlbum = "";
        audio599628.infoGenre = "";
        audio599628.infoComment = "";
        audio599628.infoFileName = this.item.fileName;
        Audio599626.refreshTrackInfo(audio599628);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
