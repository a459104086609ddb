/*
 * Runs in the background: records a finished download in a cache file other than the one the
 * service has open. It finds that file's map, marks the key as downloaded under the file's name,
 * saves the map and broadcasts SAVED or ERROR, echoing the request's extras. It shows the same
 * foreground notification as AudioCacheSaver because it is started the same way.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for another cache file than the service's current one in that file,
 * in the background, and answers by local broadcasts.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The file's map is the registered one, or else the one in the file, or a new one when there
     * is no file yet. The answer carries every extra this request came with, so the service gets
     * back KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        String path = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");
        String action = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap amap = AudioCacheService.getCache(filename);
            if (amap == null) {
                try {
                    // Only a missing file starts a new map; a corrupt one falls to the outer catch
                    // and answers ERROR.
                    amap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // This new map is only written to disk below; it is not registered with the
                    // service here.
                    amap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }

            // Downloads of all cache files share one directory, so the name finds the same path.
            amap.setFileName(key, new File(path).getName());
            // Name and pinned flag are set before the status, so a listener on a registered map
            // hears DOWNLOADED only once the item already names its file and counts as cached.
            amap.setCached(key, true);
            amap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // When the map is the registered one, these edits run on the worker thread; the map's
            // synchronized methods keep them apart from the service's own changes.
            amap.save(this, filename);
            action = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException e) {
            // answered with ERROR
        }

        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, AUDIO_CACHE_FILENAME included, into the
        // reply.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
