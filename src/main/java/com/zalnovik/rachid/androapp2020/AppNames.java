/*
 * Returns the app name's resource id and resolves a string id through the given context.
 * getDefaultResId ignores its context.
 */
package com.zalnovik.rachid.androapp2020;

import android.content.Context;

/**
 * The app's name as a string resource.
 */
final class AppNames {
    private AppNames() {
    }

    static int getDefaultResId(Context context) {
        return R.string.app_name;
    }

    static String getName(Context context, int resId) {
        return context.getString(resId);
    }
}
