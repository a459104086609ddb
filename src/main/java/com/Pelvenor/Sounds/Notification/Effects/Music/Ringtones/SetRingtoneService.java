/*
 * Works on the IntentService worker thread, one intent at a time. onHandleIntent unpacks the item,
 * its asset folder and the sound type, and setRingtone copies the bundled asset into the shared
 * audio collection and makes it the default. The outcome goes back as a local broadcast.
 * setRingtone picks its storage path by Android version: from Q the media store creates the file
 * and supplies the stream, while before Q the service writes the file itself and then registers
 * its path. copy is the byte pump both paths share.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the system's ringtone, notification sound or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras of the start intent. The type holds a RingtoneManager TYPE_ constant and is echoed on
     * the reply broadcast.
     */
    static final String EXTRA_AUDIO_ITEM = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Actions of the local broadcast sent after every non-null intent, on success and on failure,
     * so a waiting screen always hears back.
     */
    static final String BROADCAST_RINGTONE_SET = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Copies the item's bundled sound to the public folder for the type, registers the copy with
     * the media store and makes it the system default of that type. Either broadcast carries the
     * type, so the screen can name the sound in its message.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type falls back to the phone ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            // Stays null unless setRingtone returns a uri, so a caught exception and a refused
            // insert both end in the error broadcast.
            Uri ringtoneUri = null;
            try {
                ringtoneUri = setRingtone(audioItem, audioFolder, type);
            } catch (IOException exc) {
                // Reported below: no uri means the sound was not set
            } catch (SecurityException exc) {
                // The storage permission or the write-settings grant was taken back meanwhile
            }

            Intent localIntent = new Intent();
            localIntent.setAction(ringtoneUri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }

    /**
     * Returns the media store uri of the copy now set as the default, or null when the media store
     * refused the copy.
     */
    private Uri setRingtone(AudioItem audioItem, String audioFolder, int type) throws IOException {
        String folderName;
        String kindColumn;

        // Each type maps to its public folder and to the media store flag that lists the row under
        // that kind. Any type other than notification or alarm is treated as a ringtone.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                folderName = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;

            case RingtoneManager.TYPE_ALARM:
                folderName = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;

            default:
                folderName = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }

        String name = AudioItem.getBaseName(audioItem.uri);
        ContentResolver resolver = getContentResolver();
        Uri ringtoneUri;

        // The ringtone pickers list only rows flagged with their kind and typed as audio.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
        // The MIME type comes from the copy's file extension. An unknown extension makes the
        // lookup give null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(kindColumn, true);

        // Opened first, so a missing sound leaves neither a file nor a media store row behind.
        InputStream in = getAssets().open(audioFolder + "/" + audioItem.uri);
        // The asset stream is closed in the finally below, whichever branch runs and whether or
        // not the copy fails.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q on, the media store places the file in the folder itself and
                // hands out a stream to fill it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // On Q the file exists only once insert succeeds. A null uri means no row was made
                // and nothing is written.
                ringtoneUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (ringtoneUri != null) {
                    copy(in, resolver.openOutputStream(ringtoneUri));
                }
            } else {
                File folder = Environment.getExternalStoragePublicDirectory(folderName);
                // A folder that already exists is left as it is. One that can't be made shows up
                // as the FileOutputStream below throwing, and that IOException reaches
                // onHandleIntent.
                folder.mkdirs();
                File file = new File(folder, name);

                // The media store keeps one row per path, so the row of an earlier copy would
                // keep the new one out. It goes before the copy is written, because dropping a
                // row may delete its file.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?",
                        new String[]{file.getAbsolutePath()});
                copy(in, new FileOutputStream(file));

                // Before Q the row points at the written file by its absolute path, so the insert
                // has to come after the copy.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                ringtoneUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        } finally {
            in.close();
        }

        // The default changes only when a row exists. A null uri leaves the current sound in
        // place.
        if (ringtoneUri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        }

        return ringtoneUri;
    }

    /**
     * Writes all of in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // One 8192-byte buffer is reused for every read. Each read returns how many bytes it
            // filled, which may be fewer than the buffer holds, and returns -1 at the end of the
            // asset.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Only out is closed here. The caller owns in and closes it.
            out.close();
        }
    }
}
