/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND rebuilds the in-memory playlist from four string-array resources and can then
 * save it, and SAVE writes the in-memory playlist to a file. The current playlist is held in a
 * static field, so it outlives each service instance; getPlaylist, setPlaylist and each finished
 * job read or replace it. Every step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, which readStatus and its helpers read back. Results go out as local
 * broadcasts whose extras carry the filename, the playlist ID or the status name. CANCEL is
 * handled on the main thread in onStartCommand by flagging the running store or builder.
 */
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

public class Audio221891_PlaylistManager extends IntentService
{

	// Broadcasts
	private static final String BROADCAST_BASE =
		getActionPrefix()+"broadcast.";
	
	/**
	 * These actions share BROADCAST_BASE, which calls getActionPrefix directly because ACTION_BASE
	 * is declared further down and static fields are initialised in textual order.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_BASE+"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_BASE+"PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_BASE+"PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_BASE+"PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_ERROR =
		BROADCAST_BASE+"ERROR";
	
	/**
	 * Written only by saveStatus, and volatile because onDestroy reads it on the main thread while
	 * onHandleIntent changes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio221891_PlaylistManager()
	{
		// The superclass uses this name for the worker thread that runs onHandleIntent.
		super("Audio221891_PlaylistManager");
	}
	
	/**
	 * Replaces the shared playlist that EXPAND and SAVE act on; a later LOAD or EXPAND overwrites
	 * it again.
	 */
	static void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
	}

	static Playlist getPlaylist()
	{
		return playlist;
	}
	
    
    private LocalBroadcastManager broadcastManager;
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Set here because onCreate runs before any intent is handled, and every broadcast in this
		// class is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	
	@Override
	public void onDestroy()
	{
		// A load that is still pending or running is told to cancel, but while the status is
		// SAVING the store is left to finish writing; a running or pending builder is cancelled in
		// either case.
		if (status != PlaylistStatus.SAVING
			&& playlistLoader != null
			&& (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.requestedAction = Playlist.PlaylistStore.StoreAction.CANCEL;
		}
		
		if (playlistExpander != null
			&& (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	// This runs on the main thread, so CANCEL takes effect at once instead of waiting behind
    	// the job that onHandleIntent is running.
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		
            if (CANCEL.equals(action))
            {
            	// Stays set for the rest of this service instance; LOAD and EXPAND check it, SAVE
            	// does not.
            	cancelled = true;
            	if (playlistLoader != null)
            	{
					// Stop writing or close if reading
            		playlistLoader.requestedAction = Playlist.PlaylistStore.StoreAction.CANCEL;
            	}

            	if (playlistExpander != null)
            	{
            		playlistExpander.cancel();
            	}
            	
            	// Stops the whole service, and onDestroy then repeats the cancel on any load that
            	// is still pending.
            	stopSelf();
            }
    	}

		// The superclass queues the intent for onHandleIntent, so CANCEL also arrives there, where
		// it does nothing.
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		
            if (LOAD.equals(action))
            {
            	// The status is stored before any file work, so isLoadingOrExpanding reports true
            	// for the whole load.
            	saveStatus(PlaylistStatus.LOADING);

            	String filename = intent.getStringExtra(
            		EXTRA_FILENAME);
            	
                // With no extra given, the default is one day.
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillis =
                	intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
            	
    			// A null or empty filename skips loading and reports ERROR_LOADING instead.
    			if (filename != null
    				&& !"".equals(filename))
    			{
    				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, unless the store
    				// was cancelled, and returns null whenever no playlist was read; the cancel
    				// check that follows overrides all of these with CANCELLED_LOADING.
    				Playlist loadedPlaylist =
    					loadPlaylist(filename,maxAgeMillis);
    				
					// Check if cancelled while loading playlist
					if (cancelled
						|| (playlistLoader != null
						&& playlistLoader.isCancelled()
						|| (playlistExpander != null
						&& playlistExpander.isCancelled())))
					{
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
						return;
					}
					
					
    				if (loadedPlaylist != null)
    				{
		            	// Playlist was loaded ok
		            	if (loadedPlaylist != null)
		            	{
		            		Intent broadcast = new Intent();
		            		
		        			broadcast.setAction(
			        			BROADCAST_PLAYLIST_LOADED);

		        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		        			// The playlist is published before the broadcast is sent, so a
		        			// receiver that calls getPlaylist sees the new one.
		        			Audio221891_PlaylistManager.playlist = loadedPlaylist;

		        			broadcast.putExtra(EXTRA_FILENAME,filename);
		        			broadcast.putExtra(
		        				EXTRA_PLAYLIST_ID,loadedPlaylist.id);

		        			broadcastManager.sendBroadcast(broadcast);
		            	}
    				}
    				else
    				{
    					// Otherwise notify a playlist was not loaded
    					Intent broadcast = new Intent();

    					broadcast.setAction(
    						BROADCAST_PLAYLIST_NOT_LOADED);

    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    					// Carries the status that loadPlaylist left, for example STALE when the
    					// file is older than maxAgeMillis.
    					broadcast.putExtra(EXTRA_STATUS,status.name());
    					broadcast.putExtra(EXTRA_FILENAME,filename);

    					broadcastManager.sendBroadcast(broadcast);
    				}
    			}
    			else
    			{
    				saveStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename,null);
    			}
    		}
            else if (EXPAND.equals(action))
            {
            	saveStatus(PlaylistStatus.EXPANDING);

            	// EXPAND works on whatever playlist a previous LOAD, EXPAND or setPlaylist left in
            	// the static field.
            	Playlist playlistToExpand = Audio221891_PlaylistManager.playlist;
            	String playlistToExpandId = null;

            	if (playlistToExpand != null)
            	{
            		// Get playlist ID so we can refer to it on
            		// status changes
					playlistToExpandId = playlistToExpand.id; 
            	}
            	else
            	{
    				saveStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null,null);
            		return;
            	}

            	// Each absent extra gives 0, which is not a valid resource ID, so callers must
            	// supply all four.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
            	int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
            	int typesResId = intent.getIntExtra(
            		EXTRA_TRACK_TYPES_RES_ID,0);

            	String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);

            	// An empty filename forces false, while a null one keeps the flag's value and then
            	// makes savePlaylist report ERROR_SAVING; for example, an empty filename with the
            	// flag set to true means no save is attempted.
            	boolean saveAfterExpanding =
        			("".equals(filenameToSave)
        				? false
        				: intent.getBooleanExtra(
        					EXTRA_SAVE_AFTER_EXPANDING,
        					false));

            	Playlist expandedPlaylist = null;

            	// Check if cancelled while loading playlist before expanding
            	if (cancelled)
            	{
    				// A cancel that arrived while this job was still queued stops it here, before
    				// any resources are read.
    				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null,playlistToExpand.id);
            		return;
            	}
            	else if (playlistToExpand != null)
            	{
                	// Make playlist from all the various resources
                	Resources resources = getResources();
                	
					if (resources != null)
					{
						// Kept in a field rather than a local so that onStartCommand and onDestroy
						// can cancel it from the main thread.
						playlistExpander =
							new Playlist.PlaylistBuilder(
								playlistToExpand.id,
								playlistToExpand.name);
						
                		if (playlistExpander != null)
                		{
                			String[] fileNames = resources.getStringArray(filesResId);
                			String[] titles = resources.getStringArray(titlesResId);
                			String[] descriptions = resources.getStringArray(descResId);
                			String[] trackTypes = resources.getStringArray(typesResId);
                        	
                        	// Give new playlist expander the
                        	// attributes of the playlist being expanded
                        	playlistExpander.description = playlistToExpand.description;
   							playlistExpander.author = playlistToExpand.author;
   							playlistExpander.category =
   								playlistToExpand.category;
   							playlistExpander.version = playlistToExpand.version;
                			
    						// The result of build is kept even if a cancel was requested part-way
    						// through; the isCancelled check below decides whether it is used.
    						expandedPlaylist = playlistExpander.addTracks(
    							fileNames
    							,titles
    							,descriptions
    							,trackTypes).build();
                		}
					}
            	}
            	
				// Check if cancelled while expanding
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					// Cancellation wins over any partial result, so the shared playlist stays the
					// unexpanded one.
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null,playlistToExpandId);
           			return;
				}

				if (expandedPlaylist != null)
				{
					// EXPANDED is stored before the broadcast and before any save, which then
					// moves the status on to SAVING and then SAVED or ERROR_SAVING.
					saveStatus(PlaylistStatus.EXPANDED);

					// Record the playlist the expansion was based on
					AudioService.onPlaylistExpanded(playlistToExpand);

					// Broadcast the playlist was expanded
	        		if (expandedPlaylist  != null)
	            	{
	            		Intent broadcast = new Intent();
	            		
	        			broadcast.setAction(
	        				BROADCAST_PLAYLIST_EXPANDED);

	        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	        			// Replaces the shared playlist, so a later SAVE writes the expanded
	        			// version.
	        			Audio221891_PlaylistManager.playlist = expandedPlaylist;

	        			broadcast.putExtra(
	        				EXTRA_PLAYLIST_ID,expandedPlaylist.id);

	        			broadcastManager.sendBroadcast(broadcast);
	            	}
					
					if (saveAfterExpanding)
					{
						// The save runs on this same worker thread, so the EXPANDED broadcast
						// always goes out before the save result.
						savePlaylist(expandedPlaylist,filenameToSave);
					}
				}
				else
				{
					saveStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null,playlistToExpandId);
				}
 			}
            else if (SAVE.equals(action))
            {
            	// While the status is SAVING, onDestroy leaves the store alone; a null shared
            	// playlist or a missing filename ends in ERROR_SAVING.
            	saveStatus(PlaylistStatus.SAVING);

            	savePlaylist(Audio221891_PlaylistManager.playlist,
            		intent.getStringExtra(EXTRA_FILENAME));
			}
            else if (CANCEL.equals(action))
            {
            	// Handled in onStartCommand
            }
		}
	}
	
	/**
	 * Both are volatile because the worker thread creates them and the main thread cancels them;
	 * each new job replaces the previous object.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist survives this service being destroyed and is shared with getPlaylist
	 * callers in the same process.
	 */
	private static Playlist playlist;
    
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistStore();
		
   		if (playlistLoader != null)
    	{
   			try
   			{
   				// Taken before load, so the age is measured from when loading began.
   				long now = System.currentTimeMillis();

				playlistLoader.load(this,filename);

				// If the store was cancelled but did not fail, no status is set here and null is
				// returned; onHandleIntent then records CANCELLED_LOADING.
				if (!playlistLoader.isCancelled()
					&& !playlistLoader.isFailed())
				{
					// Example: with maxAgeMillis of one day (86,400,000) and a file written two
					// hours earlier, the age is 7,200,000, so the file is read; a timestamp in the
					// future gives a negative age and STALE.
					long fileAgeMillis = now-playlistLoader.timestamp;
					
					// if max age is not set or is set to 0 then ignore check
					if (maxAgeMillis <= 0L
						|| (fileAgeMillis >= 0L && fileAgeMillis <= maxAgeMillis))
					{
						playlist = playlistLoader.read(this);
						saveStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist only when the file passes the
						// age check.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						saveStatus(PlaylistStatus.STALE);
					}
				}	                	
				else if (playlistLoader.isFailed())
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
   			}
   			catch (FileNotFoundException e)
   			{
   				// This catch must stay before the IOException one, since FileNotFoundException is
   				// a subclass of it.
   				saveStatus(PlaylistStatus.NOT_FOUND);
   			}
   			catch (IOException e)
   			{
   				e.printStackTrace();
   				saveStatus(PlaylistStatus.ERROR_LOADING);
   			}   			
    	}

		return playlist;
    }
    
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
    	boolean saveProblem = false;

    	if (playlistToSave != null
    		&& filename != null
    		&& !"".equals(filename))
    	{
    		// Indicate status
    		saveStatus(PlaylistStatus.SAVING);

    		// Replaces the load store so that a CANCEL during the write reaches this save.
    		playlistLoader =
    			new Playlist.PlaylistStore(playlistToSave);

    		if (playlistLoader != null)
    		{
    			try
    			{
    				playlistLoader.save(this,filename);

    				// Reached only if save returned without throwing; any IOException falls
    				// through to ERROR_SAVING below.
    				saveStatus(PlaylistStatus.SAVED);

    				// Send notification to indicate playlist is saved
    				Intent broadcast = new Intent();

    				broadcast.setAction(
    					BROADCAST_PLAYLIST_SAVED);

    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

    				broadcast.putExtra(EXTRA_FILENAME,filename);

    				broadcastManager.sendBroadcast(broadcast);
    			}
    			catch(IOException e)
    			{
    				saveProblem = true;
    				e.printStackTrace();
    			}
    		}
    	}
    	else
    	{
    		// A null playlist, a null filename or an empty filename all end here.
    		saveProblem = true;
    	}

    	if (saveProblem)
    	{
    		saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
   		}
    }
    
    private void saveStatus(PlaylistStatus status)
    {
    	// The field is set first so that broadcastError, which reads it, sends this same status.
    	this.status = status;

    	SharedPreferences prefs =
			getSharedPreferences(
			PREFERENCES_NAME,
			Context.MODE_PRIVATE);
    	
		if (prefs != null)
		{
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	    	
	    	if (prefsEditor != null)
	    	{
	    		prefsEditor.putString(STATUS,status.name());
	    		// commit writes synchronously before returning, so a readStatus call made straight
	    		// afterwards sees the new value.
	    		prefsEditor.commit();
	    	}
		}
    }
    
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	// UNKNOWN is returned when no status has been stored yet.
    	PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		String statusString =
			PlaylistStatus.UNKNOWN.name();
		
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(
			PREFERENCES_NAME,
			Context.MODE_PRIVATE);
		
		if (prefs != null
			&& prefs.contains(STATUS))
		{
			statusString =
				prefs.getString(
					STATUS,
					PlaylistStatus.UNKNOWN.name());

			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			readStatus =
				PlaylistStatus.valueOf(statusString);
		}
		
		return readStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	// These helpers read the stored status rather than the field, so they work without a
    	// reference to the running service; a value stored before the process ended is still
    	// returned.
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		
		return (readStatus == PlaylistStatus.LOADING
			|| readStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
		PlaylistStatus readStatus =
			readStatus(contextWrapper);
		
		return (readStatus == PlaylistStatus.SAVING
			|| readStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * The filename is passed on as given; a null or empty one leads to ERROR_LOADING in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
     	// The service loads the playlist and notifies
    	// it has been loaded via a broadcast
    	Intent loadIntent =
    		new Intent(
    			LOAD,
    			null,
    			context,
    			Audio221891_PlaylistManager.class);
    	
		loadIntent.putExtra(
			EXTRA_FILENAME,
			filename);
		
		// 0 disables the age check
		loadIntent.putExtra(
			EXTRA_MAX_AGE_MILLISECS,
			0L);
		
		return loadIntent;
   }

    
    private void broadcastError(String filename, String playlistId)
    {
		// Send general error broadcast
		Intent broadcast = new Intent();

    	broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status always comes from the field, so callers record it with saveStatus first; the
		// filename and ID are added only when they are non-null.
		broadcast.putExtra(EXTRA_STATUS,status.name());
		
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME,filename);
		}
		
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		}

    	broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Broadcast action names are this prefix followed by "broadcast." and a name such as
     * PLAYLIST_LOADED, so receivers can rebuild them from it.
     */
    public static String getActionPrefix()
    {
    	return "com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.";
    }
    
    // Actions
	private static final String ACTION_BASE =
		getActionPrefix();

