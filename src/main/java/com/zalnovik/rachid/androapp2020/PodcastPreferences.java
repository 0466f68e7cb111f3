/*
 * Reads the player type, stored by name under PLAYER_TYPE in a private preferences file, and falls
 * back to STREAM when nothing is stored.
 */
package com.zalnovik.rachid.androapp2020;

import android.content.Context;

/**
 * The player settings kept in shared preferences.
 */
final class PodcastPreferences {
    private static final String PREFS_NAME = "com.zalnovik.rachid.androapp2020.PodcastPreferences";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
