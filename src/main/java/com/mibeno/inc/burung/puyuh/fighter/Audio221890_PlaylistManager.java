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

/***
 * A background service for loading, expanding and saving playlists without
 * blocking the user interface.
 * 
 * Results and errors are reported with local broadcasts. The current status is
 * also stored in shared preferences so other components can query it.
 * 
 * A CANCEL action stops any load or expand operation that is in progress.
 ***/

public class Audio221890_PlaylistManager extends IntentService
{

    /***
     * State tracking for loading, saving and expanding.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN and is overwritten only through setStatus, which also mirrors the value
     * into shared preferences; broadcastError reads this field, so set the status before
     * broadcasting an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /***
     * Local broadcast manager for sending intents
     */
    private LocalBroadcastManager localBroadcastManager;

    /***
     * Holds a reference to the IO task used to load or save a playlist. We keep
     * this here mainly so we can cancel it while its running.
     */
    private volatile Playlist.PlaylistStore mLoader;

    /***
     * Holds a reference to the expand task used to expand a playlist. We need to
     * do this so we can later cancel it.
     */
    private volatile Playlist.PlaylistBuilder mExpander;

    /***
     * The last successfully loaded or expanded playlist, or null if there is
     * none.
     */
    private static Playlist currentPlaylist;

    public Audio221890_PlaylistManager() {
        super("Audio221890_PlaylistManager");
    }