/** Loads the playlist from a file. */
private static final String LOAD =
ACTION_BASE+"action.LOAD";

/** Contains the files, titles, descriptions, and track types resources
 *  to expand the playlist with, and the name of the file to use to
 *  save it to afterwards, if any. */
private static final String EXPAND =
ACTION_BASE+"action.EXPAND";

/** Save the playlist in memory to the file. */
private static final String SAVE =
ACTION_BASE+"action.SAVE";

/** Cancels loading, expanding or saving. */
private static final String CANCEL =
ACTION_BASE+"action.CANCEL";

// Extras

private static final String EXTRA_BASE =
	"com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.";

/** Name of the file that holds the playlist. */
public static final String EXTRA_FILENAME =
EXTRA_BASE+"FILENAME";

/** The maximum number of milliseconds that loaded file can have been
 *  created before it is treated as out of date. */
public static final String EXTRA_MAX_AGE_MILLISECS =
EXTRA_BASE+"MAX_AGE_MILLISECS";

/** Resource of the array of files to expand with. */
public static final String EXTRA_FILES_RES_ID =
EXTRA_BASE+"FILES_RES_ID";

/** Resource of the array of titles to expand with. */
public static final String EXTRA_TITLES_RES_ID =
EXTRA_BASE+"TITLES_RES_ID";

/** Resource of the array of descriptions to expand with. */
public static final String EXTRA_DESCRIPTIONS_RES_ID =
EXTRA_BASE+"DESCRIPTIONS_RES_ID";

/** Resource of the array of track types to expand with. */
public static final String EXTRA_TRACK_TYPES_RES_ID =
EXTRA_BASE+"TRACK_TYPES_RES_ID";

/** Save the expanded playlist to the file named by EXTRA_FILENAME. */
public static final String EXTRA_SAVE_AFTER_EXPANDING =
EXTRA_BASE+"SAVE_AFTER_EXPANDING";

/** ID of the playlist. */
public static final String EXTRA_PLAYLIST_ID =
EXTRA_BASE+"PLAYLIST_ID";

/**
 * Holds PlaylistStatus.name() in the NOT_LOADED and ERROR broadcasts.
 */
public static final String EXTRA_STATUS =
EXTRA_BASE+"STATUS";

/**
 * Names the private preferences file shared by saveStatus and readStatus; STATUS below is the only
 * key written to it.
 */
private static final String PREFERENCES_NAME =
	"com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager";

private static final String STATUS =
	"STATUS";
}
