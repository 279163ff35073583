/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * which the activity calls directly through the binder's service reference rather than over IPC.
 * The playlist is either built at once from resource arrays, or, when it is expandable, loaded,
 * expanded and saved by Audio221892_PlaylistManager, which reports back through local broadcasts
 * that PlaylistManagerReceiver handles. onStart binds the service and registers three local
 * receivers, and onStop saves, unbinds and unregisters them. The control buttons and menus send
 * action intents to the service, and its broadcasts update the seek bar, the play and pause
 * buttons, and the blinking time view. Row context menus set tones through a write-settings and
 * storage permission chain that ends in SetRingtoneService, share track text, and fetch track
 * metadata shown first in a progress dialog (id 3) and then an info dialog (id 2).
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
 * Listens for clicks on the control bar buttons, and for row clicks and context menu creation
 * coming from PlaylistAdapter, so one instance routes every user action to the service or the
 * playlist.
 */
public class Audio221892 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
// ------------------------------>>>
	// Constants
	// ------------------------------>>>

	private static final String PREFS_FILE_NAME = "com.mibeno.inc.burung.puyuh.fighter.AudioActivity";

	/**
	 * File name handed to the playlist manager for the LOAD, SAVE and EXPAND actions, so all three
	 * read and write the same stored playlist.
	 */
	private static final String PLAYLIST_FILE = "Audio221892_playlist.json";
	/**
	 * Merged into the cache service's current file when the cache connection comes up, then
	 * deleted by mergeAndDeleteFile.
	 */
	private static final String CACHE_FILE = "Audio221892_cache.dat";
	/**
	 * Prefix and key are joined into the playlist id by both the direct builder in onCreate and
	 * expandPlaylist, so a loaded or expanded playlist carries the same id as one built from
	 * resources.
	 */
	private static final String PLAYLIST_PREFIX = "Audio221892/";
	private static final String PLAYLIST_KEY = "playlist_699641_633959_221892";
	/**
	 * Keys in the activity's own getPreferences store, written by savePlaybackState; within this
	 * class only KEY_LIST_INDEX is read back, by refreshAdapter to restore the scroll position.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	// Context menu groups
	private static final int MENU_RINGTONE = 1;
	/**
	 * Group ids of context menu items; each item's own id is the row position. The ringtone,
	 * notification and alarm values also serve as runtime permission request codes, so they must
	 * stay distinct from other request codes the activity uses.
	 */
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	/**
	 * The track info entry; choosing it sets pendingTrackItem and shows dialog 3, which starts the
	 * metadata fetch.
	 */
	private static final int MENU_TRACK = 6;
	/**
	 * Cache and playlist groups that onContextItemSelected handles, each reading the row position
	 * from the item id.
	 */
	private static final int MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_CACHE_DOWNLOAD = 12;
	private static final int MENU_CACHE_CANCEL = 13;
	private static final int MENU_PLAYLIST_PLAY = 14;
	private static final int MENU_PLAYLIST_PLAY_PAUSE = 15;
	private static final int MENU_PLAYLIST_PAUSE = 16;
	private static final int MENU_PLAYLIST_STOP = 17;
	private static final int MENU_PLAYLIST_REWIND = 18;
	private static final int MENU_CACHE_DELETE = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue
	 * the permission chain.
	 */
	private static final int ID_MANAGE_SETTINGS = 50;
	/**
	 * Sentinel for pendingPermissionRequest and pendingItemIndex; onActivityResult resumes a
	 * request only when neither field holds it.
	 */
	private static final int REQUEST_NONE = -1;

// ------------------------------>>>
	// Statics
// ------------------------------>>>

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

// ------------------------------>>>
	// Fields
