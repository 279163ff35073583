/*
 * Shows one playlist of audio tracks in a RecyclerView with a player bar, and drives playback
 * through a bound AudioService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded from or expanded into a JSON file by Audio221891_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds the service and
 * registers three receivers, and onStop saves, unbinds and unregisters them, so the two must stay
 * paired. Service broadcasts update the seek bar, title and play/pause buttons. Shuffle and repeat
 * modes persist in shared preferences, and context-menu group ids route to track info, sound
 * setting, sharing and cache actions.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener three times over: View.OnClickListener for the player bar
 * buttons, and both the item-click and context-menu listener that refreshPlaylistView passes to
 * PlaylistAdapter. Most state lives in fields declared further down, and the lifecycle methods,
 * broadcast receivers and service connections all read and write those same fields on the main
 * thread.
 */
public class Audio221891 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this activity shares one checker. isParentReachable asks it
	 * about the "material" parent, using the class names that getParentClassNamesArray reads from
	 * a resource array.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return  this.getString(R.string.Audio221891_activity_title);
	}

	/**
	 * The result is built from constants. "Audio".toLowerCase() gives "audio", and appending the
	 * suffix gives "audio_event".
	 */
	private static String getEventKey()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The body is empty and super is not called, so leaving the activity through the home key runs
	 * no extra code here.
	 */
	@Override
	protected void onUserLeaveHint() {  }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private int toolbarSwatchColor;

	/**
	 * Setup order matters. The control stub is inflated before the buttons are looked up, the
	 * saved state is restored before the playlist decision reads showingTrackInfo and
	 * trackInfoItem, and applyToolbarColors runs last so it can tint views that already exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get a local broadcast manager to use registering broadcast receivers
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio221891_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// This special ID value helps keep the inflated ViewStub from keeping the stub's ID.
			// (Otherwise, that layout resource's ID would replace the ID of the ViewStub we
			//  found above.)
			stub.setInflatedId(ViewStub.NO_ID);
			View result = stub.inflate();
			// If inflation yields no view, the stub is hidden so no empty control bar takes up
			// space.
			if (result == null)
				stub.setVisibility(View.GONE);
		}

		// The play and pause buttons are cached in fields because setPlayButtonsVisible toggles
		// them on every state change. The null check keeps a reference that is already held
		// instead of looking it up again.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// There is no null check here. The layout must contain R.id.recycler, otherwise
		// setHasFixedSize throws, and playTrack and the receivers later call
		// playlistView.getAdapter() without a check as well.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		// -1 marks the accent color as not yet resolved, so the theme is read only once per
		// instance.
		if (accentColor == -1)
			accentColor = ThemeColors.getAccentColor(this);

		// This local is separate from the field. It also becomes true when a track info request
		// was in flight at save time (a restored trackInfoItem), and below it only chooses the max
		// age for loading the playlist file. The field keeps the saved dialog flag on its own.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			// The keys read here must match those written in onSaveInstanceState, including the
			// odd spelling "LastBad7Html". A mismatch would silently restore null or false.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				showingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =  savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring statusText through setTrackTitleText puts the last title or error back
			// into the bar after a rotation, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no auto-play request. A non-negative index from the launching intent is
			// played once, either in refreshPlaylistView or in onServiceConnected, whichever finds
			// both a playlist and the service first. Each of them then resets it to -1.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;

		// The playlist is only decided here when the manager is idle. If it is busy loading or
		// expanding, for example across a rotation, its result arrives later as a broadcast, so
		// starting a second load would be redundant.
		if (!Audio221891_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio221891_track_types, R.array.Audio221891_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// The max age is one day.
				long expiration = DateUtils.DAY_IN_MILLIS;
				// When track info is showing or pending, the load is asked for a max age of zero
				// instead of one day.
				if (showingTrackInfo || trackInfoItem != null)
					expiration = 0;

				loadPlaylistFile(expiration);
			}
			else
			{
				// Non-expandable case: the playlist is built on the spot from four parallel
				// resource arrays of files, titles, descriptions and types. It carries the same id
				// string that expandPlaylist uses, and the saved shuffle and repeat modes, so no
				// broadcast round trip is needed.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio221891/playlist_699641_633959_221891";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
					R.array.Audio221891_track_files,
					R.array.Audio221891_track_titles,
					R.array.Audio221891_track_descriptions,
					R.array.Audio221891_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.playbackOrder = getPlaylistMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.activityClassName = getClass().getName();
				playlist = tracksBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is busy. Only on a fresh start are the expandable and refresh-action
			// flags computed here; after a restore they already came from the bundle. While
			// expanding, the spinner is requested so it matches the work in progress.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio221891_track_types, R.array.Audio221891_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio221891_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Hardware volume keys adjust the music stream while this screen is in front, even before
		// anything plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display currentDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (currentDisplay != null)
			lastRotation = currentDisplay.getRotation();

		// -1 tells applyToolbarColors to take colors from the toolbar theme. onToolbarSwatchReady
		// calls it again later with real icon colors.
		applyToolbarColors(-1);
	}

	/**
	 * activeColor comes from iconsColor, or when that is -1 from the toolbar theme's text color.
	 * If the theme attribute is 0 as well, the previous value (initially 0xDFFFFFFF) stays.
	 * inactiveColor starts equal to activeColor and is replaced by the theme's secondary text
	 * color when a theme exists. Play, pause, prev, next and the time texts get the active color.
	 * Shuffle and repeat get the inactive color as a baseline, which updateShuffleIndicator and
	 * updateRepeatIndicator raise to active when their mode is on.
	 */
	private void applyToolbarColors(int iconsColor)
	{
		if (iconsColor == -1)
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
		}
		else
			activeColor = iconsColor;

		inactiveColor = activeColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, theme), activeColor);

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarIconsColor)
	{
		// A swatch of -1 means no background color was found, so only the icon colors are
		// re-applied and the control bar background is left alone.
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
		}

		applyToolbarColors(toolbarIconsColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Retrieve desired player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the background music service if not bound and not requested
		if (!playerBound  && !playerBindRequested)
		{
			playerBindRequested = true;
			Intent iPlay = new Intent("com.mibeno.inc.burung.puyuh.fighter.audio.action.START", null, this, AudioService.class);
			iPlay.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);
			bindService(iPlay, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register AudioServiceReceiver if it isn't registered yet
		if (audioServiceReceiver == null)
		{
			// These five actions are the ones AudioServiceReceiver branches on. An action missing
			// from this filter would never reach the receiver.
			IntentFilter playerFilter = new IntentFilter("com.mibeno.inc.burung.puyuh.fighter.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
		}

		// Register SetRingtoneReceiver if it isn't registered yet
		if (setRingtoneReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
		}

		// Register PlaylistManagerReceiver if it isn't registered yet
		if (playlistManagerReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
		}

		// On a first start audioService is still null, so this only disables the seek bar. After a
		// restart the reference from the earlier binding is still set, because only onDestroy
		// clears it.
		updatePlaybackControls();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are re-synced on restart. A manager status of EXPANDED
		// triggers a fresh expansion, SAVED reloads the file with a one-day max age, and any other
		// status leaves the playlist as it is.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio221891_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long expiration = DateUtils.DAY_IN_MILLIS;
				loadPlaylistFile(expiration);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		// Saving in onPause stores the list position and the player state before the activity can
		// be stopped or killed. retainingInstance is set back to false here, after
		// onRetainCustomNonConfigurationInstance may have set it to true.
		super.onPause();

		// Save current scroll position
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is written only when expandable and while the manager is neither saving nor
		// expanding, so this save never overlaps a running manager job on the same file.
		if (playlistExpandable && !Audio221891_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistFile();

		// Stop the cache sync task if running
		if (cacheSyncTask != null)
		{
			// cancel(true) also interrupts doInBackground. CacheSyncTask checks isCancelled
			// between items and ignores its result in onPostExecute once cancelled.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the background music service if bound, or if the bind is still on its way
		if (playerBound || playerBindRequested)
		{
			unbindService(playerConnection);
			playerBound = false;
			playerBindRequested = false;
		}

		// Unregister the audio service receiver if registered
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the set ringtone receiver if registered
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the playlist manager receiver if registered
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Release view references
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress(); // No progress if we're about to stop
	}

	@Override
	protected void onDestroy()
	{
		// A metadata task still running is cancelled and the pending item dropped, so no result is
		// delivered for a destroyed activity. The blink timer is stopped before super.onDestroy.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		blinkTimer.stop();

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the flag again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a track info lookup is running. onCreate treats its
		// presence as "showing track info" when choosing the playlist max age.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing.
		// Otherwise the key is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands the manager a playlist shell carrying this screen's id, modes and class name through
	 * the static setPlaylist, then starts the service with the resource ids of the four track
	 * arrays and the JSON file name. The shell must be set before startService. The outcome comes
	 * back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, where the spinner started
	 * here is hidden again.
	 */
	private void expandPlaylist()
	{
		Intent iExpand = new Intent("com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio221891_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio221891/playlist_699641_633959_221891";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio221891_PlaylistManager.setPlaylist(builder.build());
		iExpand.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221891_track_files);
		iExpand.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221891_track_titles);
		iExpand.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221891_track_descriptions);
		iExpand.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221891_track_types);
		iExpand.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", "Audio221891_playlist.json");
		iExpand.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(iExpand);

		showRefreshProgress();
	}

	/**
	 * The adapter is created once and later only handed each new playlist, so its listeners stay
	 * wired. The list scrolls to the "listIndex" stored by savePlaylistState. The pending
	 * auto-play request is consumed only when both playlist and service exist.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio221891));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore scroll position
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int scrollPos = prefs.getInt("listIndex", 0);
			if (playlistLayoutManager != null)
				playlistLayoutManager.scrollToPosition(scrollPos);
		}

		if ((playlist == null) || (audioService == null))
			return;

		// An auto-play index is honoured only when the service is stopped, or paused on a
		// different playlist. Example: autoPlayIndex 3 while the service is playing this same
		// playlist means no playTrack call, but the index still becomes -1, so the request never
		// fires later.
		if (autoPlayIndex >= 0)
		{
			boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
				playTrack(autoPlayIndex);
			autoPlayIndex = -1;

			playFirstOnConnect = false;
		}
		else if (playFirstOnConnect)
		{
			boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist))
				playTrack(0);

			playFirstOnConnect = false;
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative positions, for example RecyclerView.NO_POSITION (-1) from a row being removed,
		// are ignored.
		if (index < 0)
			return;

		playTrack(index);

	}

	/**
	 * The playlist's current index is moved first, then the adapter's item is fetched to check
	 * that the index is real. A null item stops here, with the index already moved.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(trackIndex);

		if (item == null)
			return;

		if (audioService != null)
		{
			// The service is given this playlist, a zero resume position and no auto-start before
			// the play intent runs, so it starts the chosen track from its beginning.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing trackTitleView makes updatePlaybackControls fetch the now-playing text from
			// the service again, since it only sets the title while this field is null.
			trackTitleView = null;

			// If the service is not bound, it is bound with the same play intent and the controls
			// refresh in onServiceConnected. Otherwise they refresh now.
			if (!playerBound)
			{
				playerBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackControls();
		}
	}

	/**
	 * A named preferences file holding the REPEAT_MODE and PLAYLIST_MODE strings. It is separate
	 * from getPreferences(), which holds the per-activity list position and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mibeno.inc.burung.puyuh.fighter.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The new mode goes to the service, to the local playlist, to the indicator and to preferences
	 * with a synchronous commit, so getRepeatMode reads it back at once. The menu passes a null
	 * message; the indicator button passes a toast text.
	 */
	private void setRepeatMode(Playlist.RepeatMode pref, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(pref);

		if (playlist != null)
			playlist.repeatMode = pref;

		updateRepeatIndicator(pref);

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", pref.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * Choosing SHUFFLE reshuffles the local playlist. The service's playlist is shuffled as well
	 * only when there is no local playlist or hasSameOrder reports a different order, so a
	 * playlist whose order already matches the local one is not shuffled a second time.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder pref, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.playbackOrder = pref;
			if (pref == Playlist.PlaybackOrder.SHUFFLE)
				playlist.shuffle();
		}

		Playlist audioPlaylist = null;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();

		if (audioPlaylist != null)
		{
			audioPlaylist.playbackOrder = pref;
			if (pref == Playlist.PlaybackOrder.SHUFFLE)
			{
				if ((playlist == null) || !audioPlaylist.hasSameOrder(playlist))
					audioPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(pref);

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", pref.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	/**
	 * An absent key returns the OFF default, so the fallback below is reached only when getPrefs
	 * returns null. A stored name that is not a RepeatMode constant makes Enum.valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
    {
		SharedPreferences settings = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (settings != null)
		    	repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		// Fall back to the playlist's current setting if the shared preference isn't set
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode with SEQUENTIAL as default. The stored name comes from
	 * PlaybackOrder.name() in setPlaylistMode.
	 */
	private Playlist.PlaybackOrder getPlaylistMode()
	{
		SharedPreferences settings = getPrefs();
		Playlist.PlaybackOrder playlistMode = null;
		if (settings != null)
			playlistMode = Playlist.PlaybackOrder.valueOf(settings.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));

		// Fall back to the playlist's current setting if the shared preference isn't set
		if (playlistMode == null)
		{
			if (playlist != null)
				playlistMode = playlist.playbackOrder;
			else if (audioService != null)
				playlistMode = audioService.getPlaybackOrder();
			else
				playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
		}

		return playlistMode;
	}

	private void savePlaylistState()
	{
		if (playlistLayoutManager == null)
			return;

		// The first fully visible row is stored so refreshPlaylistView can scroll back to it.
		// NO_POSITION, for an empty or unlaid-out list, is stored as 0.
		int index = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar when showShareAction is set and removed
		// otherwise. The refresh item exists only for expandable playlists, and its reference is
		// kept for showRefreshProgress.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// needRefreshAction decides whether the refresh item exists at all. startProgressWhenReady replays a
		// spin that was requested before the menu was built.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		// Runs each time the menu opens, so the checks mirror the stored modes. Any playback order
		// other than SEQUENTIAL checks the shuffle-on item.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Put a check in front of the desired shuffle mode
				int checkedId = (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// R.id.repeat_mode_off stays checked if getRepeatMode returns a constant the
				// switch does not list.
				int checkedId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
				}

				// Put a check in front of the desired repeat mode
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean success = false;

		switch (item.getItemId())
		{
			// Refresh stores the list position first, because refreshPlaylistView scrolls back to
			// it when the expanded playlist arrives.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				success = true;

				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				success = true;
				break;
			case R.id.share:
				String shareMessage = "";
				// With a prepared service the text comes from the service: "listening to" plus
				// now-playing text (unless it is the no-track text), then the stream URI if
				// shareable. Without one, the current playlist item is used through
				// getNowPlayingText. An empty result falls back to the app name.
				if ((audioService != null) && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
						shareMessage = getString(R.string.listening_to, nowPlaying);

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasShareableUri())
					{
						if (shareMessage.length() > 0)
							shareMessage += " ";
						shareMessage += audioItem.uri; // URL to stream
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					shareMessage = getNowPlayingText(playlist.getCurrentItem());

				if (shareMessage.length() == 0)
					shareMessage = getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor));

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				success = true;
				break;
			// Both shuffle items leave success false, so super.onOptionsItemSelected is also
			// called for them. The repeat items are handled only when a playlist exists.
			case R.id.shuffle_mode_off :
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on :
				{
					setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
				}
				break;
			case R.id.repeat_mode_off :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_all :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				success = true;
				break;
		}

		return (success ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * True only when the service's playlist is this screen's playlist by isSamePlaylist. Seek,
	 * prev/next and the service receiver all depend on this test.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		// Group ids encode the action and item ids carry the track index. onContextItemSelected
		// decodes them the same way. The ringtone entry is offered only on devices with a phone
		// radio.
		if ((playlist == null) || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (allowRingtone && hasPhoneService())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

		if (allowNotification)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

		if (allowAlarm)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

		if (allowShare)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int itemId = item.getItemId();
		// An item id of -1 carries no track index, so such items go straight to the superclass.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();

		// Group ids choose the action and the item id carries the track index. Groups 1-4 and 6
		// match the menu built in onCreateContextMenu. Groups 1-3 also double as the
		// action codes for setting ringtone, notification and alarm sounds.
		switch (groupId)
		{
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						// Setting trackInfoItem before showDialog is required: onPrepareDialog for
						// the progress dialog reads it to start the metadata lookup.
						trackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case 1:
				// Groups 1–3 need two grants in sequence. When system settings are not writable
				// the user is first sent to the settings screen, and onActivityResult continues to
				// the storage permission step with the pending values.
				if (allowRingtone)
				{
					if (canWriteSettings())
						ensureStoragePermissionThenSet(1, itemId);
					else
						ensureWriteSettingsThenSet(1, itemId);
				}
				break;
			case 2:
				if (allowNotification)
				{
					if (canWriteSettings())
						ensureStoragePermissionThenSet(2, itemId);
					else
						ensureWriteSettingsThenSet(2, itemId);
				}
				break;
			case 3:
				if (allowAlarm)
				{
					if (canWriteSettings())
						ensureStoragePermissionThenSet(3, itemId);
					else
						ensureWriteSettingsThenSet(3, itemId);
				}
				break;
			case 4:
				if (allowShare)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String shareMessage = getNowPlayingText(audioItem);
							if (shareMessage.length() == 0)
								shareMessage = getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor));

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Groups 11 to 19 are not added in onCreateContextMenu. 13 cancels a download of the
			// track's URI, but only when the cache service is bound.
			case 13:
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			// Deleting a cached copy works with or without the bound cache service: otherwise a
			// DELETE intent for the URI is sent to AudioCacheService.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (cacheService != null)
							cacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Downloads only cacheable items that are not live streams, with AUTOPLAY false, so
			// nothing plays when the download finishes.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream()))
					{
						if (cacheService != null)
							cacheService.downloadFile(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Download-then-play. A play intent for AudioService carries the track index, playlist
			// id, manager prefix and title, plus a PendingIntent that reloads the saved playlist
			// file. The play intent itself is wrapped in a PendingIntent that the cache service
			// runs when the download finishes, through the bound service or an intent with
			// AUTOPLAY true.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						String streamTitle = audioItem.title;

						Intent playIntent = new Intent("com.mibeno.inc.burung.puyuh.fighter.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYLIST_MANAGER_PREFIX", Audio221891_PlaylistManager.getActionPrefix());
						if (streamTitle != null && !streamTitle.isEmpty())
							playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TITLE", streamTitle);

						Intent iLoad = Audio221891_PlaylistManager.createLoadIntent(this, "Audio221891_playlist.json");
						PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), iLoad, 0);
						playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

						PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (serviceIntent != null)
						{
							if (cacheService != null)
								cacheService.startDownload(audioItem.uri, false, true, serviceIntent);
							else
							{
								Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY", true);
								intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY_INTENT", serviceIntent);
								startService(intent);
							}

							getEventKey();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Groups 14 and 15 both start the track through playTrack.
			case 14:
				playTrack(itemId);

				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(itemId);

				getEventKey();
				getActivityTitleForAnalytics();
				break;
			// Restart from zero. If the item is the current track of the playlist the service
			// holds, the service seeks to 0 and cached progress is reset. Otherwise only the
			// cached progress is reset, which needs the cache service. Either change redraws the
			// list.
			case 18:
				{
					boolean needsRefresh = false;
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.resumePosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getItemUri(itemId), 0);
							needsRefresh = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(itemId), 0);
							needsRefresh = true;
						}

						if (needsRefresh)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Stop (17) and pause (16) reach the service only when the chosen row is the service's
			// current track in this playlist. On other rows they do nothing.
			case 17:
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 16:
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * These hold a sound-setting request across dialogs, the settings screen and the permission
	 * callback. -1 means nothing is pending, and every path that ends a request resets both.
	 */
	private int pendingAction = -1;
	private int pendingItemIndex = -1;

	/**
	 * REQUEST_CODE identifies the return from the write-settings screen. Permission requests
	 * instead use the action 1–3 itself as request code, which onRequestPermissionsResult switches
	 * on.
	 */
	private static final int REQUEST_CODE = 50;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Requests write access to external storage if needed, then sets the track as a sound.
	 *
	 * @param action 1 = ringtone, 2 = notification sound, 3 = alarm sound
	 * @param itemIndex
	 */
	private void ensureStoragePermissionThenSet(int action, int itemIndex)
	{
		// The request is stored before any dialog, because the listeners and callbacks below only
		// see the fields.
		pendingAction = action;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(Audio221891.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio221891.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.

				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener =
					new DialogInterface.OnClickListener ()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_NEGATIVE:
									pendingAction = -1;
									pendingItemIndex = -1;
									break;
								case Dialog.BUTTON_POSITIVE:
									// The permission request uses pendingAction as its request
									// code, so the answer is routed to the matching sound type.
									ActivityCompat.requestPermissions(Audio221891.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
									break;
								default:
									pendingAction = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingAction = -1;
							pendingItemIndex = -1;
						}
					};

				showConfirmDialog(message, clickListener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.
					requestPermissions(Audio221891.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					action);
			}
		}
		else
		{
			// Permission has already been granted
			switch (action)
			{
				// Permission already granted: actions 1, 2 and 3 map to ringtone, notification and
				// alarm at once, and the pending fields are cleared. Any other action value clears
				// them without doing anything.
				case 1:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingAction = -1;
			pendingItemIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One click listener serves both buttons and tells them apart by the which argument. The
		// cancel listener covers back-press and outside taps.
		AlertDialog.Builder dialogBuilder =
			new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);

		dialogBuilder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound action (1–3), and the index comes from pendingItemIndex
		// saved earlier. An empty grant array, meaning the request was interrupted, or a denial
		// sets nothing. The pending fields are cleared for every code, including those passed to
		// super.
		switch (requestCode)
		{
			case 1:
				{
					// If request is cancelled, the result arrays are empty.
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
						setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
			case 2:
				{
					// If request is cancelled, the result arrays are empty.
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
						setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
			case 3:
				{
					// If request is cancelled, the result arrays are empty.
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
						setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingAction = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the user to allow modifying system settings before setting the track as a sound.
	 *
	 * @param action
	 * @param itemIndex
	 */
	private void ensureWriteSettingsThenSet(final int action, final int itemIndex)
	{
		pendingAction = action;
		pendingItemIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener =
			new DialogInterface.OnClickListener ()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_NEGATIVE:
							pendingAction = -1;
							pendingItemIndex = -1;
							break;
						case Dialog.BUTTON_POSITIVE:
							// Opens the system page where the user allows this package to modify
							// system settings. The result arrives in onActivityResult under
							// REQUEST_CODE.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mibeno.inc.burung.puyuh.fighter"));
							startActivityForResult(intent, REQUEST_CODE);
							break;
						default:
							pendingAction = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingAction = -1;
					pendingItemIndex = -1;
				}
			};

		showConfirmDialog(message, clickListener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no runtime grant for writing settings, so it counts as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info)
	{
		// In-flight state is cleared at once, in the calling thread. Dismissing the progress
		// dialog, filling the fields and showing the info dialog are posted to the handler, so
		// they run on the thread the handler was created on.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, info);
					// A fresh result always opens the dialog scrolled to the top. Only a restored
					// state carries a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	// Forgets the request in flight once its result is in
	void forgetTrackInfoRequest()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// The dialog opens at the top for a fresh result
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	// showDialog(DIALOG_TRACK_INFO) fills the views from the fields in onPrepareDialog
	void updateTrackInfoViews()
	{
	}

	// True if the URL is not the one whose status page last returned bad HTML
	private boolean differsFromLastBadHtml(String url)
	{
		// A null URL counts as not different, so onPrepareDialog starts no stream lookup for it.
		// Example: lastBadHtml "a" and url "b" gives true; url "a" gives false.
		return (url != null) && !url.equals(lastBadHtml);
	}

	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// The empty info is detected by identity with ShoutcastInfo.empty(). With real info the
		// title becomes the item title, two line separators and the song title. The stream block
		// lists online or offline (status nonzero means online), current and unique listeners,
		// peak, maximum and bitrate, one per line.
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			else
				trackInfoTitle = item.title;

			trackInfoShoutcast = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, info.maxListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, info.bitrate))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are set to empty strings, so onPrepareDialog hides those three
		// sections. The description comes straight from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset. OK and cancel both clear
				// showingTrackInfo so a restore will not reopen the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling the spinner cancels the running task and removes the managed
					// dialog, so the next showDialog builds it again and onPrepareDialog starts a
					// new lookup. With no task running, the cancel does nothing extra.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						}
					});
					break;
				}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section's heading, divider and text are shown or hidden together, and only when its
		// text is non-empty. An empty title falls back to the no-title string instead of hiding.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the text is laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted to run after layout, because scrolling before the
						// text is measured would stop at a smaller height. It is only restored
						// when a description exists.
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// Preparing the progress dialog is what starts the lookup, so every showDialog for it
			// begins a new task for the item set just before.
			final AudioItem item = this.trackInfoItem;
			if (item != null)
			{
				// Live streams are queried through StreamMetadataTask unless their URL equals the
				// last one that returned bad HTML. In that case an empty result is delivered at
				// once and the info dialog shows the title and description only.
				if (item.type.isLiveStream())
				{
					if (differsFromLastBadHtml(item.uri))
					{
						this.trackInfoItem = item;
						StreamMetadataTask task = new StreamMetadataTask(new Audio221891StreamInfoListener(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					onTrackInfoReady(item, ShoutcastInfo.empty());
					return;
				}

				this.trackInfoItem = item;
				MetadataCallback listener = new Audio221891TrackInfoCallback(this, item);

				// Bundled assets are read through a file descriptor. Everything else goes to
				// MetadataFetchTask by URI.
				if (item.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					trackInfoTask = task;
					try
					{
						String uri = item.uri;
						// After a restart the playlist may not be back yet; it has no folder then.
						String folder = playlist != null ? playlist.folder : null;
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						this.trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Audio221891TrackInfoFallback(this, item));
						}
						return;
					}
				}

				MetadataFetchTask task = new MetadataFetchTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// With no item to look up, the progress dialog is removed and a toast says so.
			if (handler != null)
			{
				handler.post(new Audio221891TrackInfoFailure(this));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not trusted. canWriteSettings is checked again, and when writing is
		// now allowed the pending request continues to the storage permission step. When it is
		// still not allowed, the request is dropped.
		if (requestCode == REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if ((pendingAction != -1) && (pendingItemIndex != -1))
					ensureStoragePermissionThenSet(pendingAction, pendingItemIndex);
			}
			else
			{
				pendingAction = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService()
	{
		TelephonyManager tManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having phone service. Only an explicit
		// PHONE_TYPE_NONE, typical of devices without a radio, returns false.
		if ((tManager == null) || (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
			return true;
		else
			return false;
	}

	/**
	 * Checks run in order, each ending with a toast: external storage mounted, a playlist exists,
	 * a valid index with an item, not a live stream, and for ringtones a phone radio. The work
	 * itself goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setTrackAsSound(int itemIndex, int tone)
	{
		String sdState = Environment.getExternalStorageState();
		if (sdState.equals(Environment.MEDIA_MOUNTED))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(itemIndex))
					audioItem = playlist.getItem(itemIndex);
				if (audioItem != null)
				{
					// Check that track is not being streamed
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(tone)),
							Toast.LENGTH_LONG).show();

						return;
					}

					if (!hasPhoneService() && tone == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent iSetRingtone = new Intent(this, SetRingtoneService.class);
					iSetRingtone.putExtra("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.AUDIO_ITEM", audioItem);
					iSetRingtone.putExtra("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					iSetRingtone.putExtra("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.RINGTONE_TYPE", tone);

					startService(iSetRingtone);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(tone)),
				Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int tone)
	{
		String toneName;
		switch (tone)
		{
			case RingtoneManager.TYPE_RINGTONE:
				toneName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				toneName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				toneName = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types used by setTrackAsSound are expected. Any
				// other value throws.
				throw new IllegalArgumentException("Invalid type: " + tone);
		}

		return toneName;
	}

	/**
	 * Example: title "Song", no album, artist "Bird", no year gives "Song (Bird)". Album "Live"
	 * and artist "Bird" gives "Song (Live, Bird)". A shareable URI is appended after a space. A
	 * missing title falls back to the URI alone, and the result is always wrapped in the
	 * listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";
		if ((audioItem == null) || (audioItem.title == null) || (audioItem.title.length() == 0))
		{
			if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
				nowPlaying = audioItem.uri;
		}
		else
		{
			String title = audioItem.title, album = audioItem.album, artist = audioItem.artist, year = audioItem.year;
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasYear = ((year != null) && (year.length() > 0));
			nowPlaying = audioItem.title;

			if (hasAlbum || hasArtist || hasYear)
			{
				nowPlaying += " (";

				if (hasAlbum)
				{
					nowPlaying += album;

					if (hasArtist)
						nowPlaying += ", " + artist;

					if (hasYear)
						nowPlaying += ", " + year;
				}
				else if (hasArtist)
				{
					nowPlaying += artist;

					if (hasYear)
						nowPlaying += ", " + year;
				}
				else if (hasYear)
					nowPlaying += year;

				nowPlaying += ")";
			}

			if (audioItem.hasShareableUri())
			{
				if (nowPlaying.length() > 0)
					nowPlaying += " ";
				nowPlaying += audioItem.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	// A RecyclerView is a rather complex component that delegates much of its
	// functionality to pluggable classes.
	protected RecyclerView playlistView;
	// The LayoutManager determines how the items are laid out.
	protected LinearLayoutManager playlistLayoutManager;
	/**
	 * refreshMenuItem is set in onCreateOptionsMenu and stays null when the refresh action was
	 * removed. startProgressWhenReady replays a spinner request made before the menu existed.
	 * needRefreshAction and playlistExpandable are saved in the instance state.
	 */
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	// Points the audio service at the freshly loaded playlist, keeping its current track
	private void syncAudioServicePlaylist(Playlist freshPlaylist)
	{
		if ((audioService == null) || (freshPlaylist == null))
			return;

		Playlist audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null)
		{
			Playlist.beginSync();
			// Only when the service holds another object than this activity's playlist is the
			// current track re-mapped. If it already holds this very playlist, that playlist just
			// takes over the player state.
			if (!audioPlaylist.isSameInstance(playlist))
			{
				// If the service holds a different playlist, the method returns here and the
				// service keeps it untouched.
				if (!audioPlaylist.isSamePlaylist(freshPlaylist))
					return;

				// The service playlist's own index is trusted only when it points at the item the
				// service is playing. Otherwise the item is searched in the fresh list, first as
				// an item and then by URI. Example: an item that sat at index 5 in the old list
				// and at 4 in the new one maps to 4.
				int trackIndex = audioPlaylist.getCurrentIndex();
				if ((trackIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						trackIndex = freshPlaylist.indexOf(currentItem);
						if (trackIndex == -1)
							trackIndex = freshPlaylist.indexOfUri(currentItem.uri);
					}
					else
						trackIndex = -1;
				}

				if (freshPlaylist.isValidIndex(trackIndex))
					freshPlaylist.setCurrentIndex(trackIndex);
			}

			// The fresh playlist takes over the service's player state, then is installed with a
			// zero resume position.
			freshPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(freshPlaylist);
		audioService.resumePosition = 0;
	}

	/**
	 * Handles the manager's outcomes. LOADED and EXPANDED replace the playlist, re-apply the
	 * stored modes, sync the service and redraw. NOT_LOADED falls back to expanding from the
	 * resource arrays. ERROR only acts for a failed expansion, by hiding the spinner. A LOADED
	 * playlist is also written back through savePlaylistFile.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// changeServicePlaylist must be worked out before playlist is replaced below. It compares the
				// service's playlist with the old instance, and after the assignment it would
				// compare against the new one.
				boolean changeServicePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Audio221891.this.getRepeatMode();
				Playlist.PlaybackOrder playlistMode = Audio221891.this.getPlaylistMode();

				Playlist freshlyLoaded = Audio221891_PlaylistManager.getPlaylist();
				if (freshlyLoaded != null)
				{
					playlist = freshlyLoaded;

					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistMode;

					syncAudioServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylistFile();

					if (changeServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					Audio221891.this.updatePlaybackControls();

					// A playlist loaded while the service is paused on it resumes the blinking
					// time display, just as onServiceConnected and the Paused state do.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same ordering rule as for PLAYLIST_LOADED applies here. changeServicePlaylist and the
				// modes are taken before playlist is swapped.
				boolean changeServicePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Audio221891.this.getRepeatMode();
				Playlist.PlaybackOrder playlistMode = Audio221891.this.getPlaylistMode();

				Playlist collectionPlaylist = Audio221891_PlaylistManager.getPlaylist();
				if (collectionPlaylist != null)
				{
					playlist = collectionPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistMode;

					syncAudioServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (changeServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			}
			else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws if the status extra is not a PlaylistStatus constant. Only a
					// failed expansion changes the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * A single Toast is reused, so fast repeated toggles replace its text instead of queueing
	 * several messages.
	 */
	private Toast toast = null;

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Handle showing and updating the shuffle indicator
	private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

	private void updateShuffleIndicator(Playlist.PlaybackOrder mode)
	{
		final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			// SHUFFLE only raises the current icon to the active tint. SEQUENTIAL and any other
			// order reset the plain shuffle icon with the inactive tint.
			switch (mode)
			{
			case SEQUENTIAL:
			{
				Drawable shuffleDrawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				imageButton.setImageDrawable(shuffleDrawable);
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE:
			{
				imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default:
			{
				Drawable shuffleDrawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
				imageButton.setImageDrawable(shuffleDrawable);
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	// Handle showing and updating the repeat indicator
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			// ONE_TRACK switches to the repeat-one icon. For ALL_TRACKS the second setColorFilter
			// replaces the first, so the active tint is what shows. OFF and any other mode use the
			// plain icon with the inactive tint.
			switch (mode)
			{
				case OFF:
					Drawable repeatDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(repeatDrawable);
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(repeatDrawable);
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(repeatDrawable);
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(repeatDrawable);
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Cached title view. Setting it to null, as playTrack and onStop do, makes
	 * updatePlaybackControls fetch the title from the service again.
	 */
	private TextView trackTitleView;

	private void setTrackTitleText(String trackTitle)
	{
		// statusText is updated even when the view is missing, so onSaveInstanceState and the
		// Stopped handling still see the latest text.
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private String statusText;

	private TextView currentTimeView;

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private TextView totalTimeView;

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private SeekBar seekBar;

	/**
	 * The seek bar is re-found on every call and enabled only while the service plays this
	 * playlist. Positions are in the service's duration units, and -1 from the service means
	 * unknown and shows "0:00". A playing service starts the one-second progressUpdater loop.
	 */
	private void updatePlaybackControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null)
			return;

		if ((audioService == null) || !isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
			return;
		}

		seekBar.setEnabled(true);

		if (audioService.isPrepared())
		{
			seekBar.setMax(audioService.getDuration());

			if (trackTitleView == null)
			{
				String title = audioService.getNowPlayingText();
				setTrackTitleText(title);
			}

			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormat.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int trackDuration = audioService.getDuration();
			if (trackDuration != -1)
				setTotalTimeText(TimeFormat.format(trackDuration));
			else
				setTotalTimeText("0:00");

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000); // 1000 millisecs = 1 sec
		}
		else
			seekBar.setProgress(0);

		seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags count. The service seeks only for this playlist, but the
					// time text follows the thumb either way.
					if (fromUser && (audioService != null))
					{
						if (isPlayingThisPlaylist())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			}
		);

		// This is only reached with a non-null service, because the early return above covers the
		// null case.
		setPlayButtonsVisible(audioService.isPlaying());
	}

	/**
	 * Re-posts itself every 1000 ms while the service plays. The loop ends once playback stops or
	 * pauses, or when onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The max age limits how old a saved file may be, as chosen by the callers. The answer arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long expiration)
	{
		// Load previously saved playlist
		Intent iLoad = new Intent("com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.action.LOAD", null, this, Audio221891_PlaylistManager.class);
		iLoad.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", "Audio221891_playlist.json");
		iLoad.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(iLoad);
	}

	private void savePlaylistFile()
	{
		// Save current playlist
		Intent iSave = new Intent("com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.action.SAVE", null, this, Audio221891_PlaylistManager.class);
		iSave.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", "Audio221891_playlist.json");
		// The manager reads the playlist from its static slot, so it must be set before the SAVE
		// intent starts the service.
		Audio221891_PlaylistManager.setPlaylist(playlist);
		startService(iSave);
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	private void setPlayButtonsVisible(boolean isVisible)
	{
		// Exactly one of the two buttons is visible. Pause shows only when the caller reports
		// playing and the service's playlist is this one; in every other case play shows.
		boolean showPause = (isVisible && isPlayingThisPlaylist());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Without a menu item yet, startProgressWhenReady records the request. onCreateOptionsMenu then starts
	 * the spin once the item exists.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Clearing the flag as well keeps onCreateOptionsMenu from replaying a spinner that is no
	 * longer wanted.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private int lastRotation = -1;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Both result actions are received, and both branches are empty.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// another playlist's events never touch these controls.
			if (!isPlayingThisPlaylist())
				return;

			// State has changed
			if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.STATE");

				// valueOf throws if the state extra is missing or not a PlayerState name.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
				switch (playerState)
				{
					// Preparing resets the bar to the new track: title from the service, pause
					// button, steady time, progress 0. Playing does a full control refresh. Paused
					// shows play and starts blinking the time. Stopped resets progress and clears
					// the title unless it already shows the no-track text.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						setPlayButtonsVisible(true);
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE); // Stop blink, if active
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
					{
						Audio221891.this.updatePlaybackControls();
						setPlayButtonsVisible(true);
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE); // Stop blink, if active
						}
						break;
					}
					case Paused:
					{
						setPlayButtonsVisible(false);
						if (blinkTimer != null)
							blinkTimer.start(); // Start blinking time
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						setPlayButtonsVisible(false);
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE); // Stop blink, if active
						}
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					}
					default:
					{
						break;
					}
				}

				// Every state change redraws the list so rows can reflect the new player state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.POSITION_CHANGED".equals(action))
			{
				// Progress has changed
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mibeno.inc.burung.puyuh.fighter.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. Example: a stopped service whose bar
				// shows a real title gets a blank title instead of the new text.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
					nowPlaying = getString(R.string.no_track);
				else if (   (Audio221891.this.audioService != null) && (Audio221891.this.audioService.getState() == AudioService.PlayerState.Stopped) &&
					(Audio221891.this.statusText != null) && !Audio221891.this.statusText.equals(getString(R.string.no_track))    )
					nowPlaying = "";

				// Display the title of this track
				setTrackTitleText(nowPlaying);
			}
			else if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.ERROR_MESSAGE");

				if (errorText != null)
					setTrackTitleText(errorText);
			}
		}
	}

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so between onStop
	 * and the next connection it may refer to the service from an earlier binding.
	 */
	private AudioService audioService; // Cached reference to the AudioService
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				// On connect, the cache service is switched to the shared "audio_cache.dat" and
				// this screen's own cache file is merged into it and deleted.
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheConnected = true;
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeAndDeleteFile("Audio221891_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				cacheConnected = false;
				cacheSession = null;
			}
		};

	private CacheSession cacheSession;
	/**
	 * playerBound is true between connect and unbind or disconnect. playerBindRequested covers the
	 * time from bindService to onStop.
	 */
	private boolean cacheConnected, playerBound=false, playerBindRequested=false;
	// Indicates whether to offer to set a song as ringtone.
	private boolean allowRingtone = true;
	// Indicates whether to offer to set a song as notification tone.
	private boolean allowNotification = true;
	// Indicates whether to offer to set a song as alarm tone.
	private boolean allowAlarm = true;
	// Indicates whether to offer to share a song.
	private boolean allowShare = true;
	private boolean showShareAction = true;

	private ServiceConnection playerConnection =
		new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				// The service is reached directly through the binder's reference, so later calls
				// are plain method calls on it.
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				playerBound = true;

				// Pull data from service for current title
				updatePlaybackControls();

				if (audioService.getState() == AudioService.PlayerState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start(); // Start blinking time
				}

				if ((playlist != null) && (audioService != null))
				{
					Playlist audioPlaylist = audioService.getPlaylist();

					// The service's playlist is settled first. An empty or missing one is replaced
					// by this screen's. An equal one is adopted as this screen's instance, so both
					// sides share one object and one current index.
					if ((audioPlaylist == null) || (audioPlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
					}
					else if (playlist.isSamePlaylist(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioPlaylist);
					}

					// Whatever auto-play was deferred from onCreate runs now that the service is
					// bound, on the same terms as in refreshPlaylistView: only when the service is
					// stopped, or paused on some other playlist.
					if (autoPlayIndex >= 0)
					{
						if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
							playTrack(autoPlayIndex);
						autoPlayIndex = -1;

						playFirstOnConnect = false;
					}
					else if (playFirstOnConnect)
					{
						playTrack(0);
						playFirstOnConnect = false;
					}
				}

				updateShuffleIndicator(getPlaylistMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				// Only the flag is cleared. audioService keeps its last reference.
				playerBound = false;
			}
		};

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes at the playlist's current index, or 0 when there is no playlist,
				// after handing the service this playlist.
				intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);
				startService(intent);

			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Prev and next are sent to the service only while it plays this playlist. Otherwise
			// they just move the local playlist's cursor and redraw the rows, so the next play
			// starts from there.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
				setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));

			else
				setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	private View trackInfoView;
	/**
	 * Track info state. The title and text fields are what onPrepareDialog shows. trackInfoItem
	 * and trackInfoTask describe a lookup in flight. These fields are package-private.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * volatile makes a write from one thread visible to reads on another. The field is saved and
	 * restored with the instance state.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private boolean retainingInstance;
	private boolean playFirstOnConnect;
	private Playlist playlist;
	private LocalBroadcastManager localBroadcastManager;
	private Audio221891.CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private Audio221891.SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Only a default, replaced from preferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	int accentColor = -1;
	/**
	 * -1 means no pending auto-play. See onCreate, refreshPlaylistView and onServiceConnected.
	 */
	private int autoPlayIndex = -1;
	private boolean blinkOn = false;
	// Posts track info results to the UI thread
	private final Handler handler = new Handler();

	private boolean cacheFileExists(String fileName)
	{
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service gives for it.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles the cache service's records with the playlist in the background. A downloaded
	 * record whose file is gone, or any downloaded record while offline, becomes uncached; a
	 * DOWNLOADED state without the flag becomes cached or NONE. Without the audio service only
	 * this step runs. With it, queued items download on Wi-Fi, stale PLAYING or STREAMING rows
	 * become STOPPED, and the current track mirrors the service. The activity field must be set
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio221891 activity;

		@Override
		protected void onCancelled()
		{

		}

		@Override
		protected Object doInBackground(Object[] p)
		{
			boolean itemChanged = false;

			Playlist playlist = activity.playlist;
			if ((playlist == null) || (activity.cacheService == null))
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			else
			{
				boolean connected = NetworkUtils.isAvailable(), wiFi = NetworkUtils.isWifi();
				if (activity.audioService != null)
				{
					boolean matchingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = (matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int index = 0, itemCount = activity.playlist.size();
					// The loop checks isCancelled before each item, so cancel(true) from onStop
					// stops it between items.
					while ((index < itemCount) && !isCancelled())
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean currentTrack = audioItem.isSameAs(current);

							// Handle sync of cache state with UI state first
							if (activity.cacheService.hasCacheItem(url))
							{
								CacheItem itemInfo = activity.cacheService.getCacheItem(url);
								if (itemInfo.downloaded)
								{
									if (!(connected && activity.cacheFileExists(itemInfo.fileName)))
									{
										activity.cacheService.setCached(url, false);
										itemChanged = true;
									}
								}
								else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (connected && activity.cacheFileExists(itemInfo.fileName))
										activity.cacheService.setCached(url, true);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									itemChanged = true;
								}

								// Once we've sync'd the cache state, perform any other adjustments needed
								CacheItem.CacheState cacheState = itemInfo.state;
								if (wiFi && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
										activity.cacheService.downloadFile(audioItem.uri);
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
									&& (!matchingPlaylist || !currentTrack))
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}
							}

							// For the service's current track in this playlist, the status follows
							// the player: STREAMING or PLAYING while playing, PAUSED when paused,
							// and nothing otherwise.
							if (matchingPlaylist && currentTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);

									itemChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}
							}
						}

						index++;
					}
				}
				else
				{
					int index = 0, itemCount = activity.playlist.size();
					while ((index < itemCount) && !isCancelled())
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String url = audioItem.uri;

							if (activity.cacheService.hasCacheItem(url))
							{
								CacheItem itemInfo = activity.cacheService.getCacheItem(url);
								if (itemInfo.downloaded)
								{
									if (!(connected && activity.cacheFileExists(itemInfo.fileName)))
									{
										activity.cacheService.setCached(url, false);
										itemChanged = true;
									}
								}
								else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (connected && activity.cacheFileExists(itemInfo.fileName))
										activity.cacheService.setCached(url, true);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									itemChanged = true;
								}
							}
						}

						index++;
					}
				}
			}

			return itemChanged;
		}

		@Override
		protected void onPostExecute(Object r)
		{
			// The Boolean comes from doInBackground. A cancelled task or an unchanged cache does
			// not redraw the list.
			Boolean itemChanged = (Boolean) r;
			if (!isCancelled() && itemChanged)
			{
				if ((activity.playlistView != null))
				{
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each run flips the time text between visible and invisible, which gives the blink. It does
	 * nothing while the time view has not been looked up.
	 */
	private Runnable blinkCallback =
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					if (blinkOn)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);

					blinkOn = !blinkOn;
				}
			}
		};

	/**
	 * Started when playback is paused. Stopped on Preparing, Playing, Stopped and in onDestroy,
	 * where the time view is also made visible again except in onDestroy.
	 */
	private BlinkController blinkTimer =
		new BlinkController(blinkCallback);
}
