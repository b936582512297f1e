package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * The running application, for the cache classes that are called without a Context
 * (NetworkState.isAvailable(), AudioCacheMap.getDirectory()).
 */
final class AppContext {

    private AppContext() {
    }

    /**
     * Android has no public static way to the application, so it is taken from
     * ActivityThread.currentApplication() by reflection; null if that fails.
     */
    static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
