package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Titles of the app's screens, in the order of R.array.activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the screen at index; the app's name for -1 or an index past the list.
     */
    public static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index < 0 || index >= titles.length) {
            return context.getString(R.string.app_name);
        }
        return titles[index];
    }
}
