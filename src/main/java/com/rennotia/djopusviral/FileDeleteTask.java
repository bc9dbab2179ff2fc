/*
 * Runs the deletions in doInBackground on a worker thread and gives the combined result to the
 * callback in onPostExecute, on the main thread.
 */
package com.rennotia.djopusviral;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on it. The result is true only when every
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failure: with three paths
            // where the second fails, all three are attempted and the result is false. With no
            // paths the result is true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.callback.onResult(result);
    }
}
