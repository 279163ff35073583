/*
 * Loads a saved audio cache index from app-private storage on the IntentService worker thread,
 * hands the map to AudioCacheService under its filename, and reports the outcome as a local
 * broadcast. The static load method is also used by AudioCacheUpdater.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME, registers its map with AudioCacheService under that
 * name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.studio.burung.puyuh.fighter.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // Stays LOADED only when load returns; a failed read registers nothing with
        // AudioCacheService.
        String result = "LOADED";
        try
        {
            AudioCacheService.putCacheMap(filename, load(this, filename));
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome is the action's last segment, so a receiver can listen for just one of
        // LOADED, FILE_NOT_FOUND or ERROR.
        Intent broadcast = new Intent("com.example.studio.burung.puyuh.fighter.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // The flag is passed back unchanged; false when the request had none.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        // The try closes the stream even when AudioCacheMap.read throws on a bad line.
        try (InputStream in = context.openFileInput(filename))
        {
            return AudioCacheMap.read(in);
        }
    }
}
