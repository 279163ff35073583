package com.mibeno.inc.burung.puyuh.fighter;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on it whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onDeleted(result);
    }
}