// ------------------------------>>>

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; saved across
	 * restarts and compared with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Set from the binder on connection and cleared in onDestroy; it stays set after unbinding in
	 * onStop, so most callers also check the playlist match before trusting it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared only by cacheConnection's callbacks.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Used for registering and unregistering all three receivers, so they receive only broadcasts
	 * sent through LocalBroadcastManager in this process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a sync does not touch the cache service after the
	 * activity stops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * View of the track info dialog, inflated once in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog, restored after layout in onPrepareDialog and
	 * reset to 0 for each new track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(3), read by onPrepareDialog to start
	 * the task, and saved under "GettingTrackInfo" so a restart resumes the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy;
	 * showTrackInfo and forgetTrackInfoRequest clear it when a result arrives.
	 */
	MetadataTask currentTask;
	/**
	 * Uri compared by differsFromLastBadHtml; a live stream whose uri equals it skips the network
	 * metadata fetch and shows empty stream info instead.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or refreshAdapter plays track 0; onCreate clears it,
	 * so only code that sets it later triggers that path.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, or null when the menu is not created yet or has no refresh action;
	 * showRefreshItem then records startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress should start once onCreateOptionsMenu finds the menu item;
	 * saved across restarts.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh action stays in the options menu; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; saved so the dialog's state
	 * survives recreation, and it makes onCreate load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; it may be swapped for the service's instance when both are the same
	 * playlist, so later changes act on the object the service plays.
	 */
	private Playlist playlist;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet; onCreate then reads the theme accent color.
	 */
	int accentColor = -1;
	/**
	 * Action awaiting a permission result; together with pendingItemIndex it survives the round
	 * trips through the rationale dialog, the settings screen and the permission prompt.
	 */
	private int pendingPermissionRequest = REQUEST_NONE;
	private int pendingItemIndex = REQUEST_NONE;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once and reused by showToast, so a new message replaces the text of the one still on
	 * screen.
	 */
	private Toast toast = null;
	/**
	 * Color for the main controls and active indicators, replaced by applyColors with a theme or
	 * swatch color.
	 */
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Color for inactive shuffle and repeat indicators.
	 */
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set from the bindService call until onStop, serviceBound from
	 * onServiceConnected until disconnect or onStop; onStart binds only when both are false, so a
	 * pending bind is not repeated.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Phase of the blinking time view: each blink step shows the view when this is true, hides it
	 * when false, then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the looper of the thread that constructs the activity; track info results are
	 * posted through it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; cleared after
	 * its first use so a reconnect does not start playback again.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a ServiceBinder holding a reference to the running service, so the
			// service object is used directly instead of through IPC; this only works while the
			// service runs in this process.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// Flags are set before any UI update, so isCurrentPlaylistPlaying and updateSeekBar
			// see the new service at once.
			serviceBound = true;
			updateSeekBar();
			// A service paused before this activity attached still gets the blinking time view.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given ours; otherwise its
				// playlist is adopted only when it is the same playlist, leaving another
				// activity's playlist in place.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// adopt the service's copy of our playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Every hand-off of a playlist to the service resets resumePosition to 0 and
						// turns auto-start off, so playback is driven only by the explicit track
						// index sent in the intent.
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
				}
				// An explicit track from the launching intent wins over the generic auto-play
				// request; both flags are cleared so a later reconnect does not start playback
				// again. As in refreshAdapter, it starts only when the service is stopped, or
				// paused on a different playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Shuffle and repeat icons are redrawn from the stored preferences after the playlist
			// may have changed.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The current file must be set before merging, since mergeAndDeleteFile folds
			// CACHE_FILE into it and then removes CACHE_FILE.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile(CACHE_FILE);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The cache session is dropped with the connection, because it belongs to that service
			// instance.
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	// toggles the current time view while paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// Alternating calls show and hide the time view; stopBlinking later forces it
				// visible because the last step may leave it hidden.
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position; the bar then gets -1, which
					// ProgressBar clamps to its minimum, and the text reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// It reposts itself every 1000 ms only while playing, so the chain ends by
					// itself on pause or stop; updateSeekBar starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio221892.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

// ------------------------------>>>
	// Life Cycle
