/*
 * One-shot AsyncTask: deletes a single path off the main thread and hands File.delete's result to
 * a callback on the main thread.
 */
package com.music.KaurBSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path it is executed with in the background, then reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first argument is deleted; the result is false for a missing file or a
        // non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onComplete(success);
    }
}
