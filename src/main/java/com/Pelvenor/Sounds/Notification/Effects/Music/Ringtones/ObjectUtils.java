/*
 * One null-tolerant equality check that falls back to the first argument's equals when it is not
 * null.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Two nulls are equal; a null and a non-null value are not.
     */
    public static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
