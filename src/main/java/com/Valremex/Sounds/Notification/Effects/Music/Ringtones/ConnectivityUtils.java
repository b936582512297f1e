package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Connectivity rules for downloads.
 */
public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    /**
     * Downloads are allowed whenever a network is available.
     */
    public static boolean isDownloadAllowed() {
        return NetworkState.isAvailable();
    }
}
