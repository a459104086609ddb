/*
 * Counter for PendingIntent request codes. The first call returns 1001.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that no two pending
 * intents of this process share a code.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // incrementAndGet is atomic, so threads calling at the same time still get different
        // codes.
        return lastCode.incrementAndGet();
    }
}
