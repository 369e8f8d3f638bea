package com.music.HarinderSamraSongs;

import android.content.Context;

public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * Title of the activity at index in activity_000_classes: the string named after the class
     * with "_activity_title" appended, or "" when the index or the string doesn't exist.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

        if (index < 0 || index >= classNames.length) {
            return "";
        }

        int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string",
                context.getPackageName());

        return id != 0 ? context.getString(id) : "";
    }
}
