package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps count of the app's live activities and the one started last, and runs work on an
 * activity's UI thread.
 */
public final class ActivityTracker {

    private static int liveActivities;
    private static WeakReference<Activity> current = new WeakReference<>(null);

    private ActivityTracker() {
    }

    public static synchronized void onCreate(Activity activity) {
        liveActivities++;
    }

    public static synchronized void onStart(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public static synchronized void onDestroy(Activity activity) {
        liveActivities = Math.max(0, liveActivities - 1);
        if (current.get() == activity) {
            current.clear();
        }
    }

    /**
     * Runs next on the activity's UI thread: at once when called there, else posted to it.
     */
    public static void proceed(Activity activity, Runnable next) {
        activity.runOnUiThread(next);
    }
}
