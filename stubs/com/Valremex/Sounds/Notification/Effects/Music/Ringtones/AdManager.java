/*
 * STAND-IN: the app's ad service is not rebuilt here. This plain stand-in lets the screens run:
 * it loads no ads and leaves the banner layout empty.
 */
package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * Would show a banner in layout (which may be null); shows none.
     */
    public static void loadBannerAd(Context context, LinearLayout layout) {
    }

    /**
     * Would refresh the ads when a screen comes back; there are none.
     */
    public static void onRestart() {
    }
}
