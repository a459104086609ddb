package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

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
        return false;
    }
}