// ------------------------------>>>

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" key to decide whether the
		// parent activity can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio221892_activity_title);
	}

	@Override
	protected void setContentView() {
		// Called by the base class to install the audio_main layout before onCreate looks up
		// views.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate must run first because it sets the content view that every
		// findViewById below relies on.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio221892_activity_title);

		// The music controls layout is inflated into the stub; if inflation gives no view the stub
		// is hidden, and every control lookup below tolerates a missing view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only when still null and get a listener only when found, so a
		// layout without them still works.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The layout must contain the recycler, since it is used without a null check here and in
		// playTrack.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = ThemeColors.getAccentColor(this);
		}
		// Local flag kept apart from the field: it also turns true when a fetch was in flight at
		// save time, so the playlist reload below can use a max age of 0.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// Keys read here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read on every creation, including recreation with the same intent; -1 when the extra
			// is missing.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// determine if playlist is expandable
		if (!Audio221892_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio221892_track_types,
					R.array.Audio221892_track_files);
			if (playlistExpandable) {
				this.needRefreshAction = true;
				// Normally a stored playlist up to one day old is accepted; while track info is
				// showing, a max age of 0 is passed instead.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built at once from the four resource arrays with
				// the stored shuffle and repeat modes, so the adapter is filled without waiting
				// for a broadcast.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_PREFIX + PLAYLIST_KEY;
				builder = builder.addTracks(this,
						R.array.Audio221892_track_files,
						R.array.Audio221892_track_titles,
						R.array.Audio221892_track_descriptions,
						R.array.Audio221892_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playbackOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// After recreation the expandable and refresh flags already came from the bundle, so
			// they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio221892_track_types,
						R.array.Audio221892_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// An expansion started earlier is still running, so the refresh spinner is shown
			// again.
			if (Audio221892_PlaylistManager.isExpanding(this)) {
				// Reached only on the isLoadingOrExpanding path.
				showRefreshItem();
			}
		}

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The content ad is requested here and again from onDelayedAdLoad.
		AdManager.loadContentAd(this, contentAdLayout);

		// Store device's rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The display can be null, in which case rotation stays -1.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyColors to take colors from the toolbar theme.
		applyColors(-1);
	}

	//-----------------------------------------------------
	// Helpers
	//-----------------------------------------------------

	private void applyColors(int iconsColor) {
		// -1 selects the theme text color; note that opaque white as an int is also -1, so it is
		// treated the same way. Any other value is used directly as the primary color.
		if (iconsColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
			}
		} else {
			primaryColor = iconsColor;
		}
		// The secondary color falls back to the primary color when the theme has no toolbar theme
		// attribute.
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId), primaryColor);
		}
		// Play, pause, previous, next, title and both times take the primary color; only the
		// shuffle and repeat indicators take the secondary color, matching their off state in the
		// update methods.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		// -1 means the swatch has no toolbar color; the controls background is then left as it
		// was, but colors are still applied from accentColor.
		if (backgroundColor != -1) {
			// The color is remembered in toolbarColor and painted on the music controls container.
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(accentColor);
	}

	private static String buildEventKey() {
		// Returns "audio_event"; the callers shown do not use the value.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Player type is reread on each start so a preference change takes effect without
		// recreating the activity.
		this.playerType = PodcastPreferences.getPlayerType(this);

		//-----------------------------------------------------
		// Service
		//-----------------------------------------------------

		// Connect to the Audio service
		if (!serviceBound && !serviceBinding) {
			// The flag is set before bindService so a second onStart before the connection
			// callback does not bind again.
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 0 are carried in the bind intent.
			Intent playIntent = new Intent("com.mibeno.inc.burung.puyuh.fighter.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Create Audio service broadcast receiver
		if (audioServiceReceiver == null) {
			// One receiver covers the service's state, text, position, track and error broadcasts;
			// it is created only when absent, since onStop nulls it after unregistering.
			IntentFilter filter = new IntentFilter("com.mibeno.inc.burung.puyuh.fighter.broadcast.STATE_CHANGED");
			filter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.POSITION_CHANGED");
			filter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.TRACK_CHANGED");
			filter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Create SetRingtoneService broadcast receiver
		if (setRingtoneReceiver == null) {
			// Receiver for the tone-setting service's result and error broadcasts.
			IntentFilter filter = new IntentFilter("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// Create PlaylistManager broadcast receiver
		if (playlistManagerReceiver == null) {
			// Receiver for the playlist manager's load, not-loaded, save, expand and error
			// broadcasts; without it an expansion started here would never reach the adapter.
			IntentFilter filter = new IntentFilter("com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the seek bar immediately when the service connection survived from before.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists consult the manager on restart: an EXPANDED state triggers a
		// new expansion, a SAVED state reloads the file with a one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio221892_PlaylistManager.getState(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// List position and current track are written on every pause, before the activity may be
		// stopped or killed.
		savePlaybackState();
		this.configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		// Repeats the content ad load once the base class signals a delayed ad load.
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// save playlist if it is expandable and not currently expanding
		if (playlistExpandable && !Audio221892_PlaylistManager.isExpanding(this)) {
			// Saving during an expansion is skipped because the expansion was started with
			// SAVE_AFTER_EXPANDING and saves its own result.
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			// Passing true allows the running sync to be interrupted.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind from service, also when the bind is still on its way
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			// Both flags are cleared so the next onStart binds again.
			serviceBound = false;
			serviceBinding = false;
		}

		// unregister receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are dropped so the next setTrackTitle and updateSeekBar look them up again and the
		// title is refreshed from the service.
		trackTitleView = null;
		seekBar = null;

		// The refresh spinner is collapsed because the expansion result may arrive after this
		// activity has stopped listening.
		hideRefreshItem();
	}

	@Override
	protected void onDestroy() {
		// The metadata task is cancelled so its callback does not run against a destroyed
		// activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		// The blinker is stopped so it no longer toggles the time view of a destroyed activity.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Every key written here is read back in onCreate under the same name.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll position is taken from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Activity type string reported to analytics.
		return "Audio";
	}

// ------------------------------>>>
	// Functional Helpers
// ------------------------------>>>

	private void expandPlaylist() {
		// The expand request goes to the playlist manager service through the application context.
		Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio221892_PlaylistManager.class);
		// An empty playlist with the shared id, source, modes and activity class is set as the
		// manager's current playlist before the service starts, so the EXPAND action has it
		// available.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_PREFIX + PLAYLIST_KEY;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Playlist emptyPlaylist = builder.build();
		Audio221892_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
		// Resource array ids go as extras so the manager reads the same track files, titles,
		// descriptions and types as the direct builder; SAVE_AFTER_EXPANDING makes it save the
		// result to PLAYLIST_FILE.
		intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221892_track_files);
		intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221892_track_titles);
		intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221892_track_descriptions);
		intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221892_track_types);
		intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// hideRefreshItem.
		showRefreshItem();
	}

	private void refreshAdapter() {
		// Nothing is done before the recycler exists.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap its playlist, keeping its listeners
		// and row layout.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio221892));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore list index
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scroll position saved by savePlaybackState, 0 if none.
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play is handled only with a bound service; otherwise the connection callback does
		// it later.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on a different
				// playlist; a paused service on this same playlist keeps its position.
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Returning here leaves autoPlayPending untouched.
				if (!autoPlayPending) {
					return;
				}
				boolean isSameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameAsCurrent)) {
					playTrack(0);
				}
			}
			// Cleared after either branch so a later refresh does not start playback again.
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrack(position);
		buildEventKey();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int position) {
		// The current index moves even without a service, so the selection follows the tap.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter, so position must be valid there; a null item or a
		// missing service skips playback.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// The service gets our playlist with resume position 0 and auto-start off, so only the
			// TRACK_INDEX extra decides what plays.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoStart(false);
			// The intent carries the service's own play action and class, so it reaches the
			// running service through startService.
			Intent playIntent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TRACK_INDEX", position);
			startService(playIntent);

			// new file
			trackTitleView = null; // update track title when PREPARING

			// If Audio service was not started, bind to it and it will start playing when ready
			if (!serviceBound) {
				// A bind is started here only when not yet bound, and the method returns because
				// updateSeekBar needs the connected service.
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private SharedPreferences getPrefs() {
		// Named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
		// per-activity store used for the list index.
		return getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
	}

	/**
	 * Sets the repeat mode, updates: audio service, playlist, repeat indicator, shared preference, toast
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			// The mode is written to both the service and our playlist, since they can be separate
			// objects.
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so getRepeatMode right after sees the new value.
				editor.commit();
			}
		}
		// Menu callers pass null and stay silent; the indicator button passes a message.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the shuffle mode, updates: audio service, playlist, shuffle indicator, shared preference, toast
	 */
	private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String toastMessage) {
		if (playlist != null) {
			playlist.playbackOrder = playbackOrder;
			// Our playlist is reshuffled every time SHUFFLE is chosen, including when it was
			// already shuffled.
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist is reshuffled only when hasSameOrder says its order differs from
		// ours.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				boolean same = playlist != null && servicePlaylist.hasSameOrder(playlist);
				if (!same) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playbackOrder);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf maps the stored name back to the enum; a stored name that matches no
			// constant makes it throw IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// valueOf never returns null, so this fallback runs only when the preferences object is
		// null: playlist, then service, then OFF.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder playbackOrder = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same pattern as getRepeatMode with SEQUENTIAL as the default.
			playbackOrder = Playlist.PlaybackOrder.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.playbackOrder;
			} else if (audioService != null) {
				playbackOrder = audioService.getPlaybackOrder();
			} else {
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// First fully visible row; NO_POSITION, as with an empty list, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if (playlist != null) {
						// Player state name and current index are stored only when a playlist
						// exists.
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

// ------------------------------>>>
	// Menu Helpers
// ------------------------------>>>

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu entries are inflated before share and refresh are adjusted.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced onto the toolbar with its own icon when sharing is enabled, and
		// removed otherwise.
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed; a spinner requested before the menu existed
		// starts now.
		if (this.needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates to the base class's three-argument variant with the same inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				// The checked submenu entry follows the stored shuffle preference, not the
				// playlist object.
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				int checkItemId = playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(checkItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Defaults to the off entry, which also covers any mode not listed below.
				int checkItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK: checkItemId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: checkItemId = R.id.repeat_mode_all; break;
				default: break;
				}
				item = subMenu.findItem(checkItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases leaving result false fall through to the base class at the end.
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// This entry only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.refresh:
			// Scroll position and current track are stored before the playlist is replaced by the
			// expansion.
			savePlaybackState();
			expandPlaylist();
			buildEventKey();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.repeat_mode_all:
			// Repeat changes need a playlist; without one, result stays false and the base class
			// handles the item.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.share:
			{
			String text = "";
			// With a prepared service, the text uses the service's now-playing text plus the
			// item's uri when shareable; otherwise the selected playlist item is described.
			if (audioService != null && audioService.isPrepared()) {
				// send currently playing track name
				String track = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title.
				if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, track);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// send currently playing or selected track
				AudioItem currentTrack = playlist.getCurrentItem();
				text = formatListeningText(currentTrack);
			}
			// When nothing could be described, the app name fills the listening_to string.
			if (text.length() == 0) {
				text = getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			result = true;
			}
			break;
		case R.id.shuffle_mode_off:
			// Shuffle entries leave result false, so the base class also receives them.
			setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
			break;
		case R.id.stop:
			// The stop intent is sent only when the service is known; the item counts as handled
			// either way.
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;
		default:
			break;
		}
		return result ? result : super.onOptionsItemSelected(item);
	}

	private boolean isCurrentPlaylistPlaying() {
		// True when the service holds a playlist that isSamePlaylist with ours, whatever the
		// player state.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// An invalid position gives an empty menu, so no item can carry a bad index.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title); // track
				// Group id names the action and item id carries the row position, which
				// onContextItemSelected reads back.
				menu.add(MENU_TRACK, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title); // context menu
			}
			if (ringtoneEnabled) {
				// The ringtone entry appears only on devices with a phone radio.
				if (hasPhoneService()) {
					menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone); // set ringtone
				}
			}
			if (notificationEnabled) {
				menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound); // set notification
			}
			if (alarmEnabled) {
				menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound); // set alarm
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share); // share audio file
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row position travels as the item id; -1 is passed to the base class.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
			case MENU_RINGTONE: {
			if (ringtoneEnabled) {
				// Without write-settings access (API 23 and up) the settings screen is offered
				// first; once writable, the storage permission step follows, and on success
				// setRingtone runs with the matching tone type.
				if (canWriteSettings()) {
					requestStoragePermission(MENU_RINGTONE, position);
				} else {
					requestSettingsPermission(MENU_RINGTONE, position);
				}
			}
		} break;
			case MENU_NOTIFICATION: {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(MENU_NOTIFICATION, position);
				} else {
					requestSettingsPermission(MENU_NOTIFICATION, position);
				}
			}
		} break;
			case MENU_ALARM: {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(MENU_ALARM, position);
				} else {
					requestSettingsPermission(MENU_ALARM, position);
				}
			}
		} break;
			case MENU_SHARE: {
			if (shareEnabled) {
				// A missing playlist or item gives an error toast and no share.
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(position);
					if (playlistItem != null) {
						String sendText = formatListeningText(playlistItem);
						if (sendText.length() == 0) {
							sendText = getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
		} break;
			case MENU_TRACK: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// The item is remembered before showDialog(3), because onPrepareDialog for
					// that id starts the fetch from it.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			} break;
			case MENU_PLAYLIST_PLAY: {
			// Play and play-pause both start the chosen row through playTrack.
			playTrack(position);
			buildEventKey();
			getActivityTitleForAnalytics();
		} break;
			case MENU_PLAYLIST_PLAY_PAUSE: {
			playTrack(position);
			buildEventKey();
			getActivityTitleForAnalytics();
		} break;
			case MENU_PLAYLIST_PAUSE: {
			// Pause is sent only when our playlist is the service's and this row is its current
			// track.
			boolean isCurrentPlaylist =
					(audioService != null)
					&& (playlist != null)
					&& playlist.isSamePlaylist(
							audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
			if (isCurrentPlaylist) {
				audioService.resumePosition = 0;
				audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} break;
			case MENU_PLAYLIST_STOP: {
			boolean isCurrentPlaylist =
					(audioService != null)
					&& (playlist != null)
					&& playlist.isSamePlaylist(
							audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
			if (isCurrentPlaylist) {
				audioService.resumePosition = 0;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		} break;
			case MENU_PLAYLIST_REWIND: {
			if (audioService != null && playlist != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position);
				// For the service's current track the player seeks to 0 and the cached progress is
				// reset; for other rows only the cached progress, which needs the cache service,
				// is reset.
				boolean needsRefresh = false;
				if (isCurrentPlaylist) {
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
					}
					needsRefresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemUri(position), 0);
					needsRefresh = true;
				}
				if (needsRefresh) {
					// update play indicator
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} break;
			case MENU_CACHE_DOWNLOAD_AND_PLAY: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				// Only cacheable, non-live items can be downloaded.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code so the play intent and the load
					// intent are not merged with earlier ones that carry other extras.
					int requestCode = RequestCodes.next();
					String trackTitle = audioItem.title;

					// prepare to start audio service
					Intent playAudioIntent = new Intent(
							"com.mibeno.inc.burung.puyuh.fighter.audio.action.PLAY",
							null, this, AudioService.class);
					// The play intent carries track index, player type, playlist id, manager
					// prefix and title, so the service can play the track once the download
					// completes.
					playAudioIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TRACK_INDEX", position);
					playAudioIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playAudioIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYLIST_ID", playlist.id);
					}
					playAudioIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYLIST_MANAGER_PREFIX", Audio221892_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playAudioIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TITLE", trackTitle);
					}
					// setup "load playlist" intent
					Intent loadIntent = Audio221892_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
					playAudioIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playAudioIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// starts it with AUTOPLAY set and the pending play intent attached.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent startIntent = new Intent("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", audioItem.uri);
							startIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY", true);
							startIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(startIntent);
						}
						buildEventKey();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		} break;
			case MENU_CACHE_DOWNLOAD: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// Same direct-call or intent fallback as above, without autoplay.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					} else {
						Intent startIntent = new Intent("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", audioItem.uri);
						startIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY", false);
						startService(startIntent);
					}
				}
			}
		} break;
			case MENU_CACHE_DELETE: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Delete also falls back to a DELETE intent when the cache service is not
					// bound.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
		} break;
			case MENU_CACHE_CANCEL: {
			// Cancelling needs the bound cache service; there is no intent fallback.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
		} break;
			default: return super.onContextItemSelected(item);
		}
		// Every handled group reports the item as consumed.
		return true;
	}

	private void requestStoragePermission(int requestId, int position) {
		// The action and row are stored first, because the answer arrives later in a dialog or
		// permission callback.
		this.pendingPermissionRequest = requestId;
		this.pendingItemIndex = position;

		// Storage permission has not been granted
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Storage permission denied - show explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, the dialog's OK button requests the permission using
				// pendingPermissionRequest as the code, so onRequestPermissionsResult can map it
				// back to the tone type.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio221892.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
										break;
									// Cancel, or any other button, drops the pending request.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = REQUEST_NONE;
										pendingItemIndex = REQUEST_NONE;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlg) {
								pendingPermissionRequest = REQUEST_NONE;
								pendingItemIndex = REQUEST_NONE;
							}
						}
				);
			} else {
				// No explanation needed - request permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
			}
		} else {
			// Permission already granted: the tone is set at once and the pending state cleared.
			switch (requestId) {
			case MENU_RINGTONE: setRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
			case MENU_NOTIFICATION: setRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
			case MENU_ALARM: setRingtone(position, RingtoneManager.TYPE_ALARM); break;
			default: break;
			}
			this.pendingPermissionRequest = REQUEST_NONE;
			this.pendingItemIndex = REQUEST_NONE;
		}
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case MENU_RINGTONE: {
			// An empty result array, which happens when the request is interrupted, is treated as
			// a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
		} break;
		case MENU_NOTIFICATION: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		} break;
		case MENU_ALARM: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
		} break;
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
		}
		// Pending state is cleared after every result, granted or not.
		this.pendingPermissionRequest = REQUEST_NONE;
		this.pendingItemIndex = REQUEST_NONE;
	}

	private void requestSettingsPermission(int requestId, int position) {
		this.pendingPermissionRequest = requestId;
		this.pendingItemIndex = position;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// The system write-settings screen opens for this package; the result
							// returns to onActivityResult under ID_MANAGE_SETTINGS.
							Intent manageWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.mibeno.inc.burung.puyuh.fighter");
							manageWriteIntent.setData(uri);
							startActivityForResult(manageWriteIntent, ID_MANAGE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining drops the request.
							pendingPermissionRequest = REQUEST_NONE;
							pendingItemIndex = REQUEST_NONE;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					pendingPermissionRequest = REQUEST_NONE;
					pendingItemIndex = REQUEST_NONE;
				}
			});
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 there is no write-settings grant, so this reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	void showTrackInfo(final AudioItem source, final ShoutcastInfo shoutcastInfo) {
		// Task and pending item are cleared right away so a later cancel or save does not act on a
		// finished fetch.
		this.currentTask = null;
		this.pendingTrackItem = null;
		if (handler != null) {
			// The dialog work runs through the handler, on the thread whose looper it holds, after
			// the caller returns.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so onCreateDialog builds
					// it anew next time.
					removeDialog(3);
					// Only a non-null result other than the shared empty instance fills the stream
					// section.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String NL = System.getProperty("line.separator");
						// A non-empty song title goes below the item title after two line breaks;
						// for example "Radio" and "Tune" give "Radio", a blank line, then "Tune".
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = source.title + NL + NL + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = source.title;
						}
						// A non-zero status gives the online text; listener counts and bitrate
						// follow on separate lines.
						trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ NL + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
							+ NL + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
							+ NL + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
							+ NL + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = source.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so their sections are hidden in the
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = source.description;
					Audio221892.this.trackInfoScrollY = 0;
					Audio221892.this.showingTrackInfo = true;
					// showDialog(2) triggers onPrepareDialog, which copies these fields into the
					// views.
					showDialog(2);
					// The returned value is not used here.
					differsFromLastBadHtml(source.uri);
				}
			});
		}
	}

	/**
	 * Forgets the track info request in flight; called by Audio221892TrackInfoCallback and
	 * Audio221892TrackInfoFallback.
	 */
	void forgetTrackInfoRequest() {
		// Called by the info callback and fallback when they finish.
		this.currentTask = null;
		this.pendingTrackItem = null;
	}

	/**
	 * The fields reach the dialog's views in onPrepareDialog, which the showDialog(2) that follows
	 * runs.
	 */
	void updateTrackInfoViews() {
	}

	void resetTrackInfoScroll() {
		// The next info dialog starts at the top.
		this.trackInfoScrollY = 0;
	}

	private boolean differsFromLastBadHtml(String uri) {
		// Null uri gives false, a uri equal to lastBadHtml gives false, and any other gives true;
		// for example "a" with lastBadHtml "b" gives true.
		boolean result = true;
		if (uri != null) {
			if (uri.equals(lastBadHtml)) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		// Dialog 2 shows track info; its inflated view is kept so onPrepareDialog and
		// onSaveInstanceState can reach it.
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			dialog = builder.setCancelable(true).setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both OK and cancel clear the flag so recreation does not show the dialog
					// again.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case 3:
			// Dialog 3 is an indeterminate progress dialog shown while metadata loads.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the task and drops the pending item only when a task is
					// running.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs before each showing; the flag and view checks keep it from filling a dialog that
		// should be closed.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackTitle != null) {
					// An empty title shows the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackTitle.setText(trackInfoTitle);
					} else {
						trackTitle.setText(getString(R.string.track_has_no_title));
					}
				}

				View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section shows heading, divider and text only for a non-empty value and
				// hides all three otherwise; the same pattern repeats for album, year, stream info
				// and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackArtistHeading != null) {
						trackArtistHeading.setVisibility(View.VISIBLE);
					}
					if (trackArtistLine != null) {
						trackArtistLine.setVisibility(View.VISIBLE);
					}
					if (trackArtistText != null) {
						trackArtistText.setText(trackInfoArtist);
						trackArtistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackArtistHeading != null) {
						trackArtistHeading.setVisibility(View.GONE);
					}
					if (trackArtistLine != null) {
						trackArtistLine.setVisibility(View.GONE);
					}
					if (trackArtistText != null) {
						trackArtistText.setVisibility(View.GONE);
					}
				}

				View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackAlbumHeading != null) {
						trackAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (trackAlbumLine != null) {
						trackAlbumLine.setVisibility(View.VISIBLE);
					}
					if (trackAlbumText != null) {
						trackAlbumText.setText(trackInfoAlbum);
						trackAlbumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackAlbumHeading != null) {
						trackAlbumHeading.setVisibility(View.GONE);
					}
					if (trackAlbumLine != null) {
						trackAlbumLine.setVisibility(View.GONE);
					}
					if (trackAlbumText != null) {
						trackAlbumText.setVisibility(View.GONE);
					}
				}

				View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackYearHeading != null) {
						trackYearHeading.setVisibility(View.VISIBLE);
					}
					if (trackYearLine != null) {
						trackYearLine.setVisibility(View.VISIBLE);
					}
					if (trackYearText != null) {
						trackYearText.setText(trackInfoYear);
						trackYearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackYearHeading != null) {
						trackYearHeading.setVisibility(View.GONE);
					}
					if (trackYearLine != null) {
						trackYearLine.setVisibility(View.GONE);
					}
					if (trackYearText != null) {
						trackYearText.setVisibility(View.GONE);
					}
				}

				View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackShoutcastHeading != null) {
						trackShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (trackShoutcastLine != null) {
						trackShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (trackShoutcastText != null) {
						trackShoutcastText.setText(trackInfoShoutcast);
						trackShoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackShoutcastHeading != null) {
						trackShoutcastHeading.setVisibility(View.GONE);
					}
					if (trackShoutcastLine != null) {
						trackShoutcastLine.setVisibility(View.GONE);
					}
					if (trackShoutcastText != null) {
						trackShoutcastText.setVisibility(View.GONE);
					}
				}

				View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView trackDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackDescriptionHeading != null) {
						trackDescriptionHeading.setVisibility(View.VISIBLE);
					}
					if (trackDescriptionLine != null) {
						trackDescriptionLine.setVisibility(View.VISIBLE);
					}
					if (trackDescriptionText != null) {
						trackDescriptionText.setText(trackInfoDescription);
						trackDescriptionText.setVisibility(View.VISIBLE);
						// Scroll restore is posted so it runs after the dialog is laid out; it is
						// done only when a description exists.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the saved scroll position once laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackDescriptionHeading != null) {
						trackDescriptionHeading.setVisibility(View.GONE);
					}
					if (trackDescriptionLine != null) {
						trackDescriptionLine.setVisibility(View.GONE);
					}
					if (trackDescriptionText != null) {
						trackDescriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts the fetch for the pending item.
			final AudioItem item = this.pendingTrackItem;
			if (item != null) {
				boolean isLiveStream = item.type.isLiveStream();
				if (isLiveStream) {
					// A live stream whose uri equals lastBadHtml skips the fetch and shows empty
					// stream info.
					if (differsFromLastBadHtml(item.uri)) {
						this.pendingTrackItem = item;
						// The stream listener receives this activity and the item so it can report
						// back.
						StreamMetadataTask task = new StreamMetadataTask(new Audio221892StreamInfoListener(this, item));
						this.currentTask = task;
						task.execute(new String[]{ item.uri });
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.pendingTrackItem = item;
				// Non-live items use a callback that later calls showTrackInfo or the fallback.
				MetadataCallback callback = new Audio221892TrackInfoCallback(this, item);
				boolean isAsset = item.isAsset();
				if (isAsset) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					this.currentTask = task;
					try {
						// After a restart the playlist may not be back yet; it has no folder then.
						String folder = playlist != null ? playlist.folder : null;
						// A non-empty folder is prefixed, so folder "music" and uri "a.mp3" give
						// "music/a.mp3"; a null or empty folder uses the uri alone.
						String filePath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
						// openFd throws IOException when the asset cannot be opened as a
						// descriptor, which leads to the fallback below.
						AssetFileDescriptor fileDesc = getAssets().openFd(filePath);
						task.execute(new AssetFileDescriptor[] { fileDesc });
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						currentTask = null;
						this.pendingTrackItem = null;
						if (handler != null) {
							// The fallback shows what the item itself holds.
							handler.post(new Audio221892TrackInfoFallback(this, item));
						}
						return;
					}
				}
				// Items that are neither live nor assets are fetched from their uri.
				MetadataFetchTask task = new MetadataFetchTask(callback);
				this.currentTask = task;
				task.execute(new String[]{ item.uri });
				return;
			}
			// No pending item, as after a restart that lost it, so the progress dialog is closed
			// at once with a toast.
			if (handler != null) {
				handler.post(new Audio221892TrackInfoFailure(this));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ID_MANAGE_SETTINGS) {
			// Back from the settings screen: with write access and a stored request, the chain
			// continues with the storage step; otherwise the request is dropped.
			if (canWriteSettings()) {
				if (this.pendingPermissionRequest != REQUEST_NONE
						&& this.pendingItemIndex != REQUEST_NONE) {
					requestStoragePermission(this.pendingPermissionRequest, this.pendingItemIndex);
				}
			} else {
				this.pendingPermissionRequest = REQUEST_NONE;
				this.pendingItemIndex = REQUEST_NONE;
			}
		}
		// The base class always receives the result as well.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		// Reports true when the telephony service is missing, and false only for PHONE_TYPE_NONE.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	private void setRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		// Tones need mounted external storage; otherwise a toast names the tone type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// An invalid position gives null and the could-not-get-item toast.
				AudioItem audioItem = playlist.isValidIndex(position)
						? playlist.getItem(position) : null;
				if (audioItem != null) {
					// Live streams cannot become tones.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else {
						// The ringtone type is refused again here because permission callbacks
						// reach this method without passing through the menu check.
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The service receives the item, the playlist folder and the tone
							// type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeLabel(int type) {
		String result = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: result = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: result = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: result = getString(R.string.alarm_sound); break;
			// Only the three RingtoneManager types used above are valid; any other throws.
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Builds the "listening to" text for an item: title, details in parentheses and optionally the uri
	 */
	private String formatListeningText(AudioItem item) {
		String messageText = "";
		if (item != null) {
			String text = item.title;
			// Without a title the uri, or an empty string, is used, and no details or extra uri
			// are added.
			if (text == null || text.length() == 0) {
				text = item.uri;
				if (text != null && text.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Present details go in parentheses in artist, album, year order, comma separated;
				// title "Song" with artist "A" and album "B" gives "Song (A, B)".
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// A shareable uri is appended after a space.
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			messageText = text;
		}
		// The text is always wrapped in the listening_to string, even when empty.
		return getString(R.string.listening_to, messageText);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int resId = v.getId();
			switch (resId) {
			case R.id.play:
				if (audioService != null) {
					// Play hands over our playlist with resume position 0 and plays its current
					// index, or 0 without a playlist; unlike playTrack it leaves auto-start
					// unchanged.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent playaudioIntent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playaudioIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TRACK_INDEX", index);
					playaudioIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);
					startService(playaudioIntent);
					buildEventKey();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseAudioIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseAudioIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				// With the service on our playlist, previous and next go to it; otherwise only our
				// selection moves and rows are redrawn.
				if (isCurrentPlaylistPlaying()) {
					Intent prevaudioIntent = new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevaudioIntent);
				} else if (playlist != null) {
					// just update playlist
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					Intent nextaudioIntent = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextaudioIntent);
				} else if (playlist != null) {
					// just update playlist
					playlist.next(Playlist.AdvanceReason.MANUAL); // manually advance
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// The shuffle button toggles between sequential and shuffle and shows a toast.
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				{
				// The repeat button cycles off, one track, all tracks, then off again.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				}
				break;
			default:
				break;
			}
		}
	}

	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			// Expanding the action view shows the refresh progress.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			return;
		}
		// menu not created yet, show progress once it is
		startProgressWhenReady = true;
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			// Collapsing ends the progress; the pending flag is cleared whether or not the item
			// exists.
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updateSeekBar() {
		// The bar is looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only when the service plays our playlist; otherwise it is
			// disabled.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// Bar maximum equals the duration, so progress values are positions in the
					// same unit.
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when the view reference was dropped, as after
					// playTrack or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-a-second updater while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only when it plays our playlist, but the time text
				// updates either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				// Play and pause buttons follow the service state.
				updatePlayButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
		}
	}

	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager.action.LOAD", null,
				this, Audio221892_PlaylistManager.class);
		intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The manager receives the file name and the maximum accepted age of the saved playlist.
		intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager.action.SAVE", null,
				this, Audio221892_PlaylistManager.class);
		intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The manager gets the playlist through setCurrentPlaylist before SAVE runs, since the
		// intent carries only the file name.
		Audio221892_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean playing) {
		// Pause shows only while playing our playlist; otherwise play shows.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (playbackOrder) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				// Shuffle keeps the current drawable and takes the primary color; sequential and
				// other values reset the icon with the secondary color.
				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter replaces the first, so the icon ends up in the
					// primary color.
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateIndicators() {
		// Both icons come from stored preferences.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// The toast is created empty once and reused.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the title view is missing, so it can still be saved and
		// restored.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private boolean isCachedFileAvailable(String filename) {
		// True only with a bound cache service, a non-empty name and an existing file at the
		// service's path.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	private void stopBlinking() {
		// The time view is forced visible after stopping, since the last blink may have hidden it.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			// Progress and time text go back to zero.
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Carries the service's current track and player state over to a newly loaded playlist
	 */
	private void restorePlayerState(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.beginSync();
				// When the service holds our current instance, only the player state is copied.
				if (!audioPlaylist.isSameInstance(this.playlist)) {
					// is this a copy of playlist?
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = audioPlaylist.getCurrentIndex();
					// The service's index is kept when its item matches the current item;
					// otherwise the current item is searched in the new playlist, first as an item
					// and then by uri.
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						// not same track, compare items and uris
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the new playlist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// The service switches to the new playlist with resume position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

//-----------------------------------------------------
// Inner and Anonymous Classes
//-----------------------------------------------------

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The action is checked against the set and error actions, and no UI changes in either
			// case.
			if (!"com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service takes the new one only when
				// it has none or holds the old one.
				boolean changeServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Stored shuffle and repeat preferences override those in the loaded file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist loadedPlaylist = Audio221892_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					restorePlayerState(playlist);
					refreshAdapter();
					updateIndicators();
					// The loaded playlist is saved right away, with the state restored into it.
					savePlaylist();
					if (changeServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, it is expanded from the resources
				// instead.
				expandPlaylist();
			} else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean changeServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist expandedPlaylist = Audio221892_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					restorePlayerState(playlist);
					refreshAdapter();
					updateIndicators();
					if (changeServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner is hidden after an expansion even when no playlist arrived.
				hideRefreshItem();
			} else if (!"com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mibeno.inc.burung.puyuh.fighter.Audio221892.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatusString = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.STATUS");
				if (errorStatusString != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatusString);
					switch (status) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default: break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays our playlist.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			// Track state changed
			if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.STATE");
				intent.getIntExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stateName)) {
				// Preparing shows the new title, shows pause, stops blinking and zeroes the time.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopped clears the title unless it is the no_track placeholder.
				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();
					// reset now playing text
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateSeekBar();
					updatePlayButtons(true);
					stopBlinking();
					break;
				// Paused shows play and starts blinking.
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so their indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			// Track position changed
			else if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The service sends the new position as an extra, defaulting to 0.
					int seekPosition = intent.getIntExtra("com.mibeno.inc.burung.puyuh.fighter.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			}
			// Now playing text changed
			else if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// While stopped, a title other than the placeholder is blanked, so stale text
					// does not come back.
					if (audioService != null
							&& audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					// Empty text becomes the no_track placeholder.
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			// Error
			else if (!"com.mibeno.inc.burung.puyuh.fighter.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mibeno.inc.burung.puyuh.fighter.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title.
				String errorMessage = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the files and the player
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be set before execute, because doInBackground reads through it without a null
		 * check.
		 */
		Audio221892 activity;

		@Override
		protected Boolean doInBackground(Object[] params) {
			boolean changed = false;
			// Without a playlist and a cache service nothing is checked.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean networkAvailable = NetworkUtils.isAvailable();
				boolean wifiAvailable = NetworkUtils.isWifi();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// On another playlist the empty item is used as current track, so the
					// current-track branch below is skipped.
					AudioItem currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int ii = 0; ii < playlistSize && !isCancelled(); ++ii) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							// A downloaded item is unpinned when the network is down or its file
							// is missing.
							if (activity.audioCacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										// unpin file not available
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start only on Wi-Fi.
								if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state mirrors the service; when neither playing
							// nor paused, it is left as is.
							if (isSamePlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without the service only the file checks run.
					int playlistSize = activity.playlist.size();
					for (int ii = 0; ii < playlistSize && !isCancelled(); ++ii) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasCacheItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									// unpin file not available
									activity.audioCacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// True means some state changed, which makes onPostExecute redraw the rows.
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Rows are redrawn only for a finished, not cancelled, sync that changed something.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
