/*
 * Deletes the given paths on a background thread, then hands one combined result to the listener
 * on the main thread through onPostExecute.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether all of them went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty path list reports success; any path that cannot be deleted,
        // including one that does not exist, turns it false.
        boolean success = true;
        for (String path : paths) {
            // Every file is tried even after one has failed.
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener may be null, in which case the result is dropped.
        if (listener != null) {
            listener.onDeleteResult(success);
        }
    }
}