    /***
     * Sets the playlist reference held by this class.
     * 
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio221890_PlaylistManager.currentPlaylist = playlist;
    }

    /***
     * Gets the current playlist.
     * 
     * @return currentPlaylist or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /***
     * Gets a reference to the local broadcast manager used to report results.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel a pending load operation, unless we are in the middle of saving.
        if (status != PlaylistStatus.SAVING && mLoader != null) {
            // A loader that is saving is left alone so that a write is not cut off halfway
            // through; only a pending or running load is told to cancel.
            if (mLoader.isPending() || mLoader.isRunning())
                mLoader.requestedAction = Playlist.PlaylistStore.StoreAction.CANCEL;
        }

        // Cancel a pending expand operation.
        if (mExpander != null) {
            if (mExpander.isPending() || mExpander.isRunning())
                mExpander.cancel();
        }

        super.onDestroy();
    }

    /***
     * Handles cancellation intents as soon as they arrive, outside the worker
     * thread, so that work in progress can be stopped. Other intents are handled
     * in the generic IntentService manner on the worker thread.
     * 
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A CANCEL intent sets the flag and signals both tasks at once, before it is queued,
            // because the worker thread may still be busy with an earlier intent. It is still
            // passed on to the superclass, and onHandleIntent ignores it there.
            if ("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (mLoader != null)
                    mLoader.requestedAction = Playlist.PlaylistStore.StoreAction.CANCEL;
                if (mExpander != null)
                    mExpander.cancel();
                // stopSelf leads to onDestroy, which cancels any pending or running task a second
                // time.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /***
     * Handles the load, expand and save actions on the worker thread so the
     * user interface stays responsive.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // --------------------------------------
            // Load playlist.
            // --------------------------------------
            if ("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the maximum age is one day.
                long maxAgeMillis = intent.getLongExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty file name is reported as ERROR_LOADING without touching the
                // disk.
                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns because the flag or the tasks
                    // may have been cancelled from onStartCommand while the load was running. The
                    // stale mExpander from an earlier expand also counts here.
                    if (cancelled || (mLoader != null && mLoader.isCancelled())
                            || (mExpander != null && mExpander.isCancelled())) {

                        // We were cancelled while loading, so we ignore this
                        // load operation and return.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        // A null result covers NOT_FOUND, STALE, ERROR_LOADING, and a failed
                        // loader. The status name is sent along so that receivers can tell these
                        // cases apart.
                        if (playlist == null) {

                            // No playlist could be loaded; the status tells why.
                            Intent loadError = new Intent();
                            loadError.setAction("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loadError.addCategory(Intent.CATEGORY_DEFAULT);
                            loadError.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.STATUS", status.name());
                            loadError.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", filename);
                            localBroadcastManager.sendBroadcast(loadError);

                        } else {

                            // The loaded playlist becomes the current one.
                            if (playlist != null) {
                                Intent playlistLoaded = new Intent();
                                playlistLoaded
                                        .setAction("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static current playlist is replaced only on a successful,
                                // fresh load.
                                Audio221890_PlaylistManager.currentPlaylist = playlist;
                                playlistLoaded.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", filename);
                                playlistLoaded
                                        .putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                localBroadcastManager.sendBroadcast(playlistLoaded);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                // --------------------------------------
                // Expand playlist.
                // --------------------------------------
            } else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // There must be a current playlist to expand.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    Playlist newPlaylist = null;
                    String originalId = originalPlaylist.id;

                    // Resource ids of the string arrays describing the tracks.
                    int filesResId = intent.getIntExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // The file name lets us save the expanded playlist afterwards.
                    String filename = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME");

                    // We only save an expanded playlist if the caller asked for it.
                    boolean shouldSaveAfterwards = false;
                    // A null file name also passes this check, so saving can be requested with no
                    // name. In that case savePlaylist reports ERROR_SAVING.
                    if (!"".equals(filename))
                        shouldSaveAfterwards = intent.getBooleanExtra(
                                "com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // -- Expand the playlist to a new one built from the
                    // resource arrays.
                    if (cancelled) {
                        // Same deal as with load above.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        newPlaylist = null;
                        return;
                    } else if (originalPlaylist != null) {

                        final Resources res = getResources();
                        if (res != null) {
                            mExpander = new Playlist.PlaylistBuilder(
                                    originalPlaylist.id, originalPlaylist.title);

                            if (mExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // So we don't lose any of the original metadata,
                                // we set that on the expander builder as well.
                                Playlist.PlaylistBuilder expander = mExpander;
                                expander.description = originalPlaylist.description;
                                expander.source = originalPlaylist.source;
                                expander.category = originalPlaylist.category;
                                expander.image = originalPlaylist.image;

                                newPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // -- Post-run cleanup and notification
                    if (mExpander != null && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The listener receives the original playlist and not the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (newPlaylist != null) {
                            Intent expandComplete = new Intent();
                            expandComplete
                                    .setAction("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandComplete.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before saving, so a
                            // later SAVE action writes the expanded version.
                            Audio221890_PlaylistManager.currentPlaylist = newPlaylist;
                            expandComplete
                                    .putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandComplete);
                        }

                        // Save the expanded playlist if requested.
                        if (shouldSaveAfterwards) {
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                // --------------------------------------
                // Save playlist.
                // --------------------------------------
            } else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.action.SAVE".equals(action)) {
                // The SAVING status keeps onDestroy from cancelling this store while it writes. A
                // null current playlist or file name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);

                // --------------------------------------
                // Cancel.
                // --------------------------------------
            } else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /***
     * Loads a playlist from disk.
     * 
     * @param filename
     * @param maxAgeMillis
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Any earlier store is replaced here, so onDestroy and a CANCEL act only on the latest
        // load or save.
        mLoader = new Playlist.PlaylistStore();
        Playlist playlist = null;

        if (mLoader != null) {
            try {
                // The time is read before the load, so the load's own duration does not count
                // toward the playlist's age.
                long nowMillis = System.currentTimeMillis();
                mLoader.load(this, filename);

                // Stop here if the loader was cancelled or failed; a failure is recorded as
                // ERROR_LOADING.
                if (mLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (mLoader.isCancelled() || mLoader.isFailed())
                    return playlist;

                // The playlist is stale if it is older than the allowed age or
                // its time stamp lies in the future.
                long playlistAge = nowMillis - mLoader.timestamp;
                // A maximum age of 0 or less turns the age check off. With the 24-hour default, a
                // playlist saved 25 hours ago is STALE, and so is one whose time stamp is 1 ms in
                // the future.
                if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);

                } else {
                    playlist = mLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The FRESH status is set before the listener is called, so a listener that
                    // reads the stored status sees FRESH.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                // A missing file is an expected case, so no stack trace is
                // printed.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /***
     * Saves the playlist to a local file. We broadcast messages around the
     * success or failure of this operation.
     * 
     * @param playlist
     *        The playlist entity we want to save.
     * @param filename
     *        The name of the file we want to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader reference, so a CANCEL that arrives during the save sets
            // the action on this store instead.
            mLoader = new Playlist.PlaylistStore(playlist);
            if (mLoader == null) {
                return;
            }

            try {
                mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saveComplete = new Intent();
                saveComplete.setAction(
                        "com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saveComplete.addCategory(Intent.CATEGORY_DEFAULT);
                saveComplete.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(saveComplete);
                // The return skips the error branch below; every other path, including an
                // IOException, falls through to ERROR_SAVING.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    public static String getActionPrefix() {
        return "com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.";
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously so that static readers in other components see the
                // new status right away.
                edit.commit();
            }
        }
    }

    /***
     * Returns the last status stored in the shared preferences.
     * 
     * @return
     */
    static PlaylistStatus getStatus(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = w
                .getSharedPreferences("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus
                    .valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /***
     * Returns true if there is an expand task running.
     * 
     * @return
     */
    static boolean isExpanding(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = w
                .getSharedPreferences("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus
                    .valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = w
                .getSharedPreferences("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus
                    .valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        // EXPANDING also counts as loading here.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if the service is busy saving or expanding a playlist.
     * 
     * @param w
     *        Context to request preferences from
     * @return true if the stored status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = w
                .getSharedPreferences("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus
                    .valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        boolean result = false;
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /***
     * Makes an Intent that'll load a given playlist in the background. The
     * maximum age is set to 0, so the playlist is never treated as stale.
     * 
     * @param context
     *        Android application context in which you're working.
     * @param filename
     *        Name of the file the playlist is loaded from.
     * @return Intent you can pass to {@link #startService(Intent)}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.action.LOAD", null, context,
                Audio221890_PlaylistManager.class);
        loadIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the stale check in loadPlaylist.
        loadIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return loadIntent;
    }

    /***
     * Broadcasts an error message with the current status.
     * 
     * @param filename
     * @param originalId
     */
    private void broadcastError(String filename, String originalId) {
        Intent errorMessage = new Intent();
        errorMessage
                .setAction("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.broadcast.ERROR");
        errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read as it is now, so callers must set it first.
        errorMessage.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorMessage.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", filename);

        // When expanding a playlist there is no file name, so the playlist ID
        // tells receivers which playlist this message applies to.
        if (originalId != null)
            errorMessage.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.PLAYLIST_ID", originalId);
        localBroadcastManager.sendBroadcast(errorMessage);
    }

}
