package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
public final class RequestIds {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private RequestIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
