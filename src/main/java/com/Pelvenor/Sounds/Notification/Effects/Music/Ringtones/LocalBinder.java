/*
 * Binder that hands an in-process service to its clients through a weak reference set once in the
 * constructor.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound within this process. Clients reach the service through serviceRef;
 * the reference is weak so a binder kept by a client does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        // serviceRef.get() returns null once the service has been collected, so clients check it
        // before use.
        serviceRef = new WeakReference<T>(service);
    }
}
