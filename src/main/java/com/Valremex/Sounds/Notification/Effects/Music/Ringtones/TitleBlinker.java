package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;

/**
 * Runs a tick every interval while running. The caller posts runnable once and sets running;
 * runnable then reposts itself until stop().
 */
public class TitleBlinker {

    public boolean running;
    public final Handler handler = new Handler();
    public final long interval = 500;
    public final Runnable runnable;

    public TitleBlinker(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    tick.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
