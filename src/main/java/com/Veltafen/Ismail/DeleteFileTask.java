/*
 * Deletes each given path on a background thread and passes true to the callback only if every
 * delete succeeded.
 */
package com.Veltafen.Ismail;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether all of them were deleted.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= keeps deleting after a failure; with no paths at all the result is true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onComplete(result);
    }
}
