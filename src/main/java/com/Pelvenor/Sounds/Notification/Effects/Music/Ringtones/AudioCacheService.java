/*
 * Keeps an in-memory map of cached audio items for one named cache file and coordinates the
 * separate services that download, load, save and update that data, talking to them only through
 * intents and app-local broadcasts. A download request marks the item queued, puts the service in
 * the foreground and starts FileDownloader. Downloader events then update the item's status and
 * the progress notification. When the last active download ends, the map is saved if it changed
 * and the foreground state is dropped. Loads and saves go through AudioCacheLoader and
 * AudioCacheSaver, and a load requested while the same name is being saved waits until that save
 * ends. A static registry of maps keyed by file name is shared by the static accessors. Receivers
 * are registered in onCreate and removed in onDestroy, which also saves pending changes.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Download and cache service
public class AudioCacheService extends Service implements AdHolder {

    /**
     * Handles AudioCacheLoader outcomes in two modes. With the merge flag set, a map loaded under
     * another name is folded into the current cache, and its file and registry entry are dropped.
     * Without it, only a finished load of the current file name is acted on, by making that file's
     * map the active one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // A LOADED broadcast with a missing or empty name is ignored entirely, in both
                // modes.
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // A merge request naming the current file does nothing: success stays
                        // false, so no LOADED broadcast is sent.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // If no map is registered under the loaded name, nothing is merged,
                            // deleted or flagged, and no broadcast follows.
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                if (newCache != null) {
                                    // The loaded map takes over this service's callbacks, so its
                                    // deletions and status changes are reported here once it
                                    // becomes current.
                                    newCache.deleteCallback = deleteCallback;
                                    newCache.statusListener = cacheStatusListener;

                                    // The items of the previous current cache are merged into the
                                    // loaded map. This is skipped when there is no previous cache
                                    // or when both references are the same object.
                                    if (newCache != cache && cache != null) {
                                        newCache.merge(cache);
                                    }

                                    // The merged map becomes current and is registered under
                                    // currentFileName. From here on the current name points at the
                                    // merged data, while the loaded name's entry is removed
                                    // further down.
                                    cache = newCache;
                                    putCache(currentFileName, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs through FileDeleter, and its
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    });
                                    deleter.execute(new String[]{path});
                                }

                                // Records the merged name as not found in preferences, so
                                // isMarkedNotFound returns true for it afterwards. No method in
                                // this class clears that flag.
                                markNotFound(AudioCacheService.this, filename);

                                // The filename and caches checks repeat ones already made above,
                                // so this removal always runs once the merge branch is reached.
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                success = true;
                            }
                        }

                        // Stamping lastChangeTime makes hasUnsavedChanges true, so the next
                        // saveIfChanged writes the merged result under the current name.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // loadingFile is cleared only after switchToFile returns. If switchToFile
                        // finds no registered map and calls loadFile for this same name, the
                        // matching loadingFile stops a second loader start. If the name is also
                        // being saved, any deferred load it queues is cleared by the check just
                        // below.
                        if (filename.equals(currentFileName)) {
                            switchToFile(filename, true);
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded in preferences, and no broadcast
                // is sent. Otherwise a generic error is broadcast, but only for the load in
                // progress.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are dropped silently. Other errors reach listeners
                // only when they match loadingFile.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Relays AudioCacheSaver outcomes for the save in progress. In all three branches savingFile
     * is cleared before the deferred load starts. Without that order, loadFile would still see the
     * name as saving and defer it again, so the load would never start.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Setting lastSaveTime to completion time makes hasUnsavedChanges false until
                    // a later status change or load stamps lastChangeTime again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    savingFile = "";
                    // save is completed, start loading file if one was pending
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        // Cleared whether or not loadFile actually started the loader, so a
                        // deferred load is tried only once per save outcome.
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Listeners get the generic AudioCache CANCELLED broadcast, the same one used
                    // for cancelled loads.
                    broadcastCancelled(filename);
                    savingFile = "";
                    // save was cancelled, start loading file if one was pending
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save is reported as a generic error with an empty FILE extra, so
                    // listeners cannot tell which file failed from this broadcast.
                    broadcastError();
                    savingFile = "";
                    // save was terminated, start loading file if one was pending
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished while tagged with a cache file other than the current one. Each outcome for a
     * key in the pending set removes the key and lowers activeDownloads. Reaching zero saves
     * changes and leaves the foreground, as the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (from != null && from.length() > 0) {
                    String path = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

                    boolean autoStart = intent.getBooleanExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                    // The autoplay intent is fired on updater success. A CanceledException only
                    // skips autoplay and does not stop the rest of the handling.
                    if (autoStart) {
                        PendingIntent intenttoAutoStart = intent.getParcelableExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (intenttoAutoStart != null) {
                            try {
                                intenttoAutoStart.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // do nothing
                            }
                        }
                    }

                    boolean pending = isPending(from);
                    // Keys not in the pending set still get a DOWNLOADED broadcast but leave the
                    // counter alone, so only downloads this instance is tracking can bring it to
                    // zero.
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty. isPending treats null as empty,
                                // and addPendingDownload recreates the set on demand.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, path);

                        activeDownloads--;
                        // Clamping at zero keeps the counter from going negative when more
                        // terminal events arrive than downloads were started. saveIfChanged runs
                        // before stopForeground.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, path);
                    }
                }
            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast of its own and only releases the pending
                // slot.
                String from = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (from != null && from.length() > 0) {
                    boolean pending = isPending(from);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: no broadcast, only the pending
                // set and counter are adjusted.
                String from = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (from != null && from.length() > 0) {
                    boolean pending = isPending(from);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is acted on when its AUDIO_CACHE_FILENAME tag equals
     * currentFileName, or when the current cache holds the URI. The action checks are separate
     * ifs, but each broadcast carries one action, so at most one block runs per event.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String currentFile = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while file "a" is current, and "b" becomes current before
            // it finishes. Its events carry "a", so isCurrent is false, and they update the
            // current cache only if b's map also contains that URI.
            boolean isCurrent = (currentFile != null && currentFile.equals(currentFileName));
            if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // cache is dereferenced directly here, so these handlers rely on it being
                    // non-null while the receiver is registered.
                    boolean success = (isCurrent || cache.contains(from));

                    if (success) {
                        String path = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        cache.setStatus(from, CacheItem.Status.DOWNLOADING);

                        // Adding to the ArraySet has no effect when download() already added the
                        // key, so the key appears once and the counter is not affected.
                        addPendingDownload(from);

                        broadcastDownloading(from, path);
                    }
                }
            }

            if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    boolean success = (isCurrent || cache.contains(from));
                    if (success) {
                        String path = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // The cached flag is set before the status changes, so listeners reacting
                        // to the DOWNLOADED status change already see the item as cached.
                        cache.setCached(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);

                        boolean autoStart = intent.getBooleanExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                        if (autoStart) {
                            PendingIntent intenttoAutoStart = intent.getParcelableExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (intenttoAutoStart != null) {
                                try {
                                    intenttoAutoStart.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // do nothing, not essential
                                }
                            }
                        }

                        boolean decrementPending = false;
                        // An event tagged with the current file lowers the counter even when its
                        // key is not in the pending set. Events for other files lower it only for
                        // pending keys.
                        boolean alreadyPending = (isCurrent || isPending(from));
                        if (alreadyPending) {
                            decrementPending = true;
                        }

                        // The key leaves the pending set whether or not the counter is lowered.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, path);

                        if (decrementPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For events tagged with another file, the download is handed to
                    // AudioCacheUpdater with SET_DOWNLOADED so that file's own record is marked.
                    // This runs even when the current cache also holds the URI and was updated
                    // above. It needs a non-empty file name, URI and path.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                        if (currentFile != null && !currentFile.isEmpty()
                                && from != null && !from.isEmpty()
                                && path != null && !path.isEmpty()) {

                            Intent updaterIntent = new Intent("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFile);
                            updaterIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", from);
                            updaterIntent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updaterIntent);
                        }
                    }
                }
            }

            if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    boolean success = (isCurrent || cache.contains(from));
                    if (success) {
                        long progress = intent.getLongExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        // Only the last path segment is shown in the notification. For example,
                        // "/data/cache/tone.mp3" gives "tone.mp3". A path without '/' is split at
                        // its last backslash, and a path with neither separator is shown whole.
                        String path = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        if (path != null) {
                            int index = path.lastIndexOf('/');
                            if (index < 0)
                                index = path.lastIndexOf('\\');
                            if (index >= 0) {
                                filename = path.substring(index + 1);
                            } else {
                                filename = path;
                            }
                        }

                        // The shared builder is mutated in place, so this text and progress stay
                        // on it for the next notification built from it, including the next
                        // foreground start.
                        Notification note = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // This uses the same id as startForeground, so progress updates replace
                        // the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }

            if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    boolean success = (isCurrent || cache.contains(from));
                    if (success) {

                        // The status is set to CANCELLED before the counter bookkeeping, for any
                        // event that passes the current-file or contains check.
                        cache.setStatus(from, CacheItem.Status.CANCELLED);
                        boolean alreadyPending = (isCurrent || isPending(from));
                        if (alreadyPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    boolean success = (isCurrent || cache.contains(from));
                    if (success) {
                        cache.setStatus(from, CacheItem.Status.ERROR);
                        // The ERROR_MESSAGE extra is sent on under FILE. When it is empty, the
                        // generic error with an empty FILE is sent instead.
                        String errorMessage = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        // The pending and counter rule here matches the cancelled branch, so an
                        // error ends a tracked download just as a cancellation does.
                        boolean alreadyPending = (isCurrent || isPending(from));
                        if (alreadyPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Assigned first in onCreate. Every broadcast this service sends and receives goes through
     * this app-local manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Passed to every AudioCacheMap this service constructs and returned by getMaxCacheSize.
     */
    private static final int MAX_CACHE_SIZE = 1024; // max cache size
    /**
     * Preference key prefix, combined with the file name inside the "AudioCacheService"
     * preferences file.
     */
    private static final String PREF_PREFIX_NOTFOUND = "notfound_";

    /**
     * Static, so entries outlive any one service instance and are reachable from the static
     * accessors. It is created lazily by putCache as a ConcurrentHashMap.
     */
    private static Map<String,AudioCacheMap> caches;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads started by download() that have not yet ended. The service stays in the
     * foreground until it drops back to zero.
     */
    private int activeDownloads;

    /**
     * Stamped on each status change and after each applied load. hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime; // time the cache last changed
    private long lastSaveTime; // time the cache was last saved

    /**
     * Keys of downloads in flight. Null instead of empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the cache file that cache belongs to. It stays empty until switchToFile runs, and
     * saves keyed on it are skipped until then.
     */
    String currentFileName = "";

    private FileDownloaderReceiver downloaderReceiver; // receives messages from the FileDownloader

    private AudioCacheSaverReceiver saverReceiver; // receives messages from the AudioCacheSaver

    private String savingFile; // filename of the object being saved, or null/""

    private AudioCacheLoaderReceiver loaderReceiver; // receives messages from the AudioCacheLoader

    private String loadingFile; // filename of the object being loaded, or null;
    private String pendingLoadFile = ""; // filename of the object to be loaded, if one has been requested
    // while the AudioCacheSaver is busy. Loading starts once save is concluded
    // to prevent files from being loaded before they're saved.

    private AudioCacheUpdaterReceiver updaterReceiver; // receives messages from the AudioCacheUpdater

    /**
     * Turns a map's file-deletion result into a DELETED broadcast, or an ERROR broadcast with a
     * readable message. It is attached to maps created here and to registered maps when they
     * become current.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        }
    };

    // cache for the currently loaded file
    AudioCacheMap cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);

    private AdHolder.CacheStatusListener statusListener; // listener that receives status change notifications

    /**
     * Every status change stamps lastChangeTime, so status changes alone count as unsaved changes.
     * Each change is sent as STATUS_CHANGE with the status name and the item key.
     */
    private AdHolder.CacheStatusListener cacheStatusListener = new AdHolder.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
            i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
            broadcastManager.sendBroadcast(i);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    // -------------------------------------------------------------
    // class methods
    // -------------------------------------------------------------

    static int getMaxCacheSize() { return MAX_CACHE_SIZE; }

    private void showForegroundNotification(Notification notification) {
        // Called only for a download that is started. The matching decrement comes only from a
        // terminal download broadcast.
        activeDownloads++;
        // Repeated calls reuse one notification id, so several concurrent downloads share a single
        // foreground notification while the counter tracks how many are running.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the name's entry. A null or empty name is ignored, so no entry is ever
     * stored under an empty key.
     */
    public static void putCache(String filename, AudioCacheMap amap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (caches != null) {
                if (amap != null) {
                    caches.put(filename, amap);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * filename must not be null, since length() is called on it. An empty name returns false
     * without reading preferences.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean(PREF_PREFIX_NOTFOUND + filename, false);
            }
        }
        return notFound;
    }

    /**
     * The map is registered under the name before the saver starts. A request for the name already
     * being saved is dropped, not queued, and a different name replaces savingFile, so only the
     * latest save's outcome is relayed. The saver is started as a foreground service.
     */
    private void startSaving(String filename, AudioCacheMap amap) {
        if (filename != null && filename.length() > 0 && amap != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, amap);
                intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap amap = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                amap = caches.get(filename);
            }
        }
        return amap;
    }

    /**
     * apply() writes asynchronously. isMarkedNotFound on the same preferences object sees the
     * value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_PREFIX_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFileName. startSaving ignores an empty name, so nothing
     * is saved before switchToFile has run.
     */
    private void saveIfChanged() {
        boolean changed = hasUnsavedChanges();
        if (changed) {
            startSaving(currentFileName, cache);
        }
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent i = new Intent();
        i.setAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", from);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Example: a status change at t=1000 and a save completing at t=1200 give false. Another
     * status change at t=1300 gives true again.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused. Its channel id "audio_cache" matches the channel created in onCreate
     * on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The ArraySet ignores duplicates, so repeated adds for one key keep a single entry.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Saves the current map under any given name, which also registers it under that name, not
     * only under currentFileName.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Stops the map of that file from reporting to this service. It stays registered, so a save
     * of it that is still pending finds it by name.
     */
    final void closeCache(String filename) {
        AudioCacheMap amap = getCache(filename);
        if (amap != null) {
            amap.statusListener = null;
            amap.deleteCallback = null;
        }
    }

    /**
     * These setters are no-ops after onDestroy has set cache to null. Status changes still reach
     * listeners through the map's listener while it is attached.
     */
    public final void setItemPriority(String from, int priority) {
        if (cache != null) {
            cache.setPriority(from, priority);
        }
    }

    public final void setItemStatusAt(String from, int index, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatusAt(from, index, status);
        }
    }

    public final void setStatus(String from, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(from, status);
        }
    }

    final void broadcastDownloaded(String from, String to) {
        Intent i = new Intent();
        i.setAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", from);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * When no map is registered, a fresh empty map becomes current at once and the loader is
     * started, and mergePreviousCache has no effect in that branch. The previous map stays
     * registered under its old name with this service's callbacks still attached, unless
     * closeCache detaches them.
     */
    final void switchToFile(String filename, boolean mergePreviousCache) {
        // use the registered cache for the file, or create one and load it
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
            cache.statusListener = cacheStatusListener;

            putCache(filename, cache);
            loadFile(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = cacheStatusListener;

            if (mergePreviousCache && cache != null && newCache != cache) {
                // merge current cache into the new one
                newCache.merge(cache);
            }

            cache = newCache;
        }

        currentFileName = filename;
    }

    /**
     * Returns true when the key is already downloading, when it is cached and its file exists, or
     * when a new download was started. Returns false when cache is null, the URI is empty, or
     * caching is disabled.
     */
    public final boolean download(String from, boolean overwrite, boolean autoStart, PendingIntent intenttoAutoStart) {
        boolean success = false;
        // A repeat request for a pending key returns true without doing anything, so overwrite and
        // autoplay from the second request are ignored.
        if (!isPending(from)) {
            if (cache != null && from != null && from.length() > 0) {
                // check whether the item is already cached
                if (!overwrite && cache.isCached(from)) {
                    String path = cache.getPath(from);
                    File file = new File(path);
                    // A cached entry whose file is gone falls through and is downloaded again,
                    // even without overwrite.
                    if (file.exists()) {
                        // file is downloaded, no need to redownload
                        cache.setStatus(from, CacheItem.Status.READY);
                        broadcastAlreadyInCache(from, path);
                        success = true;
                    }
                }

                if (!success && CacheSettings.isCacheEnabled()) {
                    // Entering the foreground also increments activeDownloads. This happens before
                    // the downloader starts, so the counter is already raised when its first event
                    // arrives.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    cache.setStatus(from, CacheItem.Status.QUEUED);

                    File dir = new File(cache.getDirectory());
                    // The result of mkdirs is ignored, since the directory may already exist.
                    dir.mkdirs();

                    // The new file name is stored before getPath is read, so TO_PATH points at the
                    // name just made.
                    String filename = cache.makeFileName(from);
                    cache.setFileName(from, filename);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", from);
                    intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cache.getPath(from));
                    intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoStart);
                    // This tag lets FileDownloaderReceiver tell later whether an event belongs to
                    // the file that was current when the download started.
                    intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());

                    if (intenttoAutoStart != null) {
                        intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", intenttoAutoStart);
                    }

                    // The overwrite argument only decides whether the cached check above is
                    // skipped. The downloader itself always receives false.
                    intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);

                    // reject HTML responses
                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                    startService(intent);

                    // The key is added after the downloader starts, but on the main thread before
                    // any downloader broadcast can be delivered here.
                    addPendingDownload(from);

                    success = true;
                }
            }
        } else {
            success = true;
        }
        return success;
    }

    final void broadcastDownloading(String from, String to) {
        Intent i = new Intent();
        i.setAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", from);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns an empty string once cache is null.
     */
    public final String getCacheDirectory() {
        String path = "";
        if (cache != null) {
            path = cache.getDirectory();
        }
        return path;
    }

    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // A file the saver is still writing is loaded once its save ends. A load already in
            // progress for this file is not started twice. Starting it also clears a matching
            // deferred load.
            if (filename.equals(savingFile)) {
                pendingLoadFile = filename;
            } else if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
            }
        }
    }

    final void broadcastDeleted(String file, String path) {
        Intent i = new Intent();
        i.setAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", file);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Pinning is stored through the map's cached flag, the same flag that download and delete read
     * and write.
     */
    public final void setItemPinned(String from, boolean pinned) {
        if (cache != null) {
            cache.setCached(from, pinned);
        }
    }

    /**
     * Sends an empty FILE extra, unlike broadcastErrorMessage, which names the file and adds a
     * message.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent i = new Intent();
        i.setAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPending(String from) {
        return (pendingDownloads != null && from != null && pendingDownloads.contains(from));
    }

    /**
     * A plain download without overwrite or autoplay.
     */
    public final boolean downloadItem(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true as soon as a cached item is handled, even though the file delete finishes
     * asynchronously and may fail. Failure then shows up only as an ERROR broadcast. If the file
     * is already missing, the flags are reset at once and no DELETED broadcast is sent.
     */
    public final boolean delete(String from) {
        boolean success = false;

        if (cache != null) {
            if (from != null && from.length() > 0) {
                if (CacheSettings.isCacheEnabled()) {
                    if (cache.isCached(from)) {
                        final String path = cache.getPath(from);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
                                    @Override
                                    public void onDeleteResult(boolean success) {
                                        if (success) {
                                            cache.setCached(from, false);
                                            cache.setStatus(from, CacheItem.Status.READY);
                                            broadcastDeleted(from, path);
                                        } else {
                                            String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                            broadcastErrorMessage(from, message);
                                        }
                                    }
                                });
                                deleter.execute(new String[]{path});
                            } else {
                                cache.setCached(from, false);
                                cache.setStatus(from, CacheItem.Status.READY);
                            }
                        }
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current cache.
     */
    public final CacheItem getItem(String from) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(from);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * These lookups return false or an empty string once cache is null.
     */
    public final boolean hasItem(String from) {
        boolean success = false;
        if (cache != null) {
            success = cache.contains(from);
        }
        return success;
    }

    public final boolean isCached(String from) {
        boolean success = false;
        if (cache != null) {
            success = cache.isCached(from);
        }
        return success;
    }

    public final String getItemPath(String from) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(from);
        }
        return path;
    }

    public final String getItemName(String from) {
        String name = "";
        if (cache != null) {
            name = cache.getName(from);
        }
        return name;
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();

        i.setAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();

        i.setAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    // -------------------------------------------------------------
    // inherited service methods
    // -------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed before anything else, since receiver registration and every broadcast go through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A low-importance channel hidden on the lock screen, with no badge, lights or vibration,
        // for the download progress notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The listener is attached after the replacement check, so whichever map ends up current
        // reports its status changes.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(MAX_CACHE_SIZE, deleteCallback);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is created and registered at most once per instance. onDestroy unregisters
        // it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in progress when the service starts, so savingFile starts empty.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // No load is in progress when the service starts, so loadingFile starts empty.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so that save's outcome broadcast is not
        // handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared here, before saveIfChanged, so startSaving does not skip the
            // final save because the same name still looks like it is saving.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        // After this, the public accessors fall back to their empty results.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE
        // fall back to currentFileName when FILENAME is missing or empty.
        if (action.equals("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {
        } else if (action.equals("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs unconditionally. With it, the save runs only
            // while hasUnsavedChanges is true.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoStart = intent.getBooleanExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent intenttoAutostart = intent.getParcelableExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoStart, intenttoAutostart);
        } else if (action.equals("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            delete(from);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }
}
