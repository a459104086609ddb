/*
 * Downloads one file per request, in arrival order on the IntentService worker thread, writes it
 * to TO_PATH and announces each stage through local broadcasts that echo the request's extras.
 * Cancels arrive as separate CANCEL intents: onStartCommand records them in cancelTimes on the
 * main thread, and the download loop checks that map after every read. The final broadcast comes
 * from the action variable, which starts as ERROR and becomes DOWNLOADED only once a 200 response
 * of an accepted type starts streaming; every other outcome deletes the target file.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP(S) for AudioCacheService in the background and answers by local
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    /**
     * The time of the last CANCEL for each address. A download is cancelled by a CANCEL sent at or
     * after the time it was requested, so a late CANCEL does not stop a later download.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is taken here on the main thread, because onHandleIntent runs one download at a time
     * on a worker thread and would only see it after the running download has ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keyed by FROM_URI with the CANCEL's TIMESTAMP, so a later CANCEL for the same address
        // replaces the earlier time; a CANCEL without TIMESTAMP records 0, which only stops
        // downloads whose own TIMESTAMP is also missing and so read as 0.
        if (intent != null && "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"),
                    intent.getLongExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", 0));
        }
        // The CANCEL is still passed on and queued, which is why onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A response other than 200, or of a type in UNACCEPTABLE_MIME_TYPES, is an error. A file left
     * unfinished by an error or a cancel is deleted.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand.
        if ("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        // FROM_URI serves both as the address to fetch and as the key looked up in cancelTimes.
        String from = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
        String accept = intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypes = intent.getStringArrayListExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
        // TO_PATH must be present, since the File constructor throws NullPointerException on a
        // null path before any broadcast is sent.
        File file = new File(intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH"));

        // Sent before connecting, so the receiver learns the request has started even if the
        // connection then fails.
        broadcastManager.sendBroadcast(reply(intent, "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING"));

        // Default outcome: a failed open, a non-200 code or a refused type all leave it as ERROR.
        String action = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            // Without ACCEPT_HEADER the connection sends its default Accept header.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK
                    && !isUnacceptable(connection.getContentType(), mimeTypes)) {
                // getContentLength returns -1 when the server gives no length, so TOTAL_BYTES can
                // be -1 in every PROGRESS broadcast.
                long total = connection.getContentLength();
                long bytes = 0;
                InputStream in = connection.getInputStream();
                // FileOutputStream creates the target file or truncates an existing one.
                OutputStream out = new FileOutputStream(file);
                try {
                    // Set before the loop so that reaching the end of the stream reports
                    // DOWNLOADED; a cancel or an IOException during the transfer overwrites it.
                    action = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED";
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after a read but before the write, so the chunk just read is
                        // dropped; the short file is deleted below.
                        if (isCancelled(intent)) {
                            action = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED";
                            break;
                        }
                        out.write(buffer, 0, count);
                        bytes += count;

                        // One PROGRESS broadcast per read of up to 8192 bytes, carrying the
                        // running count; a 20000-byte file read in full buffers gives counts 8192,
                        // 16384 and 20000.
                        Intent progress = reply(intent, "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                } finally {
                    // Closed in the finally, so a failure during the copy still releases the file
                    // and the stream before the catch below runs.
                    out.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            // Any I/O failure, from a malformed URL, the response code or the copy, ends as ERROR
            // even after action had become DOWNLOADED.
            action = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        Intent i = reply(intent, action);
        // Every outcome but DOWNLOADED deletes the file at TO_PATH, so a CANCELLED or ERROR reply
        // never leaves a partial download behind.
        if (!action.equals("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED")) {
            file.delete();
        }
        // Only ERROR carries a message, formatted with the source address.
        if (action.equals("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR")) {
            i.putExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_download_file, from));
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * A reply carries every extra the download was started with, so AudioCacheService gets back
     * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
     */
    private Intent reply(Intent intent, String action) {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras into the reply.
        i.putExtras(intent);
        return i;
    }

    /**
     * Example: a CANCEL stamped 1000 stops a download of the same address requested at 900 or
     * 1000, but not one requested at 1100.
     */
    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI"));
        return (cancelTime != null && cancelTime >= intent.getLongExtra("com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", 0));
    }

    /**
     * Compares the type without its parameters: "text/html; charset=utf-8" is "text/html".
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> mimeTypes) {
        if (contentType != null && mimeTypes != null) {
            // split keeps the whole string when there is no semicolon, and the match ignores case;
            // a null type or a null list refuses nothing.
            String type = contentType.split(";")[0].trim();
            for (String mimeType : mimeTypes) {
                if (mimeType.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
