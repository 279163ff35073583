/*
 * Shows one audio playlist as a list with transport controls, and drives playback through a bound
 * AudioService, using local broadcasts to keep the screen in step with that service and with
 * Audio221889_PlaylistManager. The playlist is built straight from string-array resources in
 * onCreate, or, when those resources are expandable, comes from the manager service, which loads,
 * expands and saves a JSON file and answers through PlaylistManagerReceiver. onStart binds the
 * player service and registers the receivers; onStop saves, unbinds and unregisters them.
 * playerConnection reconciles the activity's playlist with the one the service already holds. The
 * playlist, the audioService reference and the pending-action fields are shared by menus,
 * permission flows, dialogs and receivers on the main thread, while CacheSyncTask reads them from
 * a background thread.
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

public class Audio221889 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One checker is shared by every instance of this activity because the field is static;
     * isParentReachable asks it whether the parent for the "material" key can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistState can read the first fully visible row and refreshPlaylistView can
     * scroll back to the saved row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the refresh action only while the options menu keeps it, that is when
     * needRefreshAction is true, and is null otherwise. When it is null, showRefreshIndicator
     * defers the request through startProgressWhenReady instead of expanding the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is expandable, so the options menu keeps its refresh item. It is
     * restored from saved state, so a recreated activity keeps the item even while the manager is
     * still busy.
     */
    private boolean needRefreshAction;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays. onRestart reloads or
     * re-expands the playlist, and onStop saves it, only when this is true.
     */
    private boolean playlistExpandable;

    /**
     * The activity's current playlist. onServiceConnected can swap it for the service's own
     * instance, and PlaylistManagerReceiver for the manager's result, so a reference kept across
     * those events can point at an object that is no longer current.
     */
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index taken from the AutoPlayTrack intent extra, with -1 meaning no request. Whichever
     * of onServiceConnected and refreshPlaylistView first runs with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start the first track once the service is available. onCreate sets it to false,
     * and both consumers clear it after use.
     */
    private boolean playFirstOnConnect;
    /**
     * Action waiting on a permission: 1 is ringtone, 2 is notification sound and 3 is alarm,
     * matching the context-menu groups; -1 when nothing is pending. It is kept in a field because
     * the flow can leave for the system settings screen and come back through onActivityResult.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that the pending action applies to, or -1. It is always set and cleared
     * together with pendingRequestCode.
     */
    private int pendingRequestExtra = -1;

    /**
     * Cached on first lookup in onCreate or in updatePlayPauseButtons. updatePlayPauseButtons
     * makes exactly one of the pair visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Taken from the ServiceBinder in onServiceConnected and cleared in onDestroy. It is null
     * before the first connection, so each use checks it.
     */
    private AudioService audioService;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * A single Toast reused by showToast, so a new prompt replaces the text of the toast on screen
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Each receiver field is non-null exactly while it is registered. onStart registers and
     * assigns it only when it is null, and onStop unregisters it and sets it back to null, so a
     * repeated onStart never registers twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Tint for the main controls. applyThemeColors replaces it with the toolbar theme's text
     * colour or with a colour from the toolbar swatch.
     */
    private int themeColor = 0xdfffffff;
    /**
     * -1 marks the accent colour as not yet resolved. onCreate fills it from ThemeColors, and it
     * is used when share text falls back to the app name.
     */
    private int accentColor = -1;
    /**
     * Dimmer tint used for the shuffle and repeat icons in their off state; applyThemeColors
     * derives it from themeColor.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind that is still in flight is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Background colour from the toolbar swatch, kept after it has been applied to the controls
     * bar.
     */
    private int controlsBackgroundColor;
    /**
     * Set when a refresh indicator is asked for before the menu item exists. onCreateOptionsMenu
     * replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the framework asks to retain a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Content view of dialog 2, replaced each time that dialog is created. onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitleText, kept even when no title view was found. It is saved
     * and restored so the status line reappears after recreation.
     */
    private String statusText;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Switches for the context-menu entries. Each is checked when the menu is built and again when
     * an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareOptionEnabled = true;
    /**
     * Flips on every blinker run, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed, so it posts to the main thread; the
     * metadata callbacks use it to get back onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; stays -1 when no default display was returned.
     */
    private int displayRotation = -1;

    /**
     * Track-info dialog state: whether the dialog is showing, its scroll offset and the texts it
     * shows. All of it goes into the saved state so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up, and it is
     * saved so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch. The callbacks act only while this is non-null, so setting it to
     * null on cancel, in showTrackInfo or in onDestroy makes a late reply be ignored.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with an item's uri by differsFromLastBadHtml; a live-stream uri equal to it skips
     * the network fetch. volatile makes writes to it visible across threads.
     */
    volatile String lastBadHtml;

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of the possible parent activities, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio221889_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The body is empty and does not call super, so leaving the app through the home action
     * triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the screen in a fixed order: controls and list, then saved state, then the intent,
     * then the playlist. The playlist step must come after the restore, because the track-info
     * flags choose the load age and the restored refresh flags are kept while the manager is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here, before onStart registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio221889_activity_title);

        // The controls bar lives in a ViewStub. setInflatedId(View.NO_ID) keeps the inflated
        // root's own id, so onToolbarSwatchReady finds the bar by R.id.music_controls only if the
        // music_controls layout gives its root that id.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View mc = musicControls.inflate();
            if (mc == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The assignment inside the condition looks the button up only while the field is still
        // null, and attaches the click listener only when the lookup found a view.
        // updatePlayPauseButtons relies on the same cached fields.
        if ((null == this.playButton)
                && (null != (this.playButton = (ImageButton)this.findViewById(R.id.play)))) {
            this.playButton.setOnClickListener(this);
        }
        if ((null == this.pauseButton)
                && (null != (this.pauseButton = (ImageButton)this.findViewById(R.id.pause)))) {
            this.pauseButton.setOnClickListener(this);
        }

        // Every control routes to onClick, which tells them apart by view id; a control missing
        // from the layout is simply skipped.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (null != prevButton)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (null != nextButton)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != repeatButton)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, because unlike the controls it is used without a
        // null check. setHasFixedSize(true) tells the RecyclerView that its own size does not
        // depend on the adapter's contents.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 means not yet resolved, so the accent colour is resolved at most once per instance.
        if (this.accentColor == -1) {
            this.accentColor = ThemeColors.getAccentColor(this);
        }

        boolean restoredTrackInfo = false;
        // Reads back every key that onSaveInstanceState writes. The track-info texts feed
        // onPrepareDialog when dialog 2 is shown again.
        if (null != savedInstanceState) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item here means a metadata fetch was still running when the state was
            // saved.
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != this.trackInfoItem)
                restoredTrackInfo = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the status line at once; refreshPlaybackUi may replace it after the service
            // connects.
            if (null != this.statusText) {
                this.setTrackTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // AutoPlayTrack picks a track to start once both the playlist and the service are ready;
        // it is -1 when the extra is absent.
        if (null != intent) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstOnConnect = false;
        // When the manager is idle, this activity decides how to get the playlist. When the
        // manager is already loading or expanding, its broadcast will deliver the playlist, and
        // only the refresh flags and the indicator are set here.
        if (!Audio221889_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the static playlist has to be expanded.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio221889_track_types, R.array.Audio221889_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The playlist file is loaded with a maximum age of one day. When a track-info
                // dialog was showing or its item came back from the saved state, the age passed is
                // 0 instead, so the load is not held back by the age limit.
                this.loadPlaylistFile(!this.showingTrackInfo && !restoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A non-expandable playlist is built at once from four parallel string arrays,
                // with the repeat and shuffle modes read from the stored preferences. Its id is
                // the same string that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio221889/playlist_699641_633959_221889";
                builder = builder.addTracks(this,
                        R.array.Audio221889_track_files,
                        R.array.Audio221889_track_titles,
                        R.array.Audio221889_track_descriptions,
                        R.array.Audio221889_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playbackOrder = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                // Building the playlist here makes it non-null before the service connects, so
                // onServiceConnected can either hand it over or adopt the service's copy.
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // Without saved state there are no restored flags, so they are recomputed here; with
            // saved state the restored values are kept.
            if (null == savedInstanceState) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio221889_track_types, R.array.Audio221889_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // If the playlist manager is still busy, display the refresh indicator.
            if (Audio221889_PlaylistManager.isExpanding(this)) {
                this.showRefreshIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * iconsColor -1 means "use the toolbar theme's text colour", and when no toolbar theme is set
     * the current themeColor stays as it is. Any other value is used directly; opaque white
     * (0xFFFFFFFF) has the int value -1 as well, so passing it also selects the theme colour. The
     * main controls and both time texts get themeColor, the shuffle and repeat icons get
     * secondaryColor, and updateShuffleIcon and updateRepeatIcon recolour those two per mode.
     */
    private void applyThemeColors(int iconsColor) {
        if (-1 == iconsColor) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (0 != toolbarTheme) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            this.themeColor = iconsColor;
        }
        // The secondary colour defaults to the main colour, and is dimmed only when a toolbar theme
        // exists.
        this.secondaryColor = this.themeColor;
        // The theme attribute is read again here because the first read happens only on the -1
        // path.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (0 != toolbarTheme) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.themeColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)this.findViewById(R.id.track_title);
        if (null != title) {
            title.setTextColor(this.themeColor);
        }
        TextView time = (TextView)this.findViewById(R.id.time_current);
        if (null != time) {
            time.setTextColor(this.themeColor);
        }
        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (null != prev) {
            prev.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)this.findViewById(R.id.next);
        if (null != next) {
            next.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)this.findViewById(R.id.time_total);
        if (null != text) {
            text.setTextColor(this.themeColor);
        }
    }

    /**
     * A backgroundColor of -1 leaves the controls bar unchanged. The swatch accent becomes the
     * icon tint, and -1 there falls back to the toolbar theme inside applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (-1 != backgroundColor) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        this.applyThemeColors(accentColor);
    }

    /**
     * Lower-cases the type name and appends a suffix, so "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEvent() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Binds the player service and registers the three receivers; onStop undoes each of these
     * steps. The null and flag guards keep a repeated onStart without a matching onStop from
     * binding or registering twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running. The binding flag is set
        // before the call, so a second onStart does not bind again before onServiceConnected
        // arrives.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == this.audioServiceReceiver) {
            // The audio service reports state, now-playing text, seek position, track changes and
            // errors through these local broadcast actions, all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mibeno.inc.burung.puyuh.fighter.broadcast.STATE_CHANGED");
            filter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.POSITION_CHANGED");
            filter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.TRACK_CHANGED");
            filter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (null != this.audioServiceReceiver)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (null == this.ringtoneReceiver) {
            // Results from SetRingtoneService, which setAsRingtone starts.
            IntentFilter filter = new IntentFilter("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (null != this.ringtoneReceiver)
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }

        if (null == this.playlistReceiver) {
            // Outcomes of the LOAD, EXPAND and SAVE requests sent to the playlist manager, plus
            // its error report.
            IntentFilter filter = new IntentFilter("com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (null != this.playlistReceiver)
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
        }

        // Brings the seek bar and buttons up to date. Before the service connects, this only
        // disables the seek bar, and onServiceConnected repeats the call once the service is
        // there.
        this.refreshPlaybackUi();
    }

    /**
     * When the activity returns from the stopped state, an expandable playlist is refreshed from
     * the manager. A status of EXPANDED triggers a fresh expansion, SAVED reloads the file if it
     * is at most a day old, and any other status keeps the current list.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio221889_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and the player state each time the activity pauses, and resets
     * retainingInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }
    /**
     * Retries the content ad in the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    /**
     * Tears down what onStart set up. It also stops background work and drops cached views, so the
     * next start looks everything up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding; the expand request itself asks the
        // manager to save afterwards.
        if (this.playlistExpandable && !Audio221889_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Stops a running cache sync. cancel(true) may interrupt its background loop, which also
        // checks isCancelled between items.
        if (null != this.cacheSyncTask) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind from the services, also when the bind is still on its way
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        // Receivers are unregistered on every stop, so while stopped the activity misses state
        // broadcasts and catches up through refreshPlaybackUi in the next onStart and on
        // reconnection.
        if (null != this.audioServiceReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (null != this.ringtoneReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (null != this.playlistReceiver) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping the cached views makes the next refreshPlaybackUi look them up again and
        // re-read the now-playing text, because it sets the title only while trackTitleView is
        // null.
        this.trackTitleView = null;
        this.seekBar = null;

        // This also clears startProgressWhenReady, so a menu created later does not restart the
        // indicator.
        this.hideRefreshIndicator();
    }

    /**
     * Cancels a pending metadata fetch and clears the track-info item, so a late callback finds
     * trackInfoTask null and does nothing. The blinker is stopped before the base class tears
     * down.
     */
    @Override
    protected void onDestroy()
    {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    /**
     * Marks that the activity is being kept for reuse across a configuration change; onPause
     * clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * only while the track info is showing; otherwise the key is left out, and onCreate then reads
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        // putString accepts null, so a missing value comes back as null in onCreate.
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        state.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Called when the service connects or reconnects.
     * Store a reference to the service, and update the play/pause/skip buttons
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs on the main thread after each bind. It records the service, adopts the service's
        // playlist or hands over this one, then applies any pending auto-play and repaints the
        // mode icons.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Audio221889.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio221889.this.serviceBound = true;
            Audio221889.this.refreshPlaybackUi();

            // A service that is already paused makes the current time blink, just as a Paused
            // broadcast would.
            if (Audio221889.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if (Audio221889.this.blinker != null) {
                    Audio221889.this.blinker.start();
                }
            }

            if (null != Audio221889.this.playlist) {
                if (null != Audio221889.this.audioService) {
                    Playlist servicePlaylist = Audio221889.this.audioService.getPlaylist();
                    // A non-empty service playlist that matches this one is adopted as the shared
                    // instance, so index changes made on either side act on the same object and
                    // the list shows the service's current track. A non-empty service playlist for
                    // another list is left in place: the activity keeps its own copy and the
                    // service keeps playing its list.
                    if (null != servicePlaylist && servicePlaylist.size() != 0) {
                        if (Audio221889.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio221889.this.playlist = servicePlaylist;
                            Audio221889.this.audioService.resumePosition = 0;
                            Audio221889.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Audio221889.this.recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no active playlist yet, so copy the one from the activity
                        // to the service.
                        Audio221889.this.audioService.setPlaylist(Audio221889.this.playlist);
                        Audio221889.this.audioService.resumePosition = 0;
                        Audio221889.this.audioService.setAutoStart(false);
                    }

                    // A track requested through the "AutoPlayTrack" extra wins over play-first.
                    // Both are consumed here so a later reconnect does not play the track again.
                    // As in refreshPlaylistView, it starts only when the service is stopped, or
                    // paused on a different playlist.
                    if (Audio221889.this.autoPlayTrack >= 0) {
                        if (Audio221889.this.audioService.isStopped() || (Audio221889.this.audioService.isPaused()
                                && !Audio221889.this.playlist.isSamePlaylist(Audio221889.this.audioService.getPlaylist()))) {
                            Audio221889.this.playTrack(Audio221889.this.autoPlayTrack);
                        }
                        Audio221889.this.autoPlayTrack = -1;
                        Audio221889.this.playFirstOnConnect = false;
                    } else if (Audio221889.this.playFirstOnConnect) {
                        Audio221889.this.playTrack(0);
                        Audio221889.this.playFirstOnConnect = false;
                    }
                }
            }

            // The icons are repainted from the stored preference values once the playlist may have
            // been swapped.
            Audio221889.this.updateShuffleIcon(Audio221889.this.getShuffleMode());
            Audio221889.this.updateRepeatIcon(Audio221889.this.getRepeatMode());
        }

        // Only the bound flag is cleared here; audioService still refers to the old object, and
        // serviceBinding keeps its value.
        public void onServiceDisconnected(ComponentName arg0)
        {
            Audio221889.this.serviceBound = false;
        }
    };

    /**
     * Called when the cache service connects or reconnects.
     * Store a reference to the service and set up its cache files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The shared file name is set before the activity-specific file is passed to
        // mergeAndDeleteFile, and that order decides which file is current when the merge runs.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Audio221889.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio221889.this.cacheBound = true;

            Audio221889.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio221889.this.cacheService.mergeAndDeleteFile("Audio221889_cache.dat");
        }

        // The cache session is cleared together with the bound flag.
        public void onServiceDisconnected(ComponentName arg0)
        {
            Audio221889.this.cacheBound = false;
            Audio221889.this.cacheSession = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible; the timing comes from
     * BlinkController. The blinker is started when the service pauses, stopped with the view
     * forced visible on Preparing, Playing and Stopped, and stopped in onDestroy.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        public void run()
        {
            if (Audio221889.this.currentTimeView != null) {
                if (Audio221889.this.blinkVisible) {
                    Audio221889.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio221889.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio221889.this.blinkVisible = !Audio221889.this.blinkVisible;
            }
        }
    });

    /**
     * Self-repeating task. While the service is playing it reposts itself on the seek bar every
     * 1000 ms, and it ends on its own once playback stops, once the service is gone or once onStop
     * has dropped the seek bar reference.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (Audio221889.this.audioService == null) {
                return;
            }

            if (Audio221889.this.seekBar != null) {
                int position = Audio221889.this.audioService.getCurrentPosition();
                // -1 means there is no position. SeekBar clamps setProgress(-1) to 0, and the text
                // then shows 0:00.
                if (position != -1) {
                    Audio221889.this.seekBar.setProgress(position);
                    Audio221889.this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    Audio221889.this.seekBar.setProgress(position);
                    Audio221889.this.setCurrentTimeText("0:00");
                }

                if (Audio221889.this.audioService.isPlaying()) {
                    // Ask for another progress update in one second.
                    Audio221889.this.seekBar.postDelayed(Audio221889.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Ask the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // Publishes an empty playlist shell through setCurrentPlaylist, carrying the id, the modes
        // and the activity class, then starts the manager with the four resource array ids and the
        // file name. The EXPAND request also asks the manager to save the result.
        // PLAYLIST_EXPANDED, or an ERROR broadcast with status ERROR_EXPANDING, hides the refresh
        // indicator shown at the end.
        Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio221889_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio221889/playlist_699641_633959_221889";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio221889_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221889_track_files);
        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221889_track_titles);
        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221889_track_descriptions);
        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221889_track_types);
        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", "Audio221889_playlist.json");
        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        this.showRefreshIndicator();
    }

    /**
     * Attach the playlist to the list view, replacing the current list data.
     */
    private void refreshPlaylistView()
    {
        // Without a list view there is nothing to fill.
        if (null == this.recyclerView) {
            return;
        }

        // The adapter is created once and receives this activity three times: as the context and
        // for the two listener interfaces this activity implements. Later calls only swap its
        // playlist.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio221889);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls to the row that savePlaylistState stored in this activity's private preferences,
        // or to row 0 when nothing was saved.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != this.layoutManager) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Needs both a playlist and a service; otherwise the requests wait for onServiceConnected.
        // A playing track is never interrupted: playback starts only when the service is stopped,
        // or paused on a different playlist, so a pause on this playlist is left alone.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.playFirstOnConnect) {
                return;
            } else {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.playFirstOnConnect = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        this.playTrack(position);
        this.getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Play (or queue) the given track.
     * @param position
     */
    private void playTrack(int position) {
        // Set the current position in the playlist.
        if (null != this.playlist) {
            // The index is set even when no service is there yet, so the playlist already points
            // at the chosen track when it is handed over.
            this.playlist.setCurrentIndex(position);
        }

        // Nothing is sent to the service unless the adapter yields an item for this position and a
        // service is connected.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null != adapter ? adapter.getItem(position) : null;
        if (null != item && null != this.audioService) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoStart(false);

            // Signal the service, passing the current track position,
            // so it can start playing that track.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TRACK_INDEX", position);
            this.startService(playIntent);

            // Reset the title field
            this.trackTitleView = null;

            if (!this.serviceBound) {
                // Call bindService to ensure the service exists and is bound to this activity.
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // When already bound, the screen is refreshed at once; with trackTitleView cleared
                // above, the refresh re-reads the now-playing text.
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Named preference file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, the activity-private file that holds listIndex, playerState and
     * currentTrack.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mibeno.inc.burung.puyuh.fighter.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Update the repeat mode for the service and playlist and inform the user.
     * @param mode
     * @param promptText If non-null, prompt is displayed when setting this mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String promptText) {
        // Applies the mode to the service, the activity's playlist and the icon, then stores the
        // enum name with commit, which writes to disk before returning. getRepeatMode turns that
        // name back into the enum with valueOf.
        if (null != this.audioService) {
            this.audioService.setRepeatMode(mode);
        }
        if (null != this.playlist) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);

        SharedPreferences prefs = this.getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != promptText && promptText.length() > 0) {
            this.showToast(promptText);
        }
    }

    /**
     * Update the shuffle mode for the service and playlist and inform the user.
     * @param mode
     * @param promptText If non-null, prompt is displayed when setting this mode.
     */
    private void setShuffleMode(final Playlist.PlaybackOrder mode, final String promptText) {
        // The activity's list is shuffled first. The service's list is reshuffled only when there
        // is no activity list or when its order differs from the activity's, so a service list
        // that already has the activity's new order is not shuffled a second time. Switching to
        // SEQUENTIAL only changes the playbackOrder fields.
        if (null != this.playlist) {
            this.playlist.playbackOrder = mode;

            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null != this.audioService
                ? this.audioService.getPlaylist()
                : null;
        if (null != servicePlaylist) {
            servicePlaylist.playbackOrder = mode;

            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                boolean resort = null == this.playlist || !servicePlaylist.hasSameOrder(this.playlist);
                if (resort) {
                    // Re-sort the list.
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(mode);

        SharedPreferences prefs = this.getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != promptText && promptText.length() > 0) {
            this.showToast(promptText);
        }
    }

    /**
     * Get the current repeat mode
     * @return
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Enum.valueOf never returns null: it returns a constant, or throws
        // IllegalArgumentException for a stored name that matches none. So the fallbacks below run
        // only when no preferences object is returned; with preferences, a missing key yields OFF.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (null != prefs) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (null == repeatMode) {
            if (null != this.playlist) {
                repeatMode = this.playlist.repeatMode;
            } else if (null != this.audioService) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get the current playlist mode (sequential or shuffled)
     * @return
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        // Same pattern as getRepeatMode: a missing key yields SEQUENTIAL, an unknown stored name
        // throws, and the fallbacks run only when no preferences object is returned.
        Playlist.PlaybackOrder playbackOrder = null;
        SharedPreferences prefs = this.getPrefs();
        if (null != prefs) {
            playbackOrder = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (null == playbackOrder) {
            if (null != this.playlist) {
                playbackOrder = this.playlist.playbackOrder;
            } else if (null != this.audioService) {
                playbackOrder = this.audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Save the playlist state
     */
    private void savePlaylistState()
    {
        // Stores the first fully visible row. RecyclerView.NO_POSITION (-1), for example with an
        // empty list or when no row is fully on screen, is saved as 0, and refreshPlaylistView
        // scrolls back to the stored row.
        if (null != this.layoutManager) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor edit = prefs.edit();
                if (null != edit) {
                    edit.putInt("listIndex", listIndex);
                    if (null != this.playlist) {
                        // Player state and current index are written only when a playlist exists;
                        // otherwise the previous values stay in the file.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @SuppressWarnings("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Disabled entries are removed rather than hidden, so later findItem calls return null for
        // share or refresh.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist, and a refresh indicator
        // requested before the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before the menu is shown and checks the sub-menu items that match the stored modes,
        // so the menu also reflects changes made with the on-screen shuffle and repeat buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (null != shuffleMenu) {
                MenuItem item = shuffleMenu.findItem(this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (null != repeatMenu) {
                int id = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS map to their own items; OFF and any other value check
                // repeat_mode_off.
                switch (this.getRepeatMode()) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled false passes the item on to the base class. The shuffle entries never set it, so
        // after changing the mode they are passed on as well; the repeat entries count as handled
        // only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (null != this.audioService) {
                this.startService(new Intent(audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (null != this.playlist) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (null != this.playlist) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (null != this.playlist) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            // Always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved before the expansion, so refreshPlaylistView can scroll
            // back to it when the expanded list arrives.
            this.savePlaylistState();
            this.expandPlaylist();
            this.getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            {
            // With a prepared track, the share text is the listening_to string holding the
            // now-playing text, followed by a space and the item's uri when the item is shareable.
            // Without a prepared service, the playlist's current item is described instead.
            String shareText = "";
            if (null != this.audioService && this.audioService.isPrepared()) {
                String nowPlayingText = this.audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if (null != nowPlayingText && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (null != currentItem && currentItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else if (null != this.playlist && this.playlist.getCurrentIndex() != -1) {
                shareText = this.describeItem(this.playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                // When nothing else produced text, the share names the app.
                shareText = this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.accentColor));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            this.startActivity(sendIntent);
            }
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when there is a service and a playlist and the service holds the same playlist.
     * The receivers, the seek bar and prev/next use it so another list's playback does not drive
     * this screen.
     */
    private boolean isPlayingThisPlaylist()
    {
        return null != this.audioService && null != this.playlist && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // The row position becomes each item's id and the group number selects the action;
        // onContextItemSelected decodes both. Invalid positions get no menu.
        if (null != this.playlist && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);

                // Group 6, track info, is offered only when the item could be read; without an
                // item only the generic header is set.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; hasTelephony also treats a missing
            // TelephonyManager as having one.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist position and the group id carries the action, as set in
        // onCreateContextMenu. An id of -1 goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Groups 1 to 3 go through a permission chain. From API 23 the write-settings grant comes
        // first, then external storage, and only then setAsRingtone. The group number doubles as
        // the permission request code.
        case 1:
            if (this.ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    this.requestStoragePermission(1, position);
                } else {
                    this.requestWriteSettings(1, position);
                }
            }
            break;
        case 2:
            if (this.notificationMenuEnabled) {
                if (canWriteSettings()) {
                    this.requestStoragePermission(2, position);
                } else {
                    this.requestWriteSettings(2, position);
                }
            }
            break;
        case 3:
            if (this.alarmMenuEnabled) {
                if (canWriteSettings()) {
                    this.requestStoragePermission(3, position);
                } else {
                    this.requestWriteSettings(3, position);
                }
            }
            break;
        case 4:
            // Shares the long-pressed item, not the one that is playing, as plain text. A missing
            // item or a missing playlist is reported with a toast instead.
            if (this.shareMenuEnabled) {
                Intent shareIntent = null;
                if (null != this.playlist) {
                    AudioItem shareItem = this.playlist.getItem(position);
                    if (null != shareItem) {
                        String shareText = this.describeItem(shareItem);
                        if (shareText.length() == 0) {
                            shareText = this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.accentColor));
                        }
                        shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

                if (null != shareIntent) {
                    this.startActivity(shareIntent);
                }
            }
            break;
        // Remembers the item and shows progress dialog 3; onPrepareDialog then starts the metadata
        // fetch for trackInfoItem.
        case 6:             // Track info
            if (null != this.playlist) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (null != audioItem) {
                    audioItem.type.isLiveStream();
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            break;
        // Downloads the track and has it played when the download is done. The play PendingIntent
        // carries the track index, player type, playlist id, manager action prefix, title and a
        // second PendingIntent that reloads Audio221889_playlist.json, for the service to use.
        case 11:            // Download
            if (null != this.playlist) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (null != audioItem && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code. With flags 0, a PendingIntent
                    // whose intent matches an existing one in everything but its extras would
                    // reuse the old extras, so distinct codes keep different tracks apart.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent;
                    Playlist playlist = this.playlist;
                    boolean addToQueue = false;
                    String title = audioItem.title;
                    Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);
                    if (null != playlist) {
                        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYLIST_ID", playlist.id);
                    }
                    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYLIST_MANAGER_PREFIX", Audio221889_PlaylistManager.getActionPrefix());
                    if (null != title && !title.isEmpty()) {
                        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TITLE", title);
                    }

                    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                    Audio221889_PlaylistManager.createLoadIntent(this, "Audio221889_playlist.json"), 0));

                    playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (null != playIntent) {
                        // A bound cache service is called directly; otherwise AudioCacheService is
                        // started with the same request in intent form.
                        if (null != this.cacheService) {
                            this.cacheService.startDownload(audioItem.uri, addToQueue, true, playIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(cacheIntent);
                        }
                        this.getAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            break;
        case 14:
            {
            this.playTrack(position);
            this.getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            }
            break;
        case 15:
            {
            this.playTrack(position);
            this.getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            }
            break;
        case 16:
            // Pause and stop act only on the track the service is currently on within this same
            // playlist; other positions are ignored.
            if (null != this.audioService && null != this.playlist && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                this.audioService.resumePosition = 0;
                this.audioService.setAutoStart(false);
                this.startService(new Intent(audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
        case 17:
            if (null != this.audioService && null != this.playlist && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                this.audioService.resumePosition = 0;
                this.audioService.setAutoStart(false);
                this.startService(new Intent(audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
        case 12:            // Cache
            if (null != this.playlist) {
                AudioItem audioItem = this.playlist.getItem(position);
                // Caches without playing. Live streams and items that are not cacheable are
                // skipped.
                if (null != audioItem && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (null != this.cacheService) {
                        this.cacheService.downloadFile(audioItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                    }
                }
            }
            break;
        case 13:            // Stop Caching
            // Needs a bound cache service; unlike download and delete, there is no intent
            // fallback.
            if (null != this.playlist && null != this.cacheService) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (null != audioItem) {
                    this.cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 18:            // Reset
            // For the service's current track, playback is rewound with seekTo(0) and the cached
            // progress is reset too. For any other track only the stored progress is reset, which
            // needs a bound cache service; without one the case ends without redrawing.
            if (null != this.audioService && null != this.playlist) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                boolean resetCurrentTrack = samePlaylist && this.playlist.isCurrentIndex(position);
                if (resetCurrentTrack) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoStart(false);
                    this.audioService.seekTo(0);
                    if (null != this.cacheService) {
                        this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                    }
                } else if (null != this.cacheService) {
                    this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                } else {
                    break;
                }

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19:            // Delete
            if (null != this.playlist) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (null != audioItem) {
                    if (null != this.cacheService) {
                        this.cacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", audioItem.uri);
                        this.startService(cacheIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every known group reports the item as handled, even when its conditions stopped it from
        // doing anything.
        return true;
    }

    /**
     * Stores the pending action, then acts at once if WRITE_EXTERNAL_STORAGE is already granted,
     * or asks for it. When it asks, the result arrives later in onRequestPermissionsResult, and
     * the pending fields are kept until then; only the granted path clears them here.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestExtra = position;

        // Checking for WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first sees an
            // explanation. OK requests the permission with the stored code, while Cancel or
            // dismissal forgets the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Display system dialog
                                ActivityCompat.requestPermissions(Audio221889.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio221889.this.pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                Audio221889.this.pendingRequestCode = -1;
                                Audio221889.this.pendingRequestExtra = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio221889.this.pendingRequestCode = -1;
                        Audio221889.this.pendingRequestExtra = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            } else {
                // Write permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                return;
            }
        }

        // Maps the request code to a RingtoneManager type; any other code does nothing.
        switch (requestCode) {
        case 1:
            this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
            break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestExtra = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE. The cancel listener covers the back key and a touch outside the dialog.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request was interrupted, which counts as denied. Codes 1
        // to 3 use the position saved in pendingRequestExtra, and the pending fields are cleared
        // afterwards whatever the result, also for codes passed to the base class.
        switch (requestCode) {
            case 1: // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestExtra = -1;
    }

    private void requestWriteSettings(int requestCode, int position)
    {
        // Asks in a confirmation dialog before opening the system screen for this package. The
        // answer comes back through onActivityResult with request code 50, where the chain
        // continues with the storage permission.
        this.pendingRequestCode = requestCode;
        this.pendingRequestExtra = position;

        // Ask the user to allow modifying system settings
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Display system dialog
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mibeno.inc.burung.puyuh.fighter"));
                        Audio221889.this.startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        Audio221889.this.pendingRequestCode = -1;
                        Audio221889.this.pendingRequestExtra = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio221889.this.pendingRequestCode = -1;
                Audio221889.this.pendingRequestExtra = -1;
            }
        };
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (Build.VERSION_CODES.M) there is no per-app grant, so writing is treated
        // as allowed; from then on Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears trackInfoTask and trackInfoItem at once, so any metadata callback still in flight
        // is ignored. The dialog switch is then posted to the main thread: progress dialog 3 is
        // removed and info dialog 2 is shown with the texts built here.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (null != this.handler) {
            this.handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    Audio221889.this.removeDialog(3);
                    // info is compared by reference with ShoutcastInfo.empty(), so any other
                    // instance counts as real data. With a song title, item title "Radio" and song
                    // "Tune" give "Radio", an empty line, then "Tune".
                    if (null != info && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        String songTitle = info.getSongTitle();
                        if (songTitle.length() > 0) {
                            Audio221889.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Audio221889.this.trackInfoTitle = item.title;
                        }

                        // A status of 0 is shown as offline, and any other value as online.
                        Audio221889.this.trackInfoShoutcast =
                                Audio221889.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                        Audio221889.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                        Audio221889.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                        Audio221889.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                        Audio221889.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio221889.this.trackInfoTitle = item.title;
                        Audio221889.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides their sections
                    // instead of showing a previous track's values.
                    Audio221889.this.trackInfoArtist = "";
                    Audio221889.this.trackInfoAlbum = "";
                    Audio221889.this.trackInfoYear = "";
                    Audio221889.this.trackInfoDescription = item.description;
                    // A fresh dialog opens scrolled to the top.
                    Audio221889.this.trackInfoScrollY = 0;
                    Audio221889.this.showingTrackInfo = true;
                    Audio221889.this.showDialog(2);
                    Audio221889.this.differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; when lastBadHtml is null, every
     * non-null url counts as different. A null url gives false.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch, and with trackInfoTask now null, a
            // reply that still arrives is dropped.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (null != Audio221889.this.trackInfoTask) {
                        Audio221889.this.trackInfoTask.cancel(true);
                        Audio221889.this.trackInfoTask = null;
                        Audio221889.this.trackInfoItem = null;
                        Audio221889.this.removeDialog(3);
                    }
                }
            });
            break;
        case 2:
            // trackInfoView is replaced with each new dialog 2, so onPrepareDialog and
            // onSaveInstanceState see the current view.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Both OK and cancel clear showingTrackInfo, so the next saved state
                            // no longer asks for the dialog.
                            Audio221889.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            Audio221889.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata fetch for
     * trackInfoItem. Because this runs on every showDialog(3), each time the progress dialog is
     * shown a new fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && null != this.trackInfoView) {
                TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (null != title) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title.setText(this.trackInfoTitle);
                    } else {
                        title.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream info, description) is hidden
                // together with its heading and divider when its text is null or empty, and shown
                // with its text otherwise.
                if (null == this.trackInfoArtist || this.trackInfoArtist.length() <= 0) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != artist) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != artist) {
                        artist.setText(this.trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (null == this.trackInfoAlbum || this.trackInfoAlbum.length() <= 0) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != album) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != album) {
                        album.setText(this.trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (null == this.trackInfoYear || this.trackInfoYear.length() <= 0) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != year) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != year) {
                        year.setText(this.trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (null == this.trackInfoShoutcast || this.trackInfoShoutcast.length() <= 0) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != shoutcast) {
                        shoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcast) {
                        shoutcast.setText(this.trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (null == this.trackInfoDescription || this.trackInfoDescription.length() <= 0) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != description) {
                        description.setVisibility(View.GONE);
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != description) {
                        description.setText(this.trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // The saved scroll offset is applied in a posted runnable, after
                            // layout, when the scroll view can scroll that far. It is restored
                            // only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio221889.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // With no item to fetch, an error toast is posted, but only if an info view was
            // created earlier.
            if (this.trackInfoItem == null) {
                if (null != this.handler) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            if (null != Audio221889.this.trackInfoView) {
                                Toast.makeText(Audio221889.this, R.string.getting_track_info_error, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    });
                }
            } else {
                final AudioItem item = this.trackInfoItem;
                // For live streams, a uri equal to lastBadHtml skips the network and shows basic
                // info at once; any other uri starts StreamMetadataTask.
                if (item.type.isLiveStream()) {
                    if (this.differsFromLastBadHtml(item.uri)) {
                        this.trackInfoItem = item;

                        MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A result is used only while its fetch is pending. A reply
                                // that comes after the fetch was cancelled is dropped.
                                if (null != Audio221889.this.trackInfoTask) {
                                    if (null != Audio221889.this.handler) {
                                        Audio221889.this.handler.post(new Runnable() {
                                            @Override
                                            public final void run()
                                            {
                                                String title = null == info ? null : info.title;
                                                String artist = null == info ? null : info.artist;
                                                String album = null == info ? null : info.album;
                                                String year = null == info ? null : info.year;

                                                // Builds a one-line summary joined by " /// ". Title
                                                // "T" with an artist and a year but no album becomes
                                                // "T /// artist text /// date text", with each part
                                                // formatted by its string resource. The dialog title
                                                // is the item title, a line break, then that
                                                // summary.
                                                if (null != title) {
                                                    StringBuilder details = new StringBuilder();
                                                    details.append(title);

                                                    if (null != artist && artist.length() > 0) {
                                                        if (details.length() > 0) {
                                                            details.append(" /// ");
                                                        }
                                                        details.append(Audio221889.this.getString(R.string.audio_artist_info, artist));
                                                    }

                                                    if (null != album && album.length() > 0) {
                                                        if (details.length() > 0) {
                                                            details.append(" /// ");
                                                        }
                                                        details.append(Audio221889.this.getString(R.string.audio_album_info, album));
                                                    }

                                                    if (null != year && year.length() > 0) {
                                                        if (details.length() > 0) {
                                                            details.append(" /// ");
                                                        }
                                                        details.append(Audio221889.this.getString(R.string.audio_date_info, year));
                                                    }

                                                    Audio221889.this.removeDialog(3);
                                                    // The item is read again from trackInfoItem. If it
                                                    // was cleared in the meantime, the dialog is not
                                                    // shown and an error toast appears instead.
                                                    AudioItem currentItem = Audio221889.this.trackInfoItem;
                                                    if (null != currentItem) {
                                                        Audio221889.this.trackInfoTitle = currentItem.title + "\n" + details.toString();
                                                        Audio221889.this.trackInfoArtist = artist;
                                                        Audio221889.this.trackInfoAlbum = album;
                                                        Audio221889.this.trackInfoYear = year;
                                                        Audio221889.this.trackInfoDescription = currentItem.description;
                                                        Audio221889.this.showingTrackInfo = true;

                                                        Audio221889.this.showDialog(2);
                                                    } else {
                                                        Toast.makeText(Audio221889.this, R.string.getting_track_info_error, Toast.LENGTH_LONG)
                                                                .show();
                                                    }
                                                } else {
                                                    // Without a title the stream gets the basic info
                                                    // view. runOnUiThread runs the code at once, because
                                                    // this runnable is already on the main thread.
                                                    Audio221889.this.differsFromLastBadHtml(item.uri);
                                                    Audio221889.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public final void run()
                                                        {
                                                            Audio221889.this.showTrackInfo(item, ShoutcastInfo.empty());
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // For files and assets, the reply clears the task and the item first, then
                    // fills the dialog from the returned tags, or with the item's own title when
                    // no title came back. A missing description becomes empty.
                    this.trackInfoItem = item;

                    final MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            if (null != Audio221889.this.trackInfoTask) {
                                if (null != Audio221889.this.handler) {
                                    Audio221889.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run()
                                        {
                                            Audio221889.this.trackInfoTask = null;
                                            Audio221889.this.trackInfoItem = null;

                                            String title = null == info ? null : info.title;
                                            String artist = null == info ? null : info.artist;
                                            String album = null == info ? null : info.album;
                                            String year = null == info ? null : info.year;
                                            String desc = item.description;
                                            if (null == desc)
                                                desc = "";

                                            if (null != title) {
                                                Audio221889.this.trackInfoTitle = title;
                                                Audio221889.this.trackInfoArtist = artist;
                                                Audio221889.this.trackInfoAlbum = album;
                                                Audio221889.this.trackInfoYear = year;
                                                Audio221889.this.trackInfoShoutcast = "";
                                                Audio221889.this.trackInfoDescription = desc;
                                            } else {
                                                Audio221889.this.trackInfoTitle = item.title;
                                                Audio221889.this.trackInfoArtist = "";
                                                Audio221889.this.trackInfoAlbum = "";
                                                Audio221889.this.trackInfoYear = "";
                                                Audio221889.this.trackInfoShoutcast = "";
                                                Audio221889.this.trackInfoDescription = desc;
                                            }

                                            Audio221889.this.removeDialog(3);
                                            Audio221889.this.showingTrackInfo = true;
                                            Audio221889.this.showDialog(2);

                                            Audio221889.this.differsFromLastBadHtml(item.uri);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // Asset tracks are read through an AssetFileDescriptor. The playlist folder,
                    // when set, prefixes the path: folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String url = item.uri;
                            // After a restart the playlist may not be back yet; it has no folder then.
                            String folder = null != this.playlist ? this.playlist.folder : null;
                            if (null != folder && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (null != this.handler) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        Audio221889.this.showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other uri is fetched by MetadataFetchTask.
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from the write-settings screen opened by requestWriteSettings. The
        // result code is not used; the grant is checked directly. If it is allowed and an action
        // is pending, the chain moves on to the storage permission; otherwise the pending action
        // is dropped.
        if (requestCode == 50) {
            // WRITE_SETTINGS permission returning from system settings
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestExtra != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestExtra);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        // The device counts as having telephony unless TelephonyManager reports PHONE_TYPE_NONE; a
        // null manager also counts as telephony.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Start the SetRingtoneService, passing it the selected item, the audio folder, and the type of ringtone to set.
     */
    private void setAsRingtone(final int position, final int type) {
        // Checks in this order: external storage mounted, a playlist, a valid position, not a live
        // stream, and, for ringtones, a phone radio. Each failure shows its own toast; only when
        // all checks pass is SetRingtoneService started with the item, the playlist folder and the
        // ringtone type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (null != this.playlist) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int type) {
        // Only the three RingtoneManager types used in this class have names; any other value
        // throws IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return this.getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return this.getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return this.getString(R.string.alarm_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private String describeItem(final AudioItem item) {
        // Builds the title, then an optional list of artist, album and year in parentheses, then
        // the uri when it is shareable. Title "Song" with artist "Ann" and year "Y" gives "Song
        // (Ann, Y)". With no title the uri alone is used, and the result is always wrapped in the
        // listening_to string, even when it is empty.
        String messageText = "";
        if (null != item) {
            String desc = item.title;
            if (null != desc && desc.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    desc += " (";
                    // Commas go only between parts that are present, so an artist and a year
                    // without an album give "Ann, Y" with no empty slot.
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }

                if (item.hasShareableUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }

                messageText = desc;
            } else {
                String url = item.uri;
                if (null != url && url.length() > 0) {
                    messageText = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, messageText);
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on view id. Play, pause and stop need a connected service; prev and next also
        // work without one by moving the activity's own cursor.
        if (null == view) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {

            if (null == this.audioService) {
                return;
            }

            // The activity's playlist is handed to the service before play, so the service plays
            // this list from its current index, or from 0 when there is no playlist.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);
            this.startService(playIntent);
            this.getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            return;

        } else if (id == R.id.pause) {

            if (null == this.audioService) {
                return;
            }

            this.startService(new Intent(audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;

        } else if (id == R.id.stop) {

            if (null == this.audioService) {
                return;
            }

            this.startService(new Intent(audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;

        } else if (id == R.id.prev) {

            // When the service plays this list, the service changes the track. Otherwise only the
            // local current index moves and the rows are redrawn, without starting playback.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (null != this.playlist) {
                this.playlist.previous();
                // Update the playlist view
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;

        } else if (id == R.id.next) {

            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (null != this.playlist) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                // Update the playlist view
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            Playlist.PlaybackOrder mode = this.getShuffleMode();
            if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                this.setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles from off to one track, then to all tracks, then back to off, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode) {
            case OFF:
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    private void showRefreshIndicator()
    {
        // With the refresh item present, its action view is expanded now. Before the menu exists,
        // the request is recorded in startProgressWhenReady, and onCreateOptionsMenu starts the
        // indicator later.
        if (null != this.refreshMenuItem) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshIndicator()
    {
        // Also clears a deferred request, so a menu created later does not show the indicator.
        if (null != this.refreshMenuItem) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Update the ui buttons, title/subtitle, and resume playback progress if the activity or device is rotated
     * and the audio service is still running.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on each call because onStop drops the reference. If the
        // service is absent or playing another list, seeking is disabled and the method returns,
        // leaving the play and pause buttons as they were.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (null != this.seekBar) {
            if (null == this.audioService || !this.isPlayingThisPlaylist()) {
                // Not playing this playlist, so disable seeking
                this.seekBar.setEnabled(false);
                return;
            }

            this.seekBar.setEnabled(true);
            // For a prepared track the bar spans the track's duration, and the texts show position
            // and duration, with -1 from the service shown as 0:00. While the track is playing,
            // progressUpdater keeps the bar moving.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());

                // The title is read from the service only when the view reference was dropped,
                // after onStop or playTrack, so other calls do not overwrite a newer status text.
                if (this.trackTitleView == null) {
                    this.setTrackTitleText(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }

                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    this.setTotalTimeText(TimeFormat.format(duration));
                } else {
                    this.setTotalTimeText("0:00");
                }

                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                // A track that is not prepared yet shows an empty bar.
                this.seekBar.setProgress(0);
            }

            // Add seek handler
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if (fromUser && null != Audio221889.this.audioService) {
                        if (Audio221889.this.isPlayingThisPlaylist()) {
                            Audio221889.this.audioService.seekTo(progress);
                        }
                        Audio221889.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) { }

                public void onStopTrackingTouch(SeekBar seekBar) {      }
            });

            // Set play/pause/stop
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void loadPlaylistFile(long maxAge)
    {
        // Asks the manager to load the saved JSON playlist, subject to maxAge in milliseconds. The
        // answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
        // expandPlaylist.
        Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.action.LOAD", null, this, Audio221889_PlaylistManager.class);
        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", "Audio221889_playlist.json");
        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylist()
    {
        // The SAVE request carries only the file name, so the playlist to write is handed to the
        // manager through setCurrentPlaylist before the service is started.
        Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.action.SAVE", null, this, Audio221889_PlaylistManager.class);
        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", "Audio221889_playlist.json");
        Audio221889_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Copy the state of the service's playlist into the given playlist and hand it to the service.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        // Within a matching playlist, the current index is taken from the service when its index
        // still points at the item it is on. Otherwise the item is searched for in the new list,
        // first as an object, then by uri: if the service's item sits at index 2 of the new list,
        // index 2 is set. When nothing matches, index becomes -1 and is applied only if
        // isValidIndex accepts it.
        if (null != this.audioService && null != playlist) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.beginSync();
                // When the service already holds this very playlist, no index is copied and
                // only the player state is taken over. When the two are different playlists, the
                // method returns before handing anything to the service.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied both in the same-instance case and in the matching
                // case.
                playlist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist, so a fresh list is handed over in
            // that case too.
            this.audioService.setPlaylist(playlist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Update the play and pause buttons when the playback state changes.
     * @param show Show the pause button if true, otherwise show the play button.
     */
    private void updatePlayPauseButtons(final boolean show) {
        // The pause button shows only when playback is running and the service plays this
        // playlist, and exactly one of the two buttons is visible. A missing button is looked up
        // again in case onCreate did not find it.
        boolean pause = show && this.isPlayingThisPlaylist();

        if (null == this.playButton) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (null != this.playButton) {
            if (pause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (null != this.pauseButton) {
            if (pause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the shuffle mode button to turning shuffle on or off.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(final Playlist.PlaybackOrder mode) {
        // Off, and any unknown mode, use the shuffle drawable with the dim secondary tint; SHUFFLE
        // keeps the current drawable and tints it with themeColor, so the two states differ by
        // colour.
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Update the repeat mode button image
     * @param mode
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        // OFF and ALL_TRACKS share the repeat drawable and are told apart by tint, secondaryColor
        // against themeColor; ONE_TRACK has its own drawable in themeColor.
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            switch (mode) {
            case OFF:

                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:

                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing. The toast is created once with empty text, and each
        // call replaces its text before showing it.
        if (text != null && text.length() > 0) {
            if (null == this.toast) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != this.toast) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }


    /**
     * Set Total Time Text
     * @param time
     */
    private void setTotalTimeText(final String time)
    {
        // The view is looked up on first use and cached; when it is missing, the call does
        // nothing.
        if (null == this.totalTimeView) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (null != this.totalTimeView) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Set Current Time Text
     * @param time
     */
    private void setCurrentTimeText(final String time)
    {
        // Same lazy lookup as for the total time; progressUpdater and the receivers call this many
        // times per track.
        if (null == this.currentTimeView) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (null != this.currentTimeView) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Set Track Title Text
     * @param title
     */
    private void setTrackTitleText(final String title)
    {
        // statusText is updated before the view lookup, so the text is saved and restored even
        // while the title view is missing.
        this.statusText = title;

        if (null == this.trackTitleView) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (null != this.trackTitleView) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * This class receives intents from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            // Every broadcast is ignored while no service is connected or the service plays a
            // different playlist, so another list's playback does not change this screen.
            String action = intent.getAction();
            if (!Audio221889.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.STATE");
                intent.getIntExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlayerState name: valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException when
                // it matches no constant.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                // Preparing shows the now-playing text, switches to the pause button, stops any
                // blinking and resets the position to zero.
                case Preparing:

                    // If audio is preparing, show it as the status
                    if (null != Audio221889.this.audioService) {
                        Audio221889.this.setTrackTitleText(Audio221889.this.audioService.getNowPlayingText());
                    }
                    Audio221889.this.updatePlayPauseButtons(true);

                    if (null != Audio221889.this.blinker && null != Audio221889.this.currentTimeView) {
                        Audio221889.this.blinker.stop();
                        Audio221889.this.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (null != Audio221889.this.seekBar) {
                        Audio221889.this.seekBar.setProgress(0);
                    }
                    Audio221889.this.setCurrentTimeText("0:00");
                    break;
                case Playing:

                    // Playing re-runs refreshPlaybackUi, which sets the new duration and starts
                    // progressUpdater.
                    Audio221889.this.refreshPlaybackUi();

                    Audio221889.this.updatePlayPauseButtons(true);
                    if (null != Audio221889.this.blinker && null != Audio221889.this.currentTimeView) {
                        Audio221889.this.blinker.stop();
                        Audio221889.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:

                    Audio221889.this.updatePlayPauseButtons(false);
                    if (Audio221889.this.blinker != null) {
                        Audio221889.this.blinker.start();
                    }
                    break;
                case Stopped:

                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before it is reset.
                    if (null == Audio221889.this.seekBar) {
                        Audio221889.this.seekBar = (SeekBar)Audio221889.this.findViewById(R.id.seekbar);
                    }
                    if (null != Audio221889.this.seekBar) {
                        Audio221889.this.seekBar.setProgress(0);
                    }
                    Audio221889.this.setCurrentTimeText("0:00");

                    Audio221889.this.updatePlayPauseButtons(false);
                    if (Audio221889.this.blinker != null && null != Audio221889.this.currentTimeView) {
                        Audio221889.this.blinker.stop();
                        Audio221889.this.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // A stopped player clears the title unless the title already shows the
                    // no_track text.
                    if (null != Audio221889.this.statusText && !Audio221889.this.statusText.equals(Audio221889.this.getString(R.string.no_track))) {
                        Audio221889.this.setTrackTitleText("");
                    }
                    break;
                default:
                    // Unknown state.
                    break;
                }

                // Rows are redrawn after every state change, so the list reflects the new state.
                RecyclerView.Adapter adapter = Audio221889.this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.POSITION_CHANGED".equals(action)) {

                if (null != Audio221889.this.seekBar) {
                    // SEEK_POSITION defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.mibeno.inc.burung.puyuh.fighter.extra.SEEK_POSITION", 0);
                    Audio221889.this.seekBar.setProgress(position);
                    Audio221889.this.setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the player is stopped, a real title is
                // blanked unless the current status is already no_track: with statusText "Song A"
                // and incoming "Song B", the title becomes empty.
                if (null == text || text.length() == 0) {
                    text = Audio221889.this.getString(R.string.no_track);
                } else if (null != Audio221889.this.audioService
                        && Audio221889.this.audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (null != Audio221889.this.statusText && !Audio221889.this.statusText.equals(Audio221889.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                Audio221889.this.setTrackTitleText(text);

            } else if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.ERROR".equals(action)) {

                // An error message replaces the title; a broadcast without one changes nothing.
                String errorMessage = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    Audio221889.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            // Handles the manager's answers to LOAD, EXPAND and SAVE requests and its error
            // reports.
            String action = intent.getAction();

            if ("com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when a service exists and either
                // holds no playlist or holds one matching the old list, and only then is the new
                // list pushed to it.
                boolean isPlayingThisPlaylist = Audio221889.this.audioService != null
                        && (Audio221889.this.audioService.getPlaylist() == null || Audio221889.this.audioService.getPlaylist().isSamePlaylist(Audio221889.this.playlist));
                // The stored preference modes win over the modes in the loaded file.
                Playlist.RepeatMode repeatMode = Audio221889.this.getRepeatMode();
                Playlist.PlaybackOrder playlistMode = Audio221889.this.getShuffleMode();

                Playlist playlist = Audio221889_PlaylistManager.getCurrentPlaylist();
                if (null != playlist) {

                    Audio221889.this.playlist = playlist;
                    Audio221889.this.playlist.repeatMode = repeatMode;
                    Audio221889.this.playlist.playbackOrder = playlistMode;

                    Audio221889.this.syncServicePlaylist(Audio221889.this.playlist);
                    Audio221889.this.refreshPlaylistView();
                    Audio221889.this.updateShuffleIcon(Audio221889.this.getShuffleMode());
                    Audio221889.this.updateRepeatIcon(Audio221889.this.getRepeatMode());

                    // The list is written back right after loading, now carrying the stored repeat
                    // and shuffle modes.
                    Audio221889.this.savePlaylist();

                    if (isPlayingThisPlaylist) {
                        Audio221889.this.audioService.setPlaylist(Audio221889.this.playlist);
                        Audio221889.this.audioService.resumePosition = 0;
                    }

                    Audio221889.this.refreshPlaybackUi();

                    // A paused player makes the time blink, as in onServiceConnected.
                    if (Audio221889.this.audioService != null && Audio221889.this.isPlayingThisPlaylist()
                            && Audio221889.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Audio221889.this.blinker != null) {
                            Audio221889.this.blinker.start();
                        }
                    }
                }

            } else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable file was loaded, so the list is rebuilt by expansion.
                Audio221889.this.expandPlaylist();

            } else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as PLAYLIST_LOADED, except that the list is not saved again, because the
                // expand request already asked the manager to save. The refresh indicator is
                // hidden even when no playlist came back.
                boolean isPlayingThisPlaylist = Audio221889.this.audioService != null
                        && (Audio221889.this.audioService.getPlaylist() == null || Audio221889.this.audioService.getPlaylist().isSamePlaylist(Audio221889.this.playlist));
                Playlist.RepeatMode repeatMode = Audio221889.this.getRepeatMode();
                Playlist.PlaybackOrder playlistMode = Audio221889.this.getShuffleMode();

                Playlist playlist = Audio221889_PlaylistManager.getCurrentPlaylist();
                if (null != playlist) {

                    Audio221889.this.playlist = playlist;
                    Audio221889.this.playlist.repeatMode = repeatMode;
                    Audio221889.this.playlist.playbackOrder = playlistMode;

                    Audio221889.this.syncServicePlaylist(Audio221889.this.playlist);
                    Audio221889.this.refreshPlaylistView();
                    Audio221889.this.updateShuffleIcon(Audio221889.this.getShuffleMode());
                    Audio221889.this.updateRepeatIcon(Audio221889.this.getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        Audio221889.this.audioService.setPlaylist(Audio221889.this.playlist);
                        Audio221889.this.audioService.resumePosition = 0;
                    }
                }
                Audio221889.this.hideRefreshIndicator();
            } else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Ignore for now

            } else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221889.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusText = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.STATUS");
                if (null != statusText) {
                    // valueOf throws IllegalArgumentException for a STATUS that names no
                    // PlaylistStatus. Only ERROR_EXPANDING changes the screen, by hiding the
                    // refresh indicator that expandPlaylist showed.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Audio221889.this.hideRefreshIndicator();
                        break;
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist, the files on
     * disk and the player. It returns true when any record changed, and onPostExecute then redraws
     * the list. owner must be set before execute, because every step reads the activity through
     * it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads.
         */
        Audio221889 owner;

        @Override
        protected final Object doInBackground(Object[] objectArr)
        {
            Boolean hadChanges = false;
            if (null != this.owner.playlist && null != this.owner.cacheService) {
                // Network state is sampled once for the whole pass.
                boolean hasOnline = NetworkUtils.isAvailable();
                boolean hasWifi = NetworkUtils.isWifi();
                if (null != this.owner.audioService) {
                    boolean playingThisPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // currentItem is AudioItem.empty() when this playlist is not the one playing,
                    // and isCurrentItem is only acted on together with playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop stops between items once the task is cancelled.
                    for (int i = 0, count = this.owner.playlist.size(); i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.owner.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // An entry flagged as downloaded stays cached only while the
                                // network is available and its file exists; otherwise it is
                                // unflagged.
                                if (cacheItem.downloaded) {
                                    boolean pinned = hasOnline && null != this.owner.cacheService
                                            && null != cacheItem.fileName && cacheItem.fileName.length() > 0
                                            && (new File(this.owner.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!pinned) {
                                        this.owner.cacheService.setCached(uri, false);
                                        hadChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = hasOnline && null != this.owner.cacheService
                                            && null != cacheItem.fileName && cacheItem.fileName.length() > 0
                                            && (new File(this.owner.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (downloaded) {
                                        this.owner.cacheService.setCached(uri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hadChanges = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // On Wi-Fi, a queued item that is cacheable and not live starts
                                // downloading. A PLAYING or STREAMING mark on anything other than
                                // the current track of this playlist becomes STOPPED.
                                if (hasWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        hadChanges = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // record as it is.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    hadChanges = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    hadChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, the same file checks run, but without the
                    // playback-status part.
                    for (int i = 0, count = this.owner.playlist.size(); i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            if (this.owner.cacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean pinned = hasOnline && null != this.owner.cacheService
                                            && null != cacheItem.fileName && cacheItem.fileName.length() > 0
                                            && (new File(this.owner.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!pinned) {
                                        this.owner.cacheService.setCached(uri, false);
                                        hadChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = hasOnline && null != this.owner.cacheService
                                            && null != cacheItem.fileName && cacheItem.fileName.length() > 0
                                            && (new File(this.owner.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (downloaded) {
                                        this.owner.cacheService.setCached(uri, true);
                                    } else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hadChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (null != this.owner.playlist) {
                AudioCacheService cacheService = this.owner.cacheService;
            }

            return hadChanges;
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean hadChanges = (Boolean)obj;
            if (!this.isCancelled() && hadChanges) {
                if (null != this.owner.recyclerView) {
                    RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        { }
    }
}
