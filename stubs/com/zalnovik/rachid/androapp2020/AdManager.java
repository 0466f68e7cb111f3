/*
 * Only an empty layout gets the label, so repeated calls never stack labels.
 */
package com.zalnovik.rachid.androapp2020;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which is not rebuilt here: loadBanner puts a plain "Ad" label in
 * the ad layout, so the screen runs and shows where the banner goes.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null && layout.getChildCount() == 0) {
            TextView banner = new TextView(activity);
            banner.setText("Ad");
            layout.addView(banner);
        }
    }

    static void reset() {
    }
}
