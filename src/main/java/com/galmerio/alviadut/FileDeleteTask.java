/*
 * Deletes on AsyncTask's background thread and reports the outcome to the callback on the main
 * thread, in onPostExecute.
 */
package com.galmerio.alviadut;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file in the background and tells whether it is gone.
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onFileDeleteResult(boolean result);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already gone counts as success; only an existing file that won't delete
        // gives false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onFileDeleteResult(result);
    }
}
