/*
 * Runs playlist work on a background queue: LOAD reads a stored playlist through a PlaylistStore
 * and checks its age, EXPAND rebuilds the current playlist with tracks taken from string-array
 * resources through a PlaylistBuilder, and SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus in a field and in shared preferences, so other components can poll it
 * through the static getStatus helpers. Each outcome is reported as a local broadcast carrying
 * filename, playlist id or status extras. The static currentPlaylist passes the playlist between
 * steps: a successful load or expand replaces it, and expand and save read it. A CANCEL intent is
 * caught in onStartCommand on the main thread, ahead of the queue, and flags the running store or
 * builder.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mibeno.inc.burung.puyuh.fighter.Playlist.PlaylistBuilder;
import com.mibeno.inc.burung.puyuh.fighter.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on its worker thread, while onStartCommand and
 * onDestroy run on the main thread, so the state shared between them is kept in volatile fields.
 */
public class Audio221889_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.action.CANCEL";
	// intent extras, parameters
	static final String EXTRA_PLAYLIST_ID = "com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE = "com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file in which setStatus keeps the latest status name under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager";

	// 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives one service instance; EXPAND and SAVE read it, and successful loads
	 * and expands replace it.
	 */
	private static Playlist currentPlaylist = null;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore playlistLoader = null;
	private volatile PlaylistBuilder playlistExpander = null;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so LOAD and EXPAND intents
	 * handled later by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio221889_PlaylistManager() {
		super(Audio221889_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The local manager delivers broadcasts only to receivers registered in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any load or expand of a playlist that is still running
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null)
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.requestedAction = PlaylistStore.StoreAction.CANCEL;
			}
		}
		if ((playlistExpander != null)
				&& ((playlistExpander.isRunning() || playlistExpander.isPending()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent is queued, so a CANCEL takes effect while an earlier
			// intent is still inside onHandleIntent; the CANCEL intent still goes on to the queue,
			// where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel loading of a playlist if the playlist store is
				// currently loading the playlist.
				if (playlistLoader != null) {
					playlistLoader.requestedAction = PlaylistStore.StoreAction.CANCEL;
				}
				// Cancel expanding of the playlist if the playlist builder is
				// currently expanding the playlist.
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without EXTRA_MAX_AGE the 24-hour default applies.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns and wins over its result,
					// even when a playlist was read; the builder check also sees a builder left by
					// an earlier EXPAND in this instance.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						handleLoadSuccess(p, filename);
					} else {
						// A null playlist leaves the reason in status as set by loadPlaylist, such
						// as STALE, NOT_FOUND or ERROR_LOADING, and handleLoadFailure sends it on.
						handleLoadFailure(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change which
				// playlist is expanded partway through.
				final Playlist originalPlaylist = currentPlaylist;
				String playlistId = null;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					// A missing resource-id extra becomes 0, which getStringArray cannot resolve,
					// so callers supply all four ids.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off here; a missing filename with the flag
					// set is turned away later by savePlaylist as ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the original id and name, and title, author,
								// description and image are copied over below, so those carry into
								// the expanded playlist.
								playlistExpander = new PlaylistBuilder(
										originalPlaylist.id, originalPlaylist.name);
								if (playlistExpander != null) {
									final String[] filenames = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descrs = resources
											.getStringArray(descrResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									final PlaylistBuilder expander = playlistExpander;
									expander.title = originalPlaylist.title;
									expander.author = originalPlaylist.author;
									expander.description = originalPlaylist.description;
									expander.image = originalPlaylist.image;
									expandedPlaylist = expander.addTracks(filenames, titles,
											descrs, trackTypes)
											.build();
								}
							}
						}
					}
					// A cancel that arrives during addTracks or build is reported as cancelled
					// even when a playlist came back.
					if ((playlistExpander != null)
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);							
							// AudioService is told, with the original playlist rather than the
							// expanded one, before handleExpandSuccess replaces currentPlaylist.
							AudioService.onPlaylistExpanded(originalPlaylist);							
							handleExpandSuccess(expandedPlaylist);
							// The save runs after the EXPANDED broadcast, so status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, and the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// When the static playlist is null, savePlaylist reports ERROR_SAVING.
				final Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the stored playlist only when the store loaded without cancel or failure and is
	 * fresh enough; otherwise it returns null with the reason in status, except that a cancelled
	 * load leaves status at LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		playlistLoader = new PlaylistStore();
		if (playlistLoader != null) {
			try {
				// The time is read before the load, so how long loading takes does not add to the
				// cache's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// we have a cache file that is possibly fresh
					final long ageOfCache = now - playlistLoader.timestamp;
					// A maxAge of 0 or less accepts any timestamp. With maxAge 86400000 and a
					// timestamp 90000000 ms before now, the age of 90000000 is over the limit and
					// gives STALE; a timestamp later than now gives a negative age, also STALE.
					if ((maxAge > 0) && (ageOfCache < 0 || ageOfCache > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before handleLoadSuccess
						// broadcasts it.
						AudioService.onPlaylistLoaded(p);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * The new store also becomes playlistLoader, so CANCEL and onDestroy act on it during the
	 * save. Success broadcasts SAVED with the filename and returns early; a null playlist, a null
	 * or empty filename or an IOException fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistStore(p);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(
						EXTRA_FILENAME,
						filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void handleExpandSuccess(Playlist p) {
		if (p != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before the broadcast, so a receiver that calls getCurrentPlaylist gets the
			// expanded playlist.
			currentPlaylist = p;
			broadcast.putExtra(
					Audio221889_PlaylistManager.EXTRA_PLAYLIST_ID,
					p.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void handleLoadSuccess(Playlist p, String filename) {
		if (p != null) {
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			// The loaded broadcast carries both the filename that was asked for and the playlist
			// id read from it.
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(Audio221889_PlaylistManager.EXTRA_PLAYLIST_ID,
					p.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void handleLoadFailure(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a stale cache from a missing file or a read error.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The preference copy is written at once with commit, so getStatus can read it from any
	 * context, even with no service running.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		final SharedPreferences sp = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(PREF_STATUS, s.name());
				e.commit();
			}
		}
	}

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Gives UNKNOWN when nothing is stored; the stored value comes from setStatus as an enum name,
	 * which valueOf maps back.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = c.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			String statusName = sp.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the stored status, not the instance field, so callers need no reference to the
	 * service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds the explicit LOAD intent for this service; a caller can overwrite EXTRA_MAX_AGE on
	 * the returned intent to demand a fresher cache.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio221889_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 accepts the stored playlist whatever its age
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}

	/**
	 * The current status name always goes with the error, so receivers can tell a cancellation
	 * from a failure; filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio221889_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Shared by the action and broadcast constants above but not by the EXTRA_ keys, which use a
	 * shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.";
	}
}
