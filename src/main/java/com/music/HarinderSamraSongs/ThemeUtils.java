package com.music.HarinderSamraSongs;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Resource id that the theme attribute points at, or 0 when it doesn't resolve to one.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();

        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * Colour of the theme attribute, or 0 when it doesn't resolve.
     */
    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }

        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    /**
     * The theme's primary text colour, as a toolbar title is drawn.
     */
    static int getTitleColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or defaultColor when the theme has none.
     */
    static int getSubtitleColor(Context context, int defaultColor) {
        int color = getColor(context, android.R.attr.textColorSecondary);

        return color != 0 ? color : defaultColor;
    }
}
