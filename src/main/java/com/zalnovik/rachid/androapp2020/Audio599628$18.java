package com.zalnovik.rachid.androapp2020;

final class Audio599628$18 implements Runnable {
    final Audio599628 activity;
    final AudioItem item;

    Audio599628$18(Audio599628 audio599628, AudioItem audioItem) {
        this.activity = audio599628;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null-details callback, but prepareTrackInfoDialog runs before the
        // fields are filled.
        this.activity.removeDialog(3);
        Audio599628.clearTrackInfo(this.activity);
        Audio599628.prepareTrackInfoDialog(this.activity);
        Audio599628 audio599628 = this.activity;
        audio599628.infoTitle = this.item.title;
        audio599628.infoArtist = "";
        audio599628.infoAlbum = "";
        audio599628.infoGenre = "";
        audio599628.infoComment = "";
        audio599628.infoFileName = this.item.fileName;
        Audio599628.refreshTrackInfo(audio599628);
        this.activity.trackInfoRequested = true;
        this.activity.showDialog(2);
    }
}
