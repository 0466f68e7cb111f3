/*
 * Base for background track-info lookups; it fixes the progress type to Void and keeps the item
 * each lookup is for.
 */
package com.zalnovik.rachid.androapp2020;

import android.os.AsyncTask;

/**
 * A track-info loader the activity holds and cancels. The item looked up goes back to the
 * callback with the result.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    final AudioItem item;

    TrackInfoTask(AudioItem item) {
        this.item = item;
    }
}
