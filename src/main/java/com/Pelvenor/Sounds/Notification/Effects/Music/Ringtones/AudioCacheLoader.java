/*
 * Runs in the background, one request at a time on the IntentService worker thread: loads one
 * named cache file into a map, registers it with AudioCacheService, and reports the outcome by a
 * local broadcast whose action is LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file for AudioCacheService in the background and answers by local broadcasts.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map read is registered under the file name, where AudioCacheService finds it on LOADED.
     * FILENAME and MERGE_AND_DELETE go back as they came, so the service can tell a merge from a
     * plain load.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        String action;
        try {
            // The file name comes in the FILENAME extra. putCache runs only when load returns, so
            // a missing or unreadable file leaves any map already registered under that name
            // untouched.
            AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
            action = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            action = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
        }

        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        // The flag defaults to false when the request did not carry it, so the reply always holds
        // a value.
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
