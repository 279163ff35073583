/*
 * Saves one registered audio cache index to its app-private file on the IntentService worker
 * thread. Each request runs as a foreground service, announced through the shared notification
 * that startForeground builds, and ends with a SAVED or ERROR local broadcast carrying the
 * filename. The static save and startForeground methods are reused by AudioCacheUpdater, which
 * writes a map through save and shows the same kind of notification.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that app-private file, in the foreground,
 * and answers AudioCacheService with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA_FILENAME = "com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Going foreground first, then letting super queue the intent for onHandleIntent, keeps
        // the service in the foreground while the write runs.
        startForeground(this, R.id.audio_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Begins as ERROR and becomes SAVED only after the write returns, so a missing map or a
        // failed write both report ERROR.
        String result = "ERROR";
        try
        {
            // With no map registered under filename nothing is written, which leaves any existing
            // file as it was.
            if (map != null)
            {
                save(this, filename, map);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.example.studio.burung.puyuh.fighter.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces any existing file rather than appending, so the file holds exactly
        // the map's current entries; the try closes the stream even if writing fails.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            // write flushes its writer but does not close the stream; the enclosing try does that.
            map.write(out);
        }
    }

    /** The cache services that AudioCacheService starts in the foreground show this while they work. */
    static void startForeground(Service service, int id)
    {
        // The notification is ongoing, so it stays while the service is in the foreground; each
        // caller passes its own id, so the saver and updater notifications are kept apart.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }
}
