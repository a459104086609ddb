/*
 * Runs in the background: writes the map registered with AudioCacheService under a file name to
 * that file, then broadcasts SAVED or ERROR with the file name. Because the service is started as
 * a foreground service, onStartCommand shows the required notification before the IntentService
 * queues the work. AudioCacheUpdater uses the static notification helper too.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes a cache file for AudioCacheService in the background and answers by local broadcasts.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this service and AudioCacheUpdater with startForegroundService.
     * From Android O on, such a start must be answered with startForeground, or the system stops
     * the app. The notification uses the channel AudioCacheService creates.
     */
    static void showForegroundNotification(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification note = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.status_saving))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build();
            // Both services pass the same notification id, so while both run they share one
            // notification rather than showing two.
            service.startForeground(R.id.audio_cache_save_notification, note);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super on every start, so the foreground notification is shown even while
        // earlier requests are still queued.
        showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the map registered under the file name; there is none to save when it is missing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        // ERROR is the default, so both a missing registered map and a failed write answer ERROR;
        // SAVED is set only after save returns.
        String action = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap amap = AudioCacheService.getCache(filename);
        if (amap != null) {
            try {
                // save holds the map's lock, so edits that the service makes meanwhile wait until
                // the write ends.
                amap.save(this, filename);
                action = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // answered with ERROR
            }
        }

        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
