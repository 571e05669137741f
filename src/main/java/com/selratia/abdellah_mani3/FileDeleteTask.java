package com.selratia.abdellah_mani3;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the calling thread, then tells its callback on the main thread whether it went. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface Callback
    {
        void onResult(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is deleted; false when the file was not deleted, for any reason.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // Runs on the main thread, after the deletion has finished.
        callback.onResult(success);
    }
}
