/*
 * Static helpers that resolve theme attributes through the context's theme, following references,
 * into colours and resource ids, plus a colour faded to the theme's disabled alpha.
 */
package com.zalnovik.rachid.androapp2020;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and resources read from the theme.
 */
final class Util {
    private Util() {
    }

    static int getColorFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    static int getResourceIdFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // 0 tells the caller that the theme does not define the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTextColor(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
        // When the attribute points to a resource, such as a colour state list, that list's
        // default colour is used; a plain colour value leaves resourceId at 0 and is taken from
        // data.
        return value.resourceId == 0 ? value.data
                : context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
    }

    // the active colour at the theme's disabled alpha
    static int getInactiveColor(Context context, int activeColor) {
        TypedValue value = new TypedValue();
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        // For example, an opaque colour with alpha 255 and a disabledAlpha of 0.5 gives
        // round(127.5) = 128 with red, green and blue unchanged; 0.5 is also used when the theme
        // has no disabledAlpha.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }
}
