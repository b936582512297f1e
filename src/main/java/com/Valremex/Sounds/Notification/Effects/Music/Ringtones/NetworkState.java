package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is on a network.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /**
     * True when the active network is connected; false when there is none or the application
     * cannot be reached.
     */
    public static boolean isAvailable() {
        Context context = AppContext.get();
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
