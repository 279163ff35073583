package com.mibeno.inc.burung.puyuh.fighter;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio221892_PlaylistManager extends IntentService {

    /**
     * Action strings and broadcast strings share this prefix so receivers can filter on the exact
     * action names built from it.
     */
    private static final String ACTION_PREFIX = "com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    private static final String EXTRA_PREFIX = "com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistStore store;
    private volatile PlaylistStatus state = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelRequested;
    /* NOTE: this service maintains only a singular playlist and builder variable in
       its address space in the (very likely) event that the OS loads it into memory and
       visits it several times. However, in the absence of any provision for simultaneously
       maintaining multiple Playlist objects in the address space of this service instance,
       collisions are likely. For this reason, the calling component will have to invoke the
       EXPAND, CANCEL (and very likely the SAVE intents) in quick succession such that each
       Playlist that is loaded is quickly expanded, cached by AudioService and optionally
       persisted.
     */
    private static Playlist currentPlaylist; // this will only hold the most recently loaded or expanded playlist

    /**
     * The name given to super names the worker thread that IntentService creates.
     */
    public Audio221892_PlaylistManager() {
        super("Audio221892_PlaylistManager");
    }

    /**
     * Gets the current playlist loaded in RAM.
     * @return the current (expanded) playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Audio221892_PlaylistManager.currentPlaylist;
    }
    /**
     * Sets the current playlist loaded in RAM.
     * @param currentPlaylist the current (expanded) playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio221892_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Get the status of this service
     * @param asker the component that is asking for the current state of the service.
     * @return the last stored state, or UNKNOWN if none was stored.
     */
    static PlaylistStatus getState(ContextWrapper asker) {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                asker.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored state lives in SharedPreferences so other components can read it without
        // binding to the service; it survives process restarts, so a value such as LOADING may
        // remain from a run that never finished.
        if (settings != null && settings.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            state = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return state;
    }

    /**
     * Check if a playlist is being currently built from resources.
     * @param asker the component that is asking for the current state of the service.
     * @return true if in the process of expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper asker) {
        return ((getState(asker)) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if a playlist is being currently loaded from a file or being built from resources.
     * @param asker the component that is asking for the current state of the service.
     * @return true if in the process of loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper asker) {
        PlaylistStatus state = getState(asker);
        return (state == PlaylistStatus.LOADING) || (state == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if a playlist is being currently saved to a file or being built from resources.
     * @param asker the component that is asking for the current state of the service.
     * @return true if a playlist is being saved off to disk or being built, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper asker) {
        PlaylistStatus state = getState(asker);
        return (state == PlaylistStatus.SAVING) || (state == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Results are sent through LocalBroadcastManager, so only receivers registered within this
        // app's process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onDestroy() {
        // A store that is already saving is left to finish so the file on disk is not left half
        // written; only loads and pending stores are asked to cancel.
        if (state != PlaylistStatus.SAVING && store != null) {
            // should not cancel a partial save.
            if (store.isPending() || store.isRunning()) {
                store.requestedAction = Playlist.PlaylistStore.StoreAction.CANCEL;
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here rather than in onHandleIntent because this runs on the main
        // thread as soon as the intent arrives, while onHandleIntent would only see it after every
        // queued request ahead of it. The flag stays set for the life of this instance, so later
        // LOAD and EXPAND requests end as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // can't actually stop Android from holding a service intent in its internal queue
            // but we can stop further processing and a flag will be set so that further intents
            // will halt early
            cancelRequested = true;
            if (store != null) {
                store.requestedAction = Playlist.PlaylistStore.StoreAction.CANCEL;
            }
            if (builder != null) {
                builder.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Create a load request using the supplied parameters.
     *
     * @param context          The context to utilize.
     * @param filenameToLoad Name of the file to be loaded off disk.
     * @return the intent that can subsequently be started either via startService() or setResult()
     */
    static Intent createLoadIntent(Context context, String filenameToLoad) {
        // The component class is set explicitly, so the intent reaches this service alone and is
        // not resolved through intent filters.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio221892_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filenameToLoad);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't care how old a playlist is when loading off disk
        return intent;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setState(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no maximum age is supplied, a loaded playlist older than one day is
                // treated as stale; createLoadIntent passes 0 to turn the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setState(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // blocks this worker thread until loading completes
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the blocking load returns, so a CANCEL sent
                // mid-load still yields CANCELLED_LOADING rather than a loaded broadcast, even if
                // the store finished reading the file.
                if (cancelRequested || (store != null && store.isCancelled())
                    || (builder != null && builder.isCancelled() )) {
                    setState(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loadedPlaylist != null) {
                        final Intent broadcastLoaded = new Intent();
                        broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist; // cache loaded playlist
                        broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        /* Broadcast that playlist was successfully loaded intent to anyone who will listen. */
                        broadcastManager.sendBroadcast(broadcastLoaded);
                    } else {
                        final Intent broadcastNotLoaded = new Intent();
                        broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastNotLoaded.putExtra(EXTRA_STATUS, state.name());
                        broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastNotLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setState(PlaylistStatus.EXPANDING);
                Playlist builtPlaylist = null;
                final String expansionFilename;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                Resources resources = null;
                boolean savePlaylistAfterBuilding = false;
                // EXPAND works from the playlist left by the most recent LOAD or EXPAND, so a LOAD
                // must have succeeded before this intent is sent.
                Playlist currentPlaylist = Audio221892_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setState(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String error_broadcast_playlistid = currentPlaylist.id;
                // extract bundle stuff from intent
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                expansionFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs a filename; an empty name turns it off, while a
                // null name still reads the extra and savePlaylist then reports ERROR_SAVING.
                savePlaylistAfterBuilding = (!("".equals(expansionFilename))) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                if (cancelRequested) {
                    setState(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if ((resources = getResources()) != null) {
                    builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                    if (builder != null) {
                        String[] audio_filenames = resources.getStringArray(filesResId);
                        String[] audio_titles = resources.getStringArray(titlesResId);
                        String[] audio_descriptions = resources.getStringArray(descriptionsResId);
                        String[] audio_types = resources.getStringArray(trackTypesResId);
                        builder.category = currentPlaylist.category;
                        builder.author = currentPlaylist.author;
                        builder.description = currentPlaylist.description;
                        builder.version = currentPlaylist.version;
                        builtPlaylist = builder.addTracks(audio_filenames, audio_titles, audio_descriptions, audio_types)
                                .build();
                    }
                }
                // A builder cancelled from onStartCommand or onDestroy wins over a playlist that
                // was built anyway, so a cancelled expansion is never broadcast as expanded.
                if (builder != null && builder.isCancelled()) {
                    setState(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, error_broadcast_playlistid);
                } else if (builtPlaylist == null) {
                    setState(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, error_broadcast_playlistid);
                } else {
                    setState(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (builtPlaylist != null) {
                        final Intent broadcastExpanded = new Intent();
                        broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one in the shared cache, so a
                        // later SAVE without an EXPAND first writes this expanded version.
                        Audio221892_PlaylistManager.currentPlaylist = builtPlaylist; // cache expanded playlist.
                        broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastExpanded);
                    }
                    if (savePlaylistAfterBuilding) {
                        savePlaylist(builtPlaylist, expansionFilename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                final String saveFilename;
                setState(PlaylistStatus.SAVING);
                // extract the filename from intent
                saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // This reads the static cache, whichever playlist was loaded or expanded last.
                savePlaylist(currentPlaylist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    // Loads a playlist file, rejecting it if it is older than the given maximum age
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist loadedPlaylist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled load leaves the state as LOADING and returns null, which the caller
                // reports as cancelled; a failed one is recorded as ERROR_LOADING.
                if (store.isCancelled() || store.isFailed()) {
                    if (store.isFailed()) {
                        setState(PlaylistStatus.ERROR_LOADING);
                    }
                } else if (maxAgeInMillisecs > 0 &&
                        ((now - store.timestamp) < 0L || (now - store.timestamp) > maxAgeInMillisecs)) {
                    setState(PlaylistStatus.STALE);
                } else {
                    loadedPlaylist = store.read(this);
                    setState(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                setState(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setState(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo) {
        // A null playlist or a null or empty filename skips the save and falls through to the
        // ERROR_SAVING broadcast below.
        if (playlistToSave != null && (filenameToSaveTo != null && !("".equals(filenameToSaveTo)))) {
            setState(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlistToSave);
            if (store != null) {
                try {
                    store.save(this, filenameToSaveTo);
                    setState(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filenameToSaveTo);
                    broadcastManager.sendBroadcast(broadcast);
                    // Returning here keeps a successful save from reaching the error path after
                    // the try block.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setState(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameToSaveTo, null);
    }

    private void setState(PlaylistStatus state) {
        this.state = state;
        // commit() writes synchronously so that a caller of getState sees the new state as soon as
        // this returns; it runs on the worker thread, so blocking here does not stall the UI.
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, state.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current state name, so receivers tell failures apart
     * by EXTRA_STATUS; the filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistIdIn) {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, state.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistIdIn != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistIdIn);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

}
