/*
 * Shown when track info could not be obtained: it closes dialog 3 and shows a long toast saying
 * so.
 */
package com.zalnovik.rachid.androapp2020;

import android.widget.Toast;

final class Audio599628TrackInfoErrorRunnable implements Runnable {
    final Audio599626 activity;

    Audio599628TrackInfoErrorRunnable(Audio599626 audio599628) {
        this.activity = audio599628;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
