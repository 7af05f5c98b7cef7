/*
 * An AsyncTask that deletes a single path and passes whether File.delete succeeded on to a
 * DeleteCallback.
 */
package com.melmetia.aghani.douzi;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and hands the result to its callback on the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... filePaths) {
        // Only the first path is used, and a file that is already gone also gives false.
        return new File(filePaths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
