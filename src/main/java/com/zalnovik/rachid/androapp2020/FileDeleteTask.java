/*
 * Deletes one file on a background thread and passes whether it worked to a callback on the main
 * thread.
 */
package com.zalnovik.rachid.androapp2020;

import android.os.AsyncTask;

import java.io.File;

// deletes the file at the given path and reports the result on the main thread
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; File.delete returns false when the file is missing or
        // cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        callback.onDeleteResult(result);
    }
}
