/*
 * Runs when track info cannot be fetched: it closes dialog 3 and shows a long toast saying so.
 */
package com.zalnovik.rachid.androapp2020;

import android.widget.Toast;

final class Audio599626TrackInfoErrorRunnable implements Runnable {
    final Audio599626 activity;

    Audio599626TrackInfoErrorRunnable(Audio599626 audio599626) {
        this.activity = audio599626;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
