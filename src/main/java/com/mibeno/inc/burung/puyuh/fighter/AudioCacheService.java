/*
 * Keeps the audio cache map, keyed by source URI, for one current cache file and drives four
 * helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater), which
 * report back through local broadcasts caught by the inner receivers. Commands arrive through
 * onStartCommand or direct calls from bound clients. A download moves an item from QUEUED to
 * DOWNLOADING and then to DOWNLOADED, CANCELLED or ERROR, and each status change the map reports
 * stamps lastChangeTime and is rebroadcast to the app. activeDownloads and pendingDownloads track
 * queued work: the service goes foreground when a download starts and leaves it, saving the map if
 * it changed, when the count falls back to zero. savingFilename and loadingFilename block a repeat
 * save or load of the file name in flight and filter out stale results, while the static cacheMaps
 * table holds maps per cache file name across switches.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements CacheSession
{
    /**
     * Count of downloads this service queued and not yet settled. It goes up in startDownload and
     * down on each DOWNLOADED, CANCELLED or ERROR result for a pending or current-file download,
     * and it is clamped at zero. Reaching zero saves a changed map and drops the foreground
     * notification.
     */
    private int activeDownloads;

    /**
     * URIs of downloads in flight, created lazily and reset to null once empty, so every reader
     * checks for null first. startDownload returns early for a URI already here, which keeps a
     * second request for the same URI from being queued or counted twice.
     */
    private Set<String> pendingDownloads;

    /**
     * Stamped on every status change and after a load or merge; hasChanged compares it with
     * lastSaveTime, so an unchanged map is not written again.
     */
    private long lastChangeTime;
    /**
     * Starts at zero, so the first change after the service is created always counts as unsaved.
     */
    private long lastSaveTime;
    /** When the save in flight started; its SAVED broadcast makes this the last save time. */
    private long savingTime;

    /**
     * Process-local broadcast manager, used both to register the four receivers and to announce
     * cache events to the app; it is obtained in onCreate before anything is sent.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Name of the cache file whose entries cacheMap holds, empty until setCurrentFile picks one.
     * Downloads carry it in their intents so that results for another file can be told apart.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or empty. startSaver refuses that same name until a SAVED,
     * CANCELLED or ERROR broadcast for it clears the field; onCreate and onDestroy reset it to
     * empty.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. It is cleared by the loader receiver on LOADED for the
     * current file, on CANCELLED, on FILE_NOT_FOUND and on ERROR for a normal load.
     */
    private String loadingFilename;
    /**
     * A file to load once the save in flight settles. Each of the saver's three outcomes starts
     * its loader and clears it, and startLoader clears it when it loads that name directly.
     */
    private String pendingFilename = "";

    private NotificationManager notificationManager;

    /**
     * Each receiver is registered once in onCreate and is unregistered and set to null in
     * onDestroy; the null checks in onCreate keep a second registration from happening.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built lazily and reused, so the queued notification and every progress update edit one
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static table from cache file name to its map, shared by every instance in the process and
     * created on the first put. A ConcurrentHashMap rejects null keys and values, which is why
     * putCacheMap removes the entry for a null map instead of storing it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Sets up the process-wide settings, the notification channel, the current map and the four
     * result receivers. The cache directory and the NetworkUtils context are static fields, and
     * they are set here before any command is handled.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        IntentFilter intentFilter;

        broadcaster = LocalBroadcastManager.getInstance(this);

        NetworkUtils.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later. This one is quiet (low importance,
        // no lights, vibration or badge, hidden on the lock screen), and its id must match the one
        // getNotificationBuilder uses.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map left by field initialization is kept. Only a null map or the shared EMPTY
        // placeholder is replaced, by a fresh map that reports deletions to mapListener.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);

        // statusCallback is declared after the cacheMap field, so the field initializer could not
        // pass it in; it is attached here. From then on every status change stamps lastChangeTime
        // and is rebroadcast.
        cacheMap.statusListener = statusCallback;

        // The receiver sees only the actions listed in its filter, so a new downloader action must
        // be added here as well as in FileDownloaderReceiver.
        if(downloaderReceiver == null)
        {
            intentFilter = new IntentFilter("com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if(saverReceiver == null)
        {
            intentFilter = new IntentFilter("com.example.studio.burung.puyuh.fighter.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.studio.burung.puyuh.fighter.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.studio.burung.puyuh.fighter.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Resets the save guard so that no file name is blocked from saving at start.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null)
        {
            intentFilter = new IntentFilter("com.example.studio.burung.puyuh.fighter.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.studio.burung.puyuh.fighter.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.studio.burung.puyuh.fighter.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.studio.burung.puyuh.fighter.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Resets the load guard so that no file name is blocked from loading at start.
                loadingFilename = "";
            }
        }

        // The updater reports on downloads recorded into a cache file other than the current one;
        // they come from the DOWNLOADED branch of FileDownloaderReceiver.
        if (updaterReceiver == null)
        {
            intentFilter = new IntentFilter("com.example.studio.burung.puyuh.fighter.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.studio.burung.puyuh.fighter.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.studio.burung.puyuh.fighter.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches started commands by action. START and SET_ITEM do nothing here beyond keeping the
     * service started. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no FILENAME
     * extra is given, and DOWNLOAD and DELETE act on the FROM_URI extra. START_NOT_STICKY means
     * the system does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (!action.equals("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.START"))
        {
            String filename;

            if (action.equals("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.SAVE_CACHE"))
            {
                filename = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME");

                // A missing or empty FILENAME falls back to the current file. If both are empty,
                // startSaver receives an empty or null name and does nothing.
                if ((filename == null || filename.length() == 0)
                        && currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }

                // With ONLY_IF_CHANGED set, the save runs only when a change came after the last
                // confirmed save. Without it, the save starts regardless, subject to startSaver's
                // checks.
                if (!intent.getBooleanExtra("com.mibeno.inc.burung.puyuh.fighter.extra.ONLY_IF_CHANGED", false)
                        || hasChanged())
                {
                    saveFile(filename);
                }
            }
            else if (action.equals("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.LOAD_CACHE"))
            {
                filename = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME");

                if ((filename == null || filename.length() == 0)
                        && currentFilename != null && currentFilename.length() > 0)
                {
                    filename = currentFilename;
                }

                // startLoader ignores an empty name and the name already loading.
                startLoader(filename);
            }
            else if (!action.equals("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.SET_ITEM"))
            {
                String fromUri;

                if (action.equals("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.DOWNLOAD"))
                {
                    fromUri = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI");

                    // OVERWRITE only decides whether an existing cached copy is reused.
                    // startDownload passes OVERWRITE false to the downloader in every case.
                    boolean overwrite = intent.getBooleanExtra("com.mibeno.inc.burung.puyuh.fighter.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY", false);

                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY_INTENT");

                    startDownload(fromUri, overwrite, autoplay, autoplayIntent);
                }
                else if (action.equals("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.DELETE"))
                {
                    fromUri = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI");

                    deleteCachedFile(fromUri);
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves the current file's map when it changed since the last confirmed save. It runs when the
     * last download settles and on destroy; with no current file, startSaver drops the call.
     */
    private void saveIfChanged()
    {
        if(hasChanged())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Saves under the given name with no change check, using whichever map is current.
     */
    private void saveFile(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Registers the map under filename in cacheMaps and starts AudioCacheSaver with only the name
     * in its intent. An empty name, a null map and the name of the save in flight are ignored, so
     * a second SAVE_CACHE for the same file during a save is dropped rather than queued.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if(filename != null && filename.length() > 0
                && cacheMap != null && !filename.equals(savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            putCacheMap(filename, cacheMap);

            intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME", filename);

            savingFilename = filename;
            savingTime = System.currentTimeMillis();

            // On API 26 and later ContextCompat starts the saver as a foreground service; on older
            // versions it is a plain startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts AudioCacheLoader for a file name unless the name is empty or already loading. The
     * result arrives as a loader broadcast, and only a LOADED for the current file hands the map
     * to switchCurrent.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(intent);

            // If this name was waiting behind a save, it is taken off the wait so that the saver
            // receiver does not load it a second time.
            if(filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Records the map for a cache file name or, for a null map, removes it. Null and empty names
     * are ignored. The table is created on first use, so getCacheMap has to handle a null table.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if(filename != null && filename.length() > 0)
        {
            if(cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if(cacheMaps != null)
            {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns the map registered for a name. It returns null for an empty name, for an unknown
     * name, and before any map was ever registered.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap map = null;

        if(filename != null && filename.length() > 0 && cacheMaps != null)
        {
            map = cacheMaps.get(filename);
        }

        return map;
    }

    /**
     * Loads another cache file so that the loader receiver can fold it into the current one and
     * remove it; nothing changes here until that broadcast arrives. A file once marked not found
     * in preferences is skipped for good, as is the current file itself. filename must not be
     * null.
     */
    public final void mergeAndDeleteFile(String filename)
    {
        if(filename.length() > 0)
        {
            boolean notFound = false;

            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null)
                notFound = preferences.getBoolean("notfound_" + filename, false);

            if(!notFound)
            {
                if (!filename.equals(currentFilename))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME", filename);
                    intent.putExtra("com.example.studio.burung.puyuh.fighter.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Makes filename the current file. With no map registered under that name, a fresh empty map
     * is registered and the loader is started to fill it. With a map registered, that map is
     * reattached to this service's listeners and, when merge is true, receives the entries of the
     * outgoing map before becoming current.
     */
    private void switchCurrent(String filename, boolean merge)
    {
        AudioCacheMap map = getCacheMap(filename);

        // The new map is registered before the loader starts, so a later getCacheMap for this name
        // finds it instead of yielding null.
        if(map == null)
        {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusCallback;

            AudioCacheService.putCacheMap(filename, cacheMap);

            startLoader(filename);
        }
        else
        {
            map.mapListener = mapListener;
            map.statusListener = statusCallback;

            // The identity check avoids merging a map into itself when the registered map is
            // already the current one.
            if (merge && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);

            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * Switches the current cache file and does nothing for an empty name or for the name already
     * current. If a current file exists, its map is stored and saved under its name, then the
     * switch happens without merging. If no current file was set yet, the entries gathered so far
     * are merged into the new file's registered map. Example: with current "a" and a call for "b",
     * the "a" map is stored and saved, then "b" is either reused from cacheMaps or loaded.
     * filename must not be null.
     */
    public final void setCurrentFile(String filename)
    {
        if(filename.length() > 0)
        {
            if (cacheMap != null)
            {
                if(!filename.equals(currentFilename))
                {
                    if (currentFilename != null && currentFilename.length() > 0)
                    {
                        AudioCacheService.putCacheMap(currentFilename, cacheMap);

                        saveFile(currentFilename);
                    }
                    else
                    {
                        switchCurrent(filename, true);
                        return;
                    }
                }
                else
                    return;
            }

            switchCurrent(filename, false);
        }
    }

    /**
     * True when a status change, load or merge came after the start time of the last confirmed
     * save. Example: a save starts at 1000 and a change is stamped at 1200; after SAVED,
     * lastSaveTime is 1000, and 1200 > 1000 keeps the map marked as changed.
     */
    private boolean hasChanged()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adds a URI to the pending set and creates the set on first use; a URI already present is
     * kept once, since this is a set.
     */
    private void addPendingDownload(String fromUri)
    {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    /**
     * Membership test that handles null: a null URI or a missing set counts as not pending.
     */
    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Shortcut for bound clients. It reuses a cached copy when one is present and has no autoplay.
     */
    public final boolean downloadFile(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Builds the download notification once and returns the same builder afterwards. The channel
     * id matches the one created in onCreate, and setOnlyAlertOnce keeps repeated progress updates
     * silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Queues a download of fromUri into the cache. It returns true when the download is queued,
     * already pending, or already cached on disk, and false when there is no map, no URI or no
     * network. A cached entry whose file is gone falls through and is downloaded again. The
     * downloader's broadcasts, handled in FileDownloaderReceiver, move the item on from QUEUED.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if(isPending(fromUri))
            return true;

        // The builder is shared, so the previous download's file name is cleared from its text
        // before the notification is built.
        NotificationCompat.Builder builder =  getNotificationBuilder()
                .setContentText("");

        Notification notification = builder.build();

        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // Unless overwrite is set, an entry marked cached is reused only if its file still
            // exists; the caller then gets ALREADY_IN_CACHE with the path instead of a download.
            if(!overwrite && cacheMap.isCached(fromUri))
            {
                String path = cacheMap.getPath(fromUri);

                if(new File(path).exists())
                {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.mibeno.inc.burung.puyuh.fighter.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(intent);

                    return true;
                }
            }

            // With no network, false is returned and nothing counts as an active download.
            if(NetworkUtils.isAvailable())
            {
                // Only a download that is queued counts as active; the downloader's broadcasts
                // decrement the counter again.
                activeDownloads++;

                // Puts the service in the foreground with the download notification. Progress
                // updates post to the same id, so each one replaces it.
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // The cache directory is created on demand; mkdirs does nothing when the directory
                // already exists.
                new File(cacheMap.getDirectory()).mkdirs();

                // The map chooses the target path, and the path is stored before the downloader
                // starts, so getFilePath can answer for the item while it downloads.
                String toPath = cacheMap.createPath(fromUri);

                cacheMap.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", fromUri);
                intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download and comes back in every
                // downloader broadcast. FileDownloaderReceiver uses it to tell results for this
                // file from results for a file the service has switched away from.
                intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TIMESTAMP", System.currentTimeMillis());

                if(autoplayIntent != null)
                    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY_INTENT", autoplayIntent);

                intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.OVERWRITE", false);

                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.mibeno.inc.burung.puyuh.fighter.extra.UNACCEPTABLE_MIME_TYPES", list);

                startService(intent);

                // The URI is marked pending only after the downloader has been started.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Asks the downloader to cancel, only for an item in QUEUED or DOWNLOADING state; other
     * states, a null map or an empty URI do nothing. Status and counters are not touched here;
     * they change when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri)
    {
        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.CacheState state = cacheMap.getStatus(fromUri);

            if (state == CacheItem.CacheState.QUEUED
                    || state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", fromUri);
                intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TIMESTAMP", System.currentTimeMillis());

                intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Removes the downloaded copy of fromUri. It returns true when the entry was marked cached,
     * even if its path is empty and nothing is removed, and false when there is no map, no URI, no
     * network or no cached entry. An existing file is deleted on a background task whose callback
     * updates the map and broadcasts. A missing file only updates the map, with no broadcast. In
     * both cases the item ends uncached with status READY.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (NetworkUtils.isAvailable())
            {
                if (cacheMap.isCached(fromUri))
                {
                    final String toPath = cacheMap.getPath(fromUri);

                    if (toPath != null && toPath.length() > 0)
                    {
                        if (new File(toPath).exists())
                        {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                            {
                                @Override
                                public void onDeleted(boolean result)
                                {
                                    // After onDestroy there is no map left to update.
                                    if (cacheMap == null)
                                        return;

                                    if (result)
                                    {
                                        cacheMap.setCached(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                                        AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                                    }
                                    else
                                    {
                                        // The failure message includes the path, and
                                        // broadcastErrorMessage sends the URI as its FILE extra.
                                        String message = getString(R.string.unable_to_delete_file, toPath);

                                        AudioCacheService.this.broadcastErrorMessage(fromUri, message);
                                    }
                                }
                            });

                            deleter.execute(toPath);
                        }
                        else
                        {
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the item for a URI from the current map. With no map, as after onDestroy, it returns
     * CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(String fromUri)
    {
        if(cacheMap != null)
            return cacheMap.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    /**
     * These accessors and the setters below delegate to the current map; when the map is null, as
     * after onDestroy, they do nothing or answer false.
     */
    public final boolean hasCacheItem(String fromUri)
    {
        return (cacheMap != null) ? cacheMap.contains(fromUri) : false;
    }
    public final boolean isCached(String fromUri)
    {
        return (cacheMap != null) ? cacheMap.isCached(fromUri) : false;
    }

    public final void setCached(String fromUri, boolean value)
    {
        if(cacheMap != null)
            cacheMap.setCached(fromUri, value);
    }

    public final void setProgress(String fromUri, int progress)
    {
        if(cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public final void setStatus(String fromUri, CacheItem.CacheState state)
    {
        if(cacheMap != null)
            cacheMap.setStatus(fromUri, state);
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getFilePath(String fromUri)
    {
        return (cacheMap != null) ? cacheMap.getPath(fromUri) : "";
    }

    /**
     * Turns deletion results reported by AudioCacheMap into DELETED or ERROR broadcasts. It is
     * declared before the cacheMap field, so the field initializer below receives a listener that
     * already exists.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
    {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean result)
        {
            if(result)
            {
                broadcastDeleted(fromUri, toPath);

                return;
            }

            String message = getString(R.string.unable_to_delete_file, toPath);

            broadcastErrorMessage(fromUri, message);
        }
    };

    /**
     * The map for currentFilename. It is replaced by switchCurrent and by the merge path of the
     * loader receiver, and it is set to null in onDestroy; its status listener is attached in
     * onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Optional second listener that receives every status change after the broadcast has been
     * sent.
     */
    private CacheSession.Listener statusListener;

    /**
     * Attached to every map this service makes current. Each status change stamps lastChangeTime,
     * which is what makes hasChanged true, and is announced as STATUS_CHANGE with the state name
     * and the URI key.
     */
    private CacheSession.Listener statusCallback = new CacheSession.Listener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mibeno.inc.burung.puyuh.fighter.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.STATUS", state.name());
            intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            if(statusListener != null)
            {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Unregisters the receivers first, so no result broadcast reaches a service being torn down.
     * It then saves a changed map while cacheMap is still set, since startSaver needs it. Clearing
     * the save guard before saveIfChanged lets the final save start even if another save was in
     * flight. Detaching the listeners stops the map from calling back into this service
     * afterwards.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder built around this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Records in preferences that a cache file must not be merged again; mergeAndDeleteFile reads
     * the same key. apply writes in the background, so the flag is visible in memory at once but
     * may not be on disk yet.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles the saver's three outcomes. Each acts only when the name matches the save in flight,
     * so a result for an older or unknown save is ignored. Each then frees the save guard and
     * starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.studio.burung.puyuh.fighter.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename))
                {
                    // lastSaveTime is set only when the saver confirms the file being saved, to the
                    // time that save started, so changes made while it ran still count as unsaved.
                    // A cancelled or failed save leaves hasChanged() true.
                    lastSaveTime = savingTime;

                    // The app hears SAVED only after the save is confirmed.
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.mibeno.inc.burung.puyuh.fighter.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(newIntent);

                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);

                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example.studio.burung.puyuh.fighter.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename))
                {
                    // A cancelled save leaves lastSaveTime alone, and the app hears CANCELLED with
                    // the file name.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);

                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example.studio.burung.puyuh.fighter.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename))
                {
                    // A failed save sends the generic error, whose FILE extra is empty.
                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);

                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of recording a download into a cache file other than the current one.
     * Only a key that is still pending counts against activeDownloads. A key already removed by
     * FileDownloaderReceiver just gets its DOWNLOADED broadcast, and a CANCELLED or ERROR for it
     * is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.studio.burung.puyuh.fighter.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.example.studio.burung.puyuh.fighter.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.example.studio.burung.puyuh.fighter.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY", false);

                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Example: if the current map also holds the key, the DOWNLOADED branch of
                    // FileDownloaderReceiver already removed it and lowered the count, so this
                    // branch only rebroadcasts DOWNLOADED with the updater's path.
                    if (!isPending(key))
                    {
                        broadcastDownloaded(key, toPath);
                        return;
                    }

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // Reached for a URI that was downloaded for another file and is absent from
                    // the current map. Its key was still pending, so the count drops here.
                    broadcastDownloaded(key, toPath);

                    activeDownloads--;

                    // The count is clamped at zero. When no downloads remain, a changed map is
                    // saved and the foreground notification is removed (true removes it).
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.studio.burung.puyuh.fighter.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example.studio.burung.puyuh.fighter.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    if (!isPending(key))
                    {
                        return;
                    }

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.studio.burung.puyuh.fighter.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example.studio.burung.puyuh.fighter.extra.KEY");

                if (key != null && key.length() > 0)
                {
                    if (!isPending(key))
                    {
                        return;
                    }

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;

                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. With MERGE_AND_DELETE, the loaded file's map absorbs the current map
     * and becomes current under currentFilename, and the loaded file is deleted and marked not
     * found. Without it, only a LOADED for the current file is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.studio.burung.puyuh.fighter.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME");

                if(filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.studio.burung.puyuh.fighter.extra.MERGE_AND_DELETE", false);

                    if(mergeAndDelete)
                    {
                        boolean deleted = false;

                        if (filename != null && filename.length() > 0)
                        {
                            if (!filename.equals(currentFilename))
                            {
                                // Without a map registered under the loaded name, nothing is
                                // merged or deleted and no LOADED is sent.
                                AudioCacheMap newMap = getCacheMap(filename);

                                if (newMap != null)
                                {
                                    if(newMap != null)
                                    {
                                        newMap.mapListener = mapListener;
                                        newMap.statusListener = statusCallback;

                                        // The current map's entries go into the loaded map, which
                                        // then replaces it and is stored under the current name,
                                        // so the combined entries belong to the current file.
                                        if (newMap != cacheMap && cacheMap != null)
                                        {
                                            newMap.merge(cacheMap);
                                        }

                                        cacheMap = newMap;

                                        AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                    }

                                    // The cache file sits under its name in the app's private
                                    // files directory. It is deleted on a background task whose
                                    // result is not checked.
                                    File cacheFile = getFileStreamPath(filename);

                                    String cacheFilePath = cacheFile.getAbsolutePath();

                                    if(cacheFile.exists())
                                    {
                                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                                        {
                                            @Override
                                            public void onDeleted(boolean result)
                                            {

                                            }
                                        });

                                        deleter.execute(cacheFilePath);
                                    }

                                    // Marking the file not found keeps mergeAndDeleteFile from
                                    // loading it again. Removing its table entry drops the map,
                                    // which the current file now owns.
                                    markNotFound(AudioCacheService.this, filename);

                                    if (filename != null && filename.length() > 0)
                                    {
                                        if (cacheMaps != null)
                                            cacheMaps.remove(filename);
                                    }

                                    deleted = true;
                                }
                            }
                        }

                        if (deleted)
                        {
                            // The merge counts as a change, so the next save-if-changed writes the
                            // combined map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentFilename))
                    {
                        // A LOADED for the current file hands the name to switchCurrent with
                        // merging on. When a map is registered under the name and differs from the
                        // one in use, the map in use is merged into it. The change stamp then
                        // makes the result count as unsaved.
                        switchCurrent(filename, true);

                        if(filename.equals(pendingFilename))
                            pendingFilename = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.studio.burung.puyuh.fighter.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if ("com.example.studio.burung.puyuh.fighter.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.studio.burung.puyuh.fighter.extra.MERGE_AND_DELETE", false);

                // For a merge, a missing file is marked not found so mergeAndDeleteFile does not
                // try it again; the normal load guard is left alone.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);

                    return;
                }

                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.example.studio.burung.puyuh.fighter.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.studio.burung.puyuh.fighter.extra.MERGE_AND_DELETE", false);

                // An error in a merge load is dropped without a broadcast. Only an error for the
                // load in flight is reported and frees the guard.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the downloader's results. A result is applied to the current map when its
     * AUDIO_CACHE_FILENAME matches the current file or the current map already holds the URI. Once
     * a finished, cancelled or failed result passes that test, it lowers activeDownloads when the
     * URI was pending or the download belonged to the current file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUDIO_CACHE_FILENAME");

            // The cache file name the download was started for. It differs from currentFilename
            // when the current file was switched while the download ran.
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);

            // Adding the URI to the pending set again changes nothing when it is already there,
            // since the set holds each URI once.
            if ("com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                    && (isCurrentFile || cacheMap.contains(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    addPendingDownload(fromUri);

                    Intent newIntent = new Intent();
                    newIntent.setAction("com.mibeno.inc.burung.puyuh.fighter.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", fromUri);
                    newIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(newIntent);
                }
            }
            // This test starts a new if chain instead of continuing the one above, but the actions
            // are distinct, so at most one branch runs for an intent.
            if ("com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TO_PATH");

                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY", false);

                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // decrementFlag is read before the URI leaves the pending set. If it were
                        // read afterwards, isPending would be false and the count would drop only
                        // for current-file downloads.
                        boolean decrementFlag = isCurrentFile || isPending(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (decrementFlag)
                        {
                            activeDownloads--;

                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // A download started for another cache file is also recorded in that file
                    // through AudioCacheUpdater, even when the current map took it as well.
                    if (!isCurrentFile)
                    {
                        String toPath = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TO_PATH");

                        // the download belongs to another cache file, so it is recorded there
                        if (filename != null && !filename.isEmpty())
                        {
                            if (fromUri != null && !fromUri.isEmpty())
                            {
                                if (toPath != null && !toPath.isEmpty())
                                {
                                    Intent iUpdater = new Intent("com.example.studio.burung.puyuh.fighter.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);

                                    // The original extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                    // are copied first. The updater's SAVED broadcast can then
                                    // fire the autoplay intent, unless the branch above already
                                    // did. The three explicit extras after this one override any
                                    // copies with the same keys.
                                    if (intent != null)
                                        iUpdater.putExtras(intent.getExtras());
                                    // Removing the flag makes the updater receiver read AUTOPLAY
                                    // as false for a URI whose autoplay the current-map branch
                                    // handled.
                                    if (cacheMap.contains(fromUri))
                                        iUpdater.removeExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY");

                                    iUpdater.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUDIO_CACHE_FILENAME", filename);
                                    iUpdater.putExtra("com.example.studio.burung.puyuh.fighter.extra.KEY", fromUri);
                                    iUpdater.putExtra("com.example.studio.burung.puyuh.fighter.extra.PATH", toPath);

                                    // Started as a foreground service on API 26 and later through
                                    // ContextCompat.
                                    ContextCompat.startForegroundService(AudioCacheService.this, iUpdater);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                    && (isCurrentFile || cacheMap.contains(fromUri)))
                {
                    long progressBytes = intent.getLongExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TOTAL_BYTES", 0);

                    String mTitle = "";

                    String toPath = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TO_PATH");

                    // The notification text is the file name: everything after the last '/' or,
                    // failing that, the last backslash. Example: "cache/a/song.mp3" gives
                    // "song.mp3"; a path with neither separator is used whole.
                    if (toPath != null)
                    {
                        int pos = toPath.lastIndexOf('/');

                        if (pos < 0)
                            pos = toPath.lastIndexOf('\\');

                        if (pos >= 0)
                            mTitle = toPath.substring(pos + 1);
                        else
                            mTitle = toPath;
                    }

                    // The byte counts are cast to int for the progress bar. Posting to the same id
                    // as startForeground makes each update replace the foreground notification.
                    NotificationCompat.Builder builder =  getNotificationBuilder()
                            .setContentText(mTitle)
                            .setProgress((int) totalBytes, (int) progressBytes, false);

                    Notification notification = builder.build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                    && (isCurrentFile || cacheMap.contains(fromUri)))
                {
                    // A cancelled download keeps its entry, marked CANCELLED. The pending set and
                    // the count change only for a pending URI or a current-file download.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                    boolean decrementFlag = isCurrentFile || isPending(fromUri);

                    if (decrementFlag)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0
                    && (isCurrentFile || cacheMap.contains(fromUri)))
                {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    // A message from the downloader is sent as the FILE extra of ERROR; without
                    // one, the generic error with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.mibeno.inc.burung.puyuh.fighter.AudioCache.broadcast.ERROR");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILE", errorMessage);
                        broadcaster.sendBroadcast(newIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    boolean decrementFlag = isCurrentFile || isPending(fromUri);

                    if (decrementFlag)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Announces a finished download with its source URI and local path. Both direct downloader
     * results and updater results use it.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mibeno.inc.burung.puyuh.fighter.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", fromUri);
        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Announces that a cache file finished loading or was merged into the current one.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mibeno.inc.burung.puyuh.fighter.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Announces a cancelled save or load for a file name.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mibeno.inc.burung.puyuh.fighter.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Announces a removed cached file, whether deleteCachedFile's task deleted it or the map
     * reported it.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mibeno.inc.burung.puyuh.fighter.AudioCache.broadcast.DELETED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", fromUri);
        newIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(newIntent);
    }

    /**
     * Generic failure with an empty FILE extra, for failures that carry no message.
     */
    final void broadcastError()
    {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mibeno.inc.burung.puyuh.fighter.AudioCache.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILE", "");
        broadcaster.sendBroadcast(newIntent);
    }

    /**
     * Failure with a message. The callers in this class pass the source URI as filename, so FILE
     * holds a URI.
     */
    final void broadcastErrorMessage(String filename, String errorMessage)
    {
        Intent newIntent = new Intent();
        newIntent.setAction("com.mibeno.inc.burung.puyuh.fighter.AudioCache.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.ERROR_MESSAGE", errorMessage);
        newIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FILE", filename);
        broadcaster.sendBroadcast(newIntent);
    }
}
