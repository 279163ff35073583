/*
 * Marks one track as downloaded in a cache index other than the current one. It takes the map
 * registered with AudioCacheService, or loads it from disk, or starts an empty one when no file
 * exists, then sets path, cached flag and status and saves the whole file through
 * AudioCacheSaver.save. A local broadcast reports SAVED or ERROR, carrying every extra of the
 * request.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file other than the current one, named by
 * AUDIO_CACHE_FILENAME, saves that file and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Same foreground notification as AudioCacheSaver, under its own id.
        AudioCacheSaver.startForeground(this, R.id.audio_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.studio.burung.puyuh.fighter.extra.KEY");
        String result = "SAVED";
        try
        {
            // A registered map is updated in place, so anyone holding it sees the change; only
            // otherwise is the file read.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    // A missing file is not an error here: the first recorded download creates the
                    // file.
                    map = new AudioCacheMap(null);
                }
            }
            // Path and cached flag are set before setStatus, because setStatus notifies a
            // registered status listener, which then sees the entry complete.
            map.setPath(key, intent.getStringExtra("com.example.studio.burung.puyuh.fighter.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Writes the whole map, replacing the file's previous contents.
            AudioCacheSaver.save(this, filename, map);
        }
        catch (IOException | IllegalArgumentException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.studio.burung.puyuh.fighter.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so a receiver can match the answer to its KEY, PATH and
        // filename.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
