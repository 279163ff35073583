/*
 * Runs an audio playlist screen: it builds the playlist from resource arrays, or loads and expands
 * it through Audio221890_PlaylistManager, shows it in a RecyclerView and drives AudioService for
 * playback. onStart binds the player service and registers three local broadcast receivers, and
 * onStop unbinds them, unregisters them and saves the playlist. Service broadcasts update the seek
 * bar, the time labels, the title and the play and pause buttons. The playlist manager's
 * broadcasts swap in the loaded or expanded playlist and hand it on to the service. Context menu
 * actions lead either to a chain of permission checks that ends in SetRingtoneService, or to a
 * progress dialog that fetches metadata and then opens the track-info dialog.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the playlist rows. So onClick, onItemClick and onCreateContextMenu get
 * their calls from the views and from PlaylistAdapter, not from the activity's lifecycle.
 */
public class Audio221890
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Shared by every instance of this activity. isParentReachable asks it about the "material"
   * parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private LocalBroadcastManager broadcastManager;
  /**
   * The last text given to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
   * and the state broadcasts compare it with the no_track string to decide whether to blank the
   * title.
   */
  private String statusText;
  /**
   * These flags start true, and they gate the share entry in the options menu and the ringtone,
   * notification, alarm and share entries in the context menu.
   */
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  /**
   * Set true when the activity hands over a non-configuration instance during a configuration
   * change, and reset in onPause.
   */
  private boolean retainingInstance;
  /**
   * Holds the refresh menu item only while refreshNeeded keeps it in the menu. It is null before
   * onCreateOptionsMenu runs and after the item is removed.
   */
  private MenuItem refreshItem;
  /**
   * Records that a refresh spinner was asked for before the menu item existed. onCreateOptionsMenu
   * replays it, and it survives a restart through the instance state.
   */
  private boolean refreshPending;
  private boolean refreshNeeded;
  private AudioService playerService;
  private boolean cacheBound;
  /**
   * Checks each playlist entry's cache record against the file on disk and against what the player
   * is doing, off the UI thread. The activity field must be set before execute, because
   * doInBackground reads the playlist and both services through it. The Boolean result tells
   * onPostExecute whether any record was changed and the list needs a redraw.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio221890 activity;

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // A cancelled task, or one with nothing changed, leaves the list alone. The Boolean is
      // unboxed here, so doInBackground must not return null.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Both a playlist and a connected cache service are needed. Without them the task reports no
      // change.
      if ((currentPlaylist != null) && (activity.cacheService != null))
      {
        // The network state is sampled once per run, so every item in one pass is judged against
        // the same connectivity.
        boolean networkAvailable = NetworkUtils.isAvailable();
        boolean wifiAvailable = NetworkUtils.isWifi();

        if (activity.playerService != null)
        {
          // When the service is playing some other playlist, an empty item stands in as the
          // current one, so no entry of this playlist counts as current in the checks below.
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
          AudioItem currentlyPlaying = playingThisPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
          int n = activity.playlist.size();
          for (int i = 0; (i < n) && (!isCancelled()); i++)
          {
            AudioItem currentItem = activity.playlist.getItem(i);
            if (currentItem != null)
            {
              String key = currentItem.uri;
              boolean isCurrentItem = currentItem.isSameAs(currentlyPlaying);
              if (activity.cacheService.hasCacheItem(key))
              {
                CacheItem entry = activity.cacheService.getCacheItem(key);
                if (entry.downloaded)
                {
                  // A downloaded entry stays cached only while the network is up and its file
                  // exists. For example, a deleted file or a lost network clears the cached flag
                  // and marks the list changed.
                  if (!(networkAvailable && activity.isCachedFilePresent(entry.fileName)))
                  {
                    activity.cacheService.setCached(key, false);
                    changed = true;
                  }
                }
                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (networkAvailable && activity.isCachedFilePresent(entry.fileName)) {
                    activity.cacheService.setCached(key, true);
                  } else {
                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // The state is read from the entry fetched above, so the download and stop
                // decisions below use that entry's view of the record.
                CacheItem.CacheState state = entry.state;
                // Queued items are downloaded only over wifi, and only when they are cacheable and
                // not live streams.
                if ((wifiAvailable) && (state == CacheItem.CacheState.QUEUED))
                {
                  if (currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                    activity.cacheService.downloadFile(currentItem.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!isCurrentItem)))
                {
                  activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's status follows the player: STREAMING or PLAYING while it plays,
              // and PAUSED when paused. In any other state, such as stopped, the item is skipped
              // with continue, so changed is not set for it.
              if ((playingThisPlaylist) && (isCurrentItem))
              {
                if (activity.playerService.isPlaying())
                {
                  if (activity.playerService.isStreaming()) {
                    activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  if (!activity.playerService.isPaused()) {
                    continue;
                  }
                  activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // With no player service there is no playing state to mirror, so only the downloaded
          // flag is checked against the file on disk, in the same way as above.
          int n = activity.playlist.size();
          for (int i = 0; (i < n) && (!isCancelled()); i++)
          {
            AudioItem currentItem = activity.playlist.getItem(i);
            if (currentItem != null)
            {
              String key = currentItem.uri;
              if (activity.cacheService.hasCacheItem(key))
              {
                CacheItem entry = activity.cacheService.getCacheItem(key);
                if (entry.downloaded)
                {
                  if (networkAvailable && activity.isCachedFilePresent(entry.fileName)) {
                    continue;
                  }
                  activity.cacheService.setCached(key, false);
                }
                else
                {
                  if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (networkAvailable && activity.isCachedFilePresent(entry.fileName)) {
                    activity.cacheService.setCached(key, true);
                  } else {
                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      return changed;
    }
  }

  /**
   * Created along with the activity, so it posts to the UI thread. showTrackInfo and the metadata
   * error paths use it to run dialog work there.
   */
  private final Handler handler = new Handler();
  /**
   * True when the resource arrays describe a playlist that must be expanded by the playlist
   * manager service instead of being built inline. It is saved and restored across instance state.
   */
  private boolean playlistExpandable;
  /**
   * Together these ask for a track to start once both the playlist and the service are ready.
   * autoPlayTrack comes from the "AutoPlayTrack" intent extra and uses -1 for none; refreshAdapter
   * and onServiceConnected use it up and reset it.
   */
  private boolean pendingAutoPlay;
  private int autoPlayTrack = -1;
  private View trackInfoView;
  /**
   * The scroll offset of the track-info dialog's scroll view. It is saved with the instance state
   * and applied again after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  boolean showingTrackInfo;
  /**
   * pendingItem is the item whose metadata is being fetched for dialog 3, and pendingTask is the
   * task fetching it. Both are cleared when the result arrives, on cancel and on failure.
   */
  private AudioItem pendingItem;
  private MetadataTask pendingTask;
  /**
   * The URI that differsFromLastBadHtml compares against, to skip a stream metadata fetch. It is
   * written and read through the "LastBad7Html" key in the instance state.
   */
  volatile String lastBadHtml;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private Playlist playlist;
  /**
   * Text for the sections of the track-info dialog. showTrackInfo fills these fields,
   * onPrepareDialog copies them into the views, and they survive recreation through the instance
   * state.
   */
  String trackInfoTitle;
  /**
   * -1 means the accent colour has not been looked up yet. onCreate resolves it once from
   * ThemeColors.
   */
  int accentColor = -1;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The context action waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the
   * playlist position it applies to. Both are -1 when nothing is pending, and every path that
   * finishes or abandons the request resets them.
   */
  private int pendingPermRequest = -1;
  private int pendingPermValue = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private CacheSession cacheSession;
  private CacheSyncTask cacheSyncTask;
  private Toast toast = null;
  /**
   * The colour for active controls and the colour for inactive mode indicators. They keep these
   * defaults until applyThemeColors replaces them from the toolbar theme or the toolbar swatch.
   */
  private int themeColor = 0xdfffffff;
  private int swatchColor;
  private int secondaryColor = 0xdfffffff;
  /**
   * serviceBound becomes true in onServiceConnected. serviceBinding marks a bindService call made
   * but not yet undone, so onStart does not bind twice and onStop unbinds even before the
   * connection arrives.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioServiceReceiver audioReceiver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * The visibility the blinker gives the time label on its next tick. It flips on every tick.
   */
  private boolean blinkVisible = false;
  /**
   * The display rotation when the activity was created, or -1 if no display was available.
   */
  private int rotation = -1;

  // Toggles the current time label on and off while playback is paused.
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  @Override
  protected boolean isParentReachable()
  {
    // The result depends on the shared checker and the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio221890_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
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
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio221890_activity_title);
    
    // The transport controls are inflated from a stub. NO_ID keeps the id that the inflated root
    // has in its own layout instead of giving it the stub's id.
    ViewStub viewStub = ((ViewStub)findViewById(R.id.music_controls));
    if (viewStub != null)
    {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View contentView = viewStub.inflate();
      if (contentView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    
    // The buttons are cached in fields. updatePlayPauseButtons uses the same null-then-find
    // pattern, so whichever runs first does the lookup.
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    
    // The layout must provide the recycler view. Unlike the buttons, it is used here without a
    // null check.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    
    if (accentColor == -1) {
      accentColor = ThemeColors.getAccentColor(this);
    }
    
    boolean restoredTrackInfo = false;
    // On recreation, the state saved in onSaveInstanceState comes back before any playlist work,
    // because the max-age choice below depends on showingTrackInfo and on restoredTrackInfo.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a metadata fetch was under way when the state was saved.
      if (pendingItem != null) {
        restoredTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored title is written straight into the title view, so it shows before the service
      // reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    Intent intent = getIntent();
    
    if (intent != null)
    {
      // -1 means no track was asked for. A value of 0 or more is played by refreshAdapter or
      // onServiceConnected once the playlist and the service are both present.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    
    pendingAutoPlay = false;
    
    // If the playlist manager is already loading or expanding, a new request is not made here. The
    // result will arrive as a broadcast instead.
    if (!Audio221890_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio221890_track_types, R.array.Audio221890_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        long maxAgeMillis;

        // A restored session with the info dialog open, or with an item pending, forces a fresh
        // load (max age 0). Otherwise a saved playlist up to one day old is accepted.
        if ((showingTrackInfo) || (restoredTrackInfo)) {
          maxAgeMillis = 0L;
        } else {
          maxAgeMillis = DateUtils.DAY_IN_MILLIS;
        }
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        // A plain playlist is built at once from the four resource arrays, with the shuffle and
        // repeat modes taken from preferences, so it needs no service round trip.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio221890/playlist_699641_633959_221890";
        playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio221890_track_files, R.array.Audio221890_track_titles, R.array.Audio221890_track_descriptions, R.array.Audio221890_track_types);
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playbackOrder = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        playlist = playlistBuilder.build();
        
        refreshAdapter();
      }
    }
    else
    {
      // On a fresh start while the manager is busy, the flags are worked out here. On recreation
      // they came from the instance state.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio221890_track_types, R.array.Audio221890_track_files);
        refreshNeeded = playlistExpandable;
      }
      // The spinner is shown while an expansion started earlier is still running, and it stops
      // when PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
      if (Audio221890_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    
    // Makes the hardware volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
    
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 asks applyThemeColors to take the control colours from the toolbar theme.
    applyThemeColors(-1);
  }
  
  /**
   * A color of -1 means the toolbar theme's text colour is used (the current themeColor is kept if
   * the theme has none); any other value is used as given. secondaryColor comes from the theme's
   * secondary text colour, with themeColor as its fallback. The play, pause, prev and next buttons
   * and the labels get themeColor, and the shuffle and repeat indicators get secondaryColor until
   * updateShuffleIcon or updateRepeatIcon tints an active mode.
   */
  private void applyThemeColors(int color)
  {
    int toolbarTheme;
    if (color != -1)
    {
      themeColor = color;
    }
    else
    {
      toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
      }
    }
    
    ImageView imageView;
    secondaryColor = themeColor;
    toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), themeColor);
    }
    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
  }
  
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int accentColor)
  {
    // A background of -1 means no swatch, so the controls keep their background. The accent is
    // still passed on, and -1 there falls back to the theme colour.
    if (backgroundColor != -1)
    {
      swatchColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(swatchColor);
      }
    }
    applyThemeColors(accentColor);
  }
  
  private static String getEventKey()
  {
    // Lower-cases the type name, giving "audio_event".
    return "Audio".toLowerCase() + "_event";
  }
  
  @Override
  protected void onStart()
  {
    // The player type is read from preferences on every start.
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // serviceBinding is set before bindService, so a second start, or a call from playTrack, does
    // not bind again before onServiceConnected runs.
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.audio.action.START", null, this, AudioService.class);
      // This start intent and the auto-play intent in the context menu both send player type 0.
      intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only while its field is null. onStop unregisters it and sets the
    // field back to null, so each start cycle registers one receiver of each kind.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mibeno.inc.burung.puyuh.fighter.broadcast.STATE_CHANGED");
      filter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.POSITION_CHANGED");
      filter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.TRACK_CHANGED");
      filter.addAction("com.mibeno.inc.burung.puyuh.fighter.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    
    // Runs before the service connects. With no service, bindPlayerUi disables the seek bar until
    // onServiceConnected calls it again.
    bindPlayerUi();
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    // After the screen comes back, an expandable playlist is brought up to date. If the manager's
    // last result was an expansion, it expands again. If the playlist was saved, it reloads,
    // accepting a file up to one day old.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus playlistStatus = Audio221890_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    super.onPause();
    // Saves the list position and the playback cursor each time the screen leaves the foreground.
    savePlaybackState();
    retainingInstance = false;
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, layout);
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    
    // The playlist is saved unless the manager is already saving or expanding. An expansion saves
    // on its own, because of SAVE_AFTER_EXPANDING.
    if ((playlistExpandable) && (!Audio221890_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    // cancel(true) interrupts the background pass. onPostExecute then does not run, so a stopped
    // activity's list is not touched.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // A bind still on its way is unbound too.
    if ((serviceBound) || (serviceBinding))
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Dropping these references makes bindPlayerUi and setTrackTitle look the views up again. It
    // also makes the next bindPlayerUi refresh the title, because that only happens while
    // titleView is null.
    titleView = null; seekBar = null;

    stopRefreshAnimation();
  }
  
  @Override
  protected void onDestroy()
  {
    // A metadata fetch still running is cancelled, so it cannot report into a destroyed activity.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    playerService = null;
    // Stops the blinking runnable so it does not keep toggling the time label after destroy.
    blinker.stop();
    
    super.onDestroy();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    
    // Saved only while a fetch is under way. When onCreate finds it, it forces the playlist to be
    // loaded fresh.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view, because the field only holds the value
    // from the last restore.
    if ((showingTrackInfo) && (trackInfoView != null))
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
    
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  private void expandPlaylist()
  {
    // Starts a background expansion of the playlist from its resource arrays. An empty playlist
    // carrying the id and the current modes is placed in the manager as its target, and the four
    // array resource ids travel in the intent. The manager saves the result to the JSON file and
    // announces it with PLAYLIST_EXPANDED, which PlaylistManagerReceiver picks up.
    Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio221890_PlaylistManager.class);
    
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = "Audio221890/playlist_699641_633959_221890";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.playbackOrder = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.activityClassName = getClass().getName();
    
    Audio221890_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    
    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILES_RES_ID", R.array.Audio221890_track_files);
    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio221890_track_titles);
    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio221890_track_descriptions);
    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio221890_track_types);
    
    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", "Audio221890_playlist.json");
    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    
    startRefreshAnimation();
  }
  
  private void refreshAdapter()
  {    
    // Creates the adapter on the first call and later only swaps in the current playlist, so the
    // adapter instance and its listeners stay the same across reloads.
    if (recyclerView == null) {
      return;
    }
    
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio221890));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // Restores the scroll position that savePlaybackState stored in the activity's own
      // preferences. It defaults to the top of the list.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    
    // Auto-play needs both the playlist and the player service. Without them the request waits for
    // onServiceConnected.
    if ((playlist == null) || (playerService == null)) {
      return;
    }
    boolean isPlayingCurrent;
    // A requested track starts only if the player is stopped, or is paused on another playlist.
    // For example, with autoPlayTrack 3 and the service paused on this same playlist, nothing
    // starts, but the request is still used up and set back to -1.
    if (autoPlayTrack >= 0)
    {
      isPlayingCurrent = playlist.isSamePlaylist(playerService.getPlaylist());
      if ((playerService.isStopped()) || ((playerService.isPaused()) && (!isPlayingCurrent))) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    }
    else if (pendingAutoPlay)
    {
      isPlayingCurrent = playlist.isSamePlaylist(playerService.getPlaylist());
      if ((playerService.isStopped()) || ((playerService.isPaused()) && (!isPlayingCurrent))) {
        playTrack(0);
      }
    }
    else
    {
      return;
    }
    // Reached after either auto-play branch, whether or not a track actually started.
    pendingAutoPlay = false;
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    
    playTrack(position);
    
    getEventKey();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Moves the playlist cursor first, then takes the item from the adapter. Nothing plays if the
   * adapter has no item at that position or if the service is not connected. Otherwise the service
   * gets this playlist and is started with the track index. It is also bound if it is not bound
   * yet.
   */
  private void playTrack(int trackNumber)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackNumber);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackNumber);
    }
    if (item == null) {
      return;
    }
    if (playerService != null)
    {
      playerService.setPlaylist(playlist);
      // Playback starts from the beginning and does not auto-start from a saved position.
      playerService.resumePosition = 0;
      playerService.setAutoStart(false);
      Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
      intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TRACK_INDEX", trackNumber);
      startService(intent);
      
      // Clearing titleView makes the next bindPlayerUi fetch the now-playing text for the new
      // track.
      titleView = null;
      if (!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        bindPlayerUi();
      }
    }
  }
  
  private SharedPreferences getPrefs()
  {
    // Shuffle and repeat modes live in this named preferences file. The list position and the
    // playback cursor go to the activity's own preferences through getPreferences.
    return getSharedPreferences("com.mibeno.inc.burung.puyuh.fighter.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
   * icon and preferences. A non-empty message is also shown as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String str)
  {
    if (playerService != null) {
      playerService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously, so getRepeatMode can read the new value right away, for
        // example from onPrepareOptionsMenu.
        editor.commit();
      }
    }
    if ((str != null) && (str.length() > 0)) {
      showToast(str);
    }
  }
  
  /**
   * Sets the order on the local playlist and on the service's playlist. Choosing SHUFFLE
   * reshuffles the local playlist each time. The service's copy is reshuffled only when there is
   * no local playlist, or when hasSameOrder reports that its order differs from the local one.
   */
  private void setShuffleMode(Playlist.PlaybackOrder mode, String str)
  {
    if (playlist != null)
    {
      playlist.playbackOrder = mode;
      if (mode == Playlist.PlaybackOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (playerService != null) {
      servicePlaylist = playerService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.playbackOrder = mode;
      if (mode == Playlist.PlaybackOrder.SHUFFLE)
      {
        boolean reshuffle;
        if (playlist != null) {
          reshuffle = !servicePlaylist.hasSameOrder(playlist);
        }
        else {
          reshuffle = true;
        }
        if (reshuffle) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((str != null) && (str.length() > 0)) {
      showToast(str);
    }
  }
  
  /**
   * Preferences win, with OFF as the default. valueOf throws on a stored name that is not a
   * RepeatMode, so the fallbacks to the playlist, then the service, then OFF are used only when no
   * preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(value);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (playerService != null) {
        mode = playerService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }
  
  /**
   * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same behaviour on an
   * unknown stored name.
   */
  private Playlist.PlaybackOrder getShuffleMode()
  {
    Playlist.PlaybackOrder order = null;
    
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String value = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
      order = Playlist.PlaybackOrder.valueOf(value);
    }
    if (order == null) {
      if (playlist != null) {
        order = playlist.playbackOrder;
      } else if (playerService != null) {
        order = playerService.getPlaybackOrder();
      } else {
        order = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }
    return order;
  }
  
  /**
   * Stores the first fully visible row under "listIndex", or 0 when no row is fully visible
   * (NO_POSITION). The player state and the current track are stored too when a playlist exists.
   * Nothing is written before the layout manager exists.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is enabled, the share item is always shown in the toolbar with its icon.
    // Otherwise it is taken out of the menu.
    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only for expandable playlists. A spinner asked for earlier through
    // refreshPending is started now that the item exists.
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The base activity's three-argument variant finishes building the menu.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  /**
   * Puts the checks in the mode submenus from the stored preferences each time the menu opens. For
   * example, SHUFFLE checks shuffle_mode_on, ONE_TRACK checks repeat_mode_single, ALL_TRACKS
   * checks repeat_mode_all, and any other repeat mode checks repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    MenuItem selectedItem;
    if (shuffle != null)
    {
      SubMenu subMenu = shuffle.getSubMenu();
      if (subMenu != null)
      {
        Playlist.PlaybackOrder mode = getShuffleMode();
        
        int resId = mode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        selectedItem = subMenu.findItem(resId);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null)
    {
      SubMenu subMenu = repeat.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int resId = R.id.repeat_mode_off;
        switch (mode)
        {
        case ONE_TRACK: 
          resId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          resId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        selectedItem = subMenu.findItem(resId);
        if (selectedItem != null) {
          selectedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    String link;
    switch (item.getItemId())
    {
    // This entry only shows a toast that there is no current track.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // The list position is saved before the expansion replaces the playlist, so refreshAdapter can
    // scroll back to it.
    case R.id.refresh: 
      savePlaybackState();
      
      expandPlaylist();
      
      getEventKey();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      // The repeat items need a playlist. Without one, handled stays false and the item goes to
      // super.
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    // Share text from the service, when it is prepared: the listening_to text around the
    // now-playing text, unless that is empty or the no_track placeholder, then the item's URI if
    // it is shareable. For example, now-playing "Song" with a shareable item gives the
    // listening_to text for "Song", a space, and the URI. Without a prepared service,
    // buildShareText formats the playlist's current item. If the text is still empty, the app name
    // is shared instead.
    case R.id.share: 
      link = "";
      if ((playerService != null) && (playerService.isPrepared()))
      {
        String text = playerService.getNowPlayingText();
        if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track)))) {
          link = getString(R.string.listening_to, text);
        }
        AudioItem playerItem = playerService.getCurrentItem();
        if ((playerItem != null) && (playerItem.hasShareableUri()))
        {
          if (link.length() > 0) {
            link = link + " ";
          }
          link = link + playerItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        link = buildShareText(playlist.getCurrentItem());
      }
      if (link.length() == 0) {
        link = getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor));
      }
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, link);
      startActivity(sendIntent);
      handled = true;
      break;
    // The shuffle cases leave handled false, so after the mode changes the item is also passed to
    // super.
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
      break;
    case R.id.stop: 
      if (playerService != null) {
        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
      }
      handled = true;
      break;
    default: 
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }
  
  /**
   * True only when the service is connected, a local playlist exists and the service holds the
   * same playlist. Transport controls, broadcasts and the seek bar use this test to ignore a
   * service busy with another screen's playlist.
   */
  private boolean isPlayingPlaylist()
  {
    if (playerService != null)
    {
      boolean playing = playlist != null;
      if (playing)
      {
        Playlist servicePlaylist = playerService.getPlaylist();
        playing = playlist.isSamePlaylist(servicePlaylist);
      }
      return playing;
    }
    return false;
  }
  
  /**
   * Each menu item's id is the playlist position, and its group id names the action: 6 track info,
   * 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads both
   * values back.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((playlist == null) || (!playlist.isValidIndex(position))) {
      return;
    }
    AudioItem playlistItem = playlist.getItem(position);
    if (playlistItem != null)
    {
      menu.setHeaderTitle(playlistItem.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry is offered only on devices with a phone radio.
    if ((ringtoneAllowed) && (isPhoneCapable())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }
  
  /**
   * The item id carries the playlist position, and the group id picks the action. Groups 11 to 19
   * handle caching and playback actions. Ids of -1 and unknown groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info opens progress dialog 3. Its onPrepareDialog starts the metadata fetch for
    // pendingItem, and the result leads to dialog 2.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem playlistItem = playlist.getItem(position);
        if (playlistItem != null)
        {
          playlistItem.type.isLiveStream();
          pendingItem = playlistItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1: 
      if (ringtoneAllowed)
      {
        // Setting a sound needs the write-settings grant first and then the storage permission.
        // Without write settings, the settings dialog runs first and onActivityResult continues
        // the chain.
        if (canWriteSettings()) {
          checkWriteStoragePermission(1, position);
        } else {
          checkWriteSettingsPermission(1, position);
        }
      }
      break;
    case 2: 
      if (notificationAllowed)
      {
        if (canWriteSettings()) {
          checkWriteStoragePermission(2, position);
        } else {
          checkWriteSettingsPermission(2, position);
        }
      }
      break;
    case 3: 
      if (alarmAllowed)
      {
        if (canWriteSettings()) {
          checkWriteStoragePermission(3, position);
        } else {
          checkWriteSettingsPermission(3, position);
        }
      }
      break;
    case 4: 
      if (shareAllowed)
      {
        Intent shareIntent = null;
        if (playlist != null)
        {
          AudioItem playlistItem = playlist.getItem(position);
          if (playlistItem != null)
          {
            String text = buildShareText(playlistItem);
            if (text.length() == 0) {
              text = getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Downloads a cacheable, non-live item and asks the cache service to start playback when the
    // download finishes. The play intent carries the track, the playlist id, the manager prefix,
    // the title, and a PendingIntent that reloads the saved playlist JSON. It is wrapped in a
    // PendingIntent with its own request code.
    case 11: 
      if (playlist != null)
      {
        AudioItem playlistItem = playlist.getItem(position);
        if ((playlistItem != null) && (playlistItem.isCacheable()) && (!playlistItem.type.isLiveStream()))
        {
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = playlist;
          String title = playlistItem.title;
          Intent playIntent = new Intent("com.mibeno.inc.burung.puyuh.fighter.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYLIST_MANAGER_PREFIX", Audio221890_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TITLE", title);
          }
          Intent loadIntent = Audio221890_PlaylistManager.createLoadIntent(this, "Audio221890_playlist.json");
          // Two separate request codes keep the load PendingIntent and the play PendingIntent from
          // matching each other.
          playIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoplayIntent != null)
          {
            // A connected cache service is called directly. Otherwise the same request goes as an
            // intent to AudioCacheService.
            if (cacheService != null)
            {
              cacheService.startDownload(playlistItem.uri, false, true, autoplayIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", playlistItem.uri);
              downloadIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            getEventKey();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case 12: 
      if (playlist != null)
      {
        AudioItem playlistItem = playlist.getItem(position);
        if ((playlistItem != null) && (playlistItem.isCacheable()) && (!playlistItem.type.isLiveStream()))
        {
          if (cacheService != null)
          {
            cacheService.downloadFile(playlistItem.uri);
          }
          else
          {
            Intent downloadIntent = new Intent("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", playlistItem.uri);
            downloadIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
        }
      }
      break;
    // Cancelling needs a connected cache service. There is no intent fallback.
    case 13: 
      if ((playlist != null) && (cacheService != null))
      {
        AudioItem playlistItem = playlist.getItem(position);
        if (playlistItem != null) {
          cacheService.cancelDownload(playlistItem.uri);
        }
      }
      break;
    case 14: 
      playTrack(position);
      
      getEventKey();
      getActivityTitleForAnalytics();
      break;
    case 15: 
      playTrack(position);
      
      getEventKey();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop apply only when the service is playing this playlist and the chosen row is
    // its current track. For other rows the action does nothing but still counts as handled.
    case 16: 
      if ((playerService != null) && (playlist != null) && (playlist.isSamePlaylist(playerService.getPlaylist())) && (playlist.isCurrentIndex(position)))
      {
        playerService.resumePosition = 0;
        playerService.setAutoStart(false);
        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
      }
      break;
    case 17: 
      if ((playerService != null) && (playlist != null) && (playlist.isSamePlaylist(playerService.getPlaylist())) && (playlist.isCurrentIndex(position)))
      {
        playerService.resumePosition = 0;
        playerService.setAutoStart(false);
        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
      }
      break;
    // For the service's current track of this playlist, playback seeks to 0 and the stored
    // progress is cleared. For any other row only the stored progress is reset, and that needs the
    // cache service. The list is redrawn only if something was reset.
    case 18: 
      if ((playerService != null) && (playlist != null))
      {
        boolean refreshList = false;
        if ((playlist.isSamePlaylist(playerService.getPlaylist())) && (playlist.isCurrentIndex(position)))
        {
          playerService.resumePosition = 0;
          playerService.setAutoStart(false);
          playerService.seekTo(0);
          if (cacheService != null) {
            cacheService.setProgress(playlist.getItemUri(position), 0);
          }
          refreshList = true;
        }
        else if (cacheService != null)
        {
          cacheService.setProgress(playlist.getItemUri(position), 0);
          refreshList = true;
        }
        if (refreshList)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes the cached file, directly or through an AudioCacheService intent when the service is
    // not connected.
    case 19: 
      if (playlist != null)
      {
        AudioItem playlistItem = playlist.getItem(position);
        if (playlistItem != null)
        {
          if (cacheService != null)
          {
            cacheService.deleteCachedFile(playlistItem.uri);
          }
          else
          {
            Intent deleteIntent = new Intent("com.mibeno.inc.burung.puyuh.fighter.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI", playlistItem.uri);
            startService(deleteIntent);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(item);
    }
    return true;
  }
  
  /**
   * Records the pending action first, so the permission result can find it. Without the storage
   * permission it shows a rationale dialog or requests the permission straight away, with the
   * action type as the request code. With the permission it sets the sound now: type 1 ringtone, 2
   * notification, 3 alarm.
   */
  private void checkWriteStoragePermission(int type, int position)
  {
    pendingPermRequest = type;
    pendingPermValue = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Any other button than the positive one discards the pending request.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
              // The request code is the recorded action type (1, 2 or 3), which
              // onRequestPermissionsResult maps back to a sound type.
              ActivityCompat.requestPermissions(Audio221890.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermRequest);
              return;
            }
            pendingPermRequest = -1;
            pendingPermValue = -1;
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermRequest = -1;
            pendingPermValue = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      return;
    }
    switch (type)
    {
    case 1: 
      setRingtone(position, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setRingtone(position, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    // The request is finished here, so the pending values are cleared. On the paths that return
    // early they stay set for the permission result.
    pendingPermRequest = -1;
    pendingPermValue = -1;
  }
  
  /**
   * Both buttons share one click listener, so the listener has to tell them apart by the which
   * argument. Dismissing the dialog by cancelling goes to the separate cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Request codes 1, 2 and 3 map to RingtoneManager types 1 (ringtone), 2 (notification) and 4
   * (alarm), written as literals. A denial or an empty result array sets nothing. The pending
   * action is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingPermValue, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingPermValue, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtone(pendingPermValue, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermRequest = -1;
    pendingPermValue = -1;
  }
  
  /**
   * The positive button opens the system page where the user can allow this app to modify system
   * settings, with request code 50. onActivityResult then re-checks the grant and continues with
   * the storage permission.
   */
  private void checkWriteSettingsPermission(int type, int position)
  {
    pendingPermRequest = type;
    pendingPermValue = position;
    
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mibeno.inc.burung.puyuh.fighter"));
          startActivityForResult(intent, 50);
          
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
        default: 
          pendingPermRequest = -1;
          pendingPermValue = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermRequest = -1;
        pendingPermValue = -1;
      }
    });
  }
  
  /**
   * Before Android 6.0 there is no separate grant, so the answer is true.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }
  
  /**
   * Called when a metadata fetch finishes. It clears the request state at once and then builds the
   * dialog text on the UI thread.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    pendingTask = null;
    pendingItem = null;

    if (handler != null)
    {
      // The metadata task may report from a background thread, so the dialog work is posted to the UI thread.
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);

          // The empty sentinel is compared by identity. Any other result adds the song title below
          // the item title, separated by a blank line, and builds the stream statistics block.
          if ((info != null) && (info != ShoutcastInfo.empty()))
          {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else
            {
              trackInfoTitle = item.title;
            }

            // The block has five lines: online or offline status, current and unique listeners,
            // peak listeners, maximum listeners, and bitrate, joined with the platform line
            // separator.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are cleared, so onPrepareDialog hides those sections for this
          // result.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          // Progress dialog 3 was removed above. showDialog(2) runs onPrepareDialog, which copies
          // these fields into the views.
          showDialog(2);
          differsFromLastBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * A null URL counts as not different, so no stream fetch is made for it.
   */
  private boolean differsFromLastBadHtml(String url)
  {
    return (url != null) && (!url.equals(lastBadHtml));
  }

  // Forgets the request in flight once its result has arrived.
  void forgetTrackInfoRequest()
  {
    pendingTask = null;
    pendingItem = null;
  }

  // The dialog-2 views are filled from the trackInfo* fields by onPrepareDialog, which showDialog(2) runs.
  void updateTrackInfoViews() {}

  // A new track-info dialog starts at the top.
  void resetTrackInfoScroll()
  {
    trackInfoScrollY = 0;
  }
  
  /**
   * Builds dialogs 3 and 2. The activity keeps each built dialog until removeDialog, and fills it
   * through onPrepareDialog each time it is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
          // request builds it again. With no task pending the cancel does nothing more.
          if (pendingTask != null)
          {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    case 2: 
      // The inflated view is kept in a field so that onPrepareDialog can fill it and
      // onSaveInstanceState can read its scroll offset.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      
      return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // Closing the dialog by OK or by cancel clears the flag, so a later save does not bring
          // the dialog back on recreation.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    }
    return super.onCreateDialog(id);
  }
  
  /**
   * For dialog 2, every section (artist, album, year, stream statistics, description) is shown
   * with its heading and divider only when its text is non-empty, and hidden with GONE otherwise.
   * An empty title falls back to track_has_no_title. For dialog 3, the metadata fetch for
   * pendingItem starts.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Restore the scroll position once the dialog has been laid out.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Picks a fetcher for the pending item: StreamMetadataTask for a live stream,
      // AssetMetadataTask for a bundled asset, and MetadataFetchTask for anything else. A live
      // stream whose URI equals lastBadHtml is not fetched; its dialog opens at once with empty
      // stream info.
      final AudioItem pendingAudioItem = pendingItem;

      if (pendingAudioItem != null)
      {
        if (pendingAudioItem.type.isLiveStream())
        {
          if (differsFromLastBadHtml(pendingAudioItem.uri))
          {
            pendingItem = pendingAudioItem;
            
            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio221890StreamInfoListener(this, pendingAudioItem));
            pendingTask = streamTask;
            streamTask.execute(new String[] { pendingAudioItem.uri });
            return;
          }
          showTrackInfo(pendingAudioItem, ShoutcastInfo.empty());
          return;
        }
        pendingItem = pendingAudioItem;
        MetadataCallback metadataHandler = new Audio221890TrackInfoCallback(this, pendingAudioItem);
        if (pendingAudioItem.isAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(metadataHandler);
          pendingTask = assetTask;
          try
          {
            String assetPath = pendingAudioItem.uri;
            // After a restart the playlist may not be back yet; it has no folder then.
            String folder = playlist != null ? playlist.folder : null;
            // Example: folder "sounds" and URI "a.mp3" give "sounds/a.mp3". A null or empty folder
            // leaves "a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + assetPath : assetPath;
            // openFd throws IOException when the asset cannot be opened as a file descriptor, for
            // example when it is missing.
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException ioe)
          {
            // On failure the request is dropped, a fallback runnable is posted for the item, and a
            // file-not-found toast names the URI.
            ioe.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio221890TrackInfoFallback(this, pendingAudioItem));
            }
            showToast(getString(R.string.error_file_not_found, pendingAudioItem.uri));
            return;
          }
        }
        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataHandler);
        pendingTask = fetchTask;
        fetchTask.execute(new String[] { pendingAudioItem.uri });
        return;
      }
      // No pending item means nothing to fetch, so the progress dialog is dismissed on the next
      // loop pass, with a toast that no track info could be had.
      if (handler != null) {
        handler.post(new Audio221890TrackInfoFailure(this));
      }
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The return from the write-settings page. If the grant was given and an action is still
    // pending, the chain goes on to the storage permission. Otherwise the pending action is
    // dropped.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingPermRequest != -1) && (pendingPermValue != -1)) {
          checkWriteStoragePermission(pendingPermRequest, pendingPermValue);
        }
      }
      else
      {
        pendingPermRequest = -1;
        pendingPermValue = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Only a telephony manager reporting PHONE_TYPE_NONE counts as no phone. A missing manager is
   * treated as a phone.
   */
  private boolean isPhoneCapable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
      return false;
    }
    return true;
  }
  
  /**
   * Checks in order that external storage is mounted, that a playlist exists, that the position is
   * valid, that the item is not a live stream, and, for ringtones, that the device has a phone
   * radio. Each failure shows its own toast. If all pass, the item, the folder and the type go to
   * SetRingtoneService.
   */
  private void setRingtone(int trackNumber, int type)
  {
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      Toast.makeText(this, 
        getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    boolean hasItem = playlist.isValidIndex(trackNumber);
    AudioItem item = null;
    if (hasItem) {
      item = playlist.getItem(trackNumber);
    }
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream())
    {
      Toast.makeText(this, 
        getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if ((!isPhoneCapable()) && (type == RingtoneManager.TYPE_RINGTONE))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }
  
  /**
   * Only the ringtone, notification and alarm types are valid. Anything else throws.
   */
  private String getTypeLabel(int type)
  {
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION: 
      return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_ALARM: 
      return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }
  
  /**
   * Example: title "Song", artist "Band", year "2001" gives "Song (Band, 2001)", then the URI if it is
   * shareable. Items with no title fall back to the bare URI. The result is always wrapped in the
   * listening_to string.
   */
  private String buildShareText(AudioItem item)
  {
    String text = "";
    
    if (item != null)
    {
      if ((item.title != null) && (item.title.length() > 0))
      {
        text = item.title;
        
        boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
        boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
        boolean hasYear = (item.year != null) && (item.year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String dateAlbumTrack = " (";
          if (hasArtist) {
            dateAlbumTrack = dateAlbumTrack + item.artist;
            if (hasAlbum) {
              dateAlbumTrack = dateAlbumTrack + ", " + item.album;
            }
            if (hasYear) {
              dateAlbumTrack = dateAlbumTrack + ", " + item.year;
            }
          }
          else if (hasAlbum) {
            dateAlbumTrack = dateAlbumTrack + item.album;
            if (hasYear) {
              dateAlbumTrack = dateAlbumTrack + ", " + item.year;
            }
          }
          else if (hasYear) {
            dateAlbumTrack = dateAlbumTrack + item.year;
          }
          dateAlbumTrack = dateAlbumTrack + ")";
          text = text + dateAlbumTrack;
        }
        if (item.hasShareableUri())
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + item.uri;
        }
      }
      else if ((item.uri != null) && (item.uri.length() > 0))
      {
        text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Handles the transport and mode buttons. Prev and next go to the service only while it plays
   * this playlist. Otherwise they move the local cursor and redraw the list.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int viewId = view.getId();
    if (viewId == R.id.play)
    {
      if (playerService != null)
      {
        playerService.setPlaylist(playlist);
        playerService.resumePosition = 0;
        Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
        // Plays from the local playlist's cursor, or from track 0 when there is no local playlist.
        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);
        startService(intent);
        
        getEventKey();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause)
    {
      if (playerService != null) {
        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
      }
    }
    else if (viewId == R.id.stop)
    {
      if (playerService != null) {
        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
      }
    }
    else if (viewId == R.id.prev)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (viewId == R.id.next)
    {
      if (isPlayingPlaylist())
      {
        startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      // The shuffle button switches between the two orders, with a toast naming the new one.
      if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
      {
        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, 
          getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, 
        getString(R.string.audio_shuffle_is_off));
    }
    else if (viewId == R.id.indicator_repeat)
    {
      // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
      // toast for each step.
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
      default:
        break;
      }
    }
  }
  
  /**
   * Moves the seek bar and the current-time label to the service's position. A position of -1
   * shows "0:00". It reposts itself every second through the seek bar while the service is
   * playing, so the loop ends once playback stops or the seek bar is gone.
   */
  private final Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (playerService == null) {
        return;
      }
      int position;
      if (seekBar != null)
      {
        position = playerService.getCurrentPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          String currentTime = TimeFormat.format(position);
          setCurrentTime(currentTime);
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        
        if (playerService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  /**
   * Once connected, this adopts the service and reconciles playlists: an empty service gets this
   * playlist, while a service holding the same playlist has its instance adopted here, so the list
   * shows the service's cursor. After that, any pending auto-play runs and the mode icons are
   * refreshed.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder holds a reference to the service. playerService stays set after a disconnect
      // and is cleared in onDestroy.
      ServiceBinder binder = (ServiceBinder)service;
      playerService = ((AudioService)binder.serviceRef.get());
      serviceBound = true;
      
      bindPlayerUi();
      
      // A service that is already paused makes the time label blink, as the Paused broadcast
      // would.
      if (playerService.getState() == AudioService.PlayerState.Paused) {
        startBlinking();
      }
      if ((playlist != null) && (playerService != null))
      {
        Playlist servicePlaylist = playerService.getPlaylist();
        
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          playerService.setPlaylist(playlist);
          playerService.resumePosition = 0;
          playerService.setAutoStart(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist))
        {
          playlist = servicePlaylist;
          playerService.resumePosition = 0;
          playerService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // As in refreshAdapter, auto-play starts only when the service is stopped, or paused on a
        // different playlist, so a reconnect (after a rotation, say) does not restart the track.
        if (autoPlayTrack >= 0)
        {
          if ((playerService.isStopped()) || ((playerService.isPaused()) && (!playlist.isSamePlaylist(playerService.getPlaylist())))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay)
        {
          // Unlike the check in refreshAdapter, this branch starts track 0 whatever state the
          // player is in.
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared. playerService still points at the old service.
      serviceBound = false;
    }
  };
  /**
   * Once connected, this keeps a reference to the cache service, points it at "audio_cache.dat"
   * and merges in the records from "Audio221890_cache.dat".
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder serviceBinder = (ServiceBinder)service;
      cacheService = ((AudioCacheService)serviceBinder.serviceRef.get());
      cacheBound = true;
      
      cacheService.setCurrentFile("audio_cache.dat");
      
      cacheService.mergeAndDeleteFile("Audio221890_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheSession = null;
    }
  };

  /**
   * False without a cache service or a file name. Otherwise it checks whether the file exists at
   * the path the cache service gives for that name.
   */
  boolean isCachedFilePresent(String fileName)
  {
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Leaves the time label visible after stopping, whatever phase the blink was in.
   */
  private void stopBlinking()
  {
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Looks the seek bar up again if onStop dropped it, then shows zero progress and "0:00".
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }

  // Hands the given playlist to the service, keeping the track the service is currently on.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((playerService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = playerService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.beginSync();
        // If the service already holds this activity's own playlist instance, the cursor is shared
        // and only the player state is copied. A different instance of another playlist leaves
        // everything as it is. A different instance of the same playlist passes its current track
        // on to the new playlist.
        if (!servicePlaylist.isSameInstance(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int trackNumber = servicePlaylist.getCurrentIndex();
          // The service playlist's index is trusted only if the item at that index is the one the
          // service reports as current. Otherwise the item is found in the new playlist, first by
          // identity and then by URI. For example, if the service's item is at index 4 of the new
          // playlist, the cursor moves to 4. If it is not found, the cursor stays where it was.
          if ((trackNumber == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackNumber), playerService.getCurrentItem())))
          {
            AudioItem serviceAudioItem = playerService.getCurrentItem();
            if (serviceAudioItem != null)
            {
              trackNumber = newPlaylist.indexOf(serviceAudioItem);
              if (trackNumber == -1) {
                trackNumber = newPlaylist.indexOfUri(serviceAudioItem.uri);
              }
            }
            else
            {
              trackNumber = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackNumber)) {
            newPlaylist.setCurrentIndex(trackNumber);
          }
        }
        // The service's player state is copied whenever the service holds a playlist, even when
        // the cursor was left alone.
        newPlaylist.playerState = playerService.getState();
      }
      playerService.setPlaylist(newPlaylist);
      playerService.resumePosition = 0;
    }
  }

  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  /**
   * Handles results from the playlist manager service. A loaded or expanded playlist replaces the
   * local one and is passed to the service. A playlist that is not loaded leads to an expansion.
   * An expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the playlist is replaced. It is true when the service has no playlist
        // or holds the old local playlist, which is when the service is given the new one below.
        boolean changeServicePlaylist = (playerService != null) && ((playerService.getPlaylist() == null) || (playerService.getPlaylist().isSamePlaylist(playlist)));
        // The stored modes are applied to the loaded playlist, so a file saved with other modes
        // does not override the user's current choice.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaybackOrder shuffleMode = getShuffleMode();
        
        Playlist loadedPlaylist = Audio221890_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIcons();
          // The loaded playlist is saved back through the manager right after it is shown.
          savePlaylist();
          if (changeServicePlaylist)
          {
            playerService.setPlaylist(playlist);
            playerService.resumePosition = 0;
          }
          bindPlayerUi();
          if ((playerService != null) && (isPlayingPlaylist()) && (playerService.getState() == AudioService.PlayerState.Paused)) {
            startBlinking();
          }
        }
      }
      else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // There is no usable saved playlist, because it is missing or older than the max age, so
        // the playlist is expanded again from resources.
        expandPlaylist();
      }
      else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean changeServicePlaylist = (playerService != null) && ((playerService.getPlaylist() == null) || (playerService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaybackOrder shuffleMode = getShuffleMode();
        
        Playlist loadedPlaylist = Audio221890_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIcons();
          if (changeServicePlaylist)
          {
            playerService.setPlaylist(playlist);
            playerService.resumePosition = 0;
          }
        }
        stopRefreshAnimation();
      }
      else if ("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws on a status name that PlaylistStatus does not define. Only an expansion
          // error stops the spinner, and save and load errors are ignored here.
          PlaylistStatus errorReason = PlaylistStatus.valueOf(status);
          switch (errorReason)
          {
          case ERROR_SAVING: 
            return;
          case ERROR_LOADING: 
            return;
          case ERROR_EXPANDING: 
            stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Mirrors player broadcasts into the controls, but only while the service is playing this
   * activity's playlist. Broadcasts about another playlist are dropped.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.STATE");
        intent.getIntExtra("com.mibeno.inc.burung.puyuh.fighter.extra.PLAYER_TYPE", 0);
        
        // Preparing shows the new title and zero progress. Stopped resets progress and may blank
        // the title. Playing binds the seek bar again. Paused starts the blinking. After any state
        // change the list is redrawn so the rows show the new state.
        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
        switch (playerState)
        {
        case Preparing: 
          if (playerService != null) {
            setTrackTitle(playerService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Stopped: 
          resetProgress();
          updatePlayPauseButtons(false);
          stopBlinking();
          // A real title is blanked on stop. The no_track placeholder is left as it is.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing: 
          bindPlayerUi();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused: 
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position goes to both the seek bar and the time label, in the same units that
          // TimeFormat.format expects.
          final int seekPos = intent.getIntExtra("com.mibeno.inc.burung.puyuh.fighter.extra.SEEK_POSITION", 0);
          
          seekBar.setProgress(seekPos);
          setCurrentTime(TimeFormat.format(seekPos));
        }
      }
      else if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder. Non-empty text that arrives while the player
        // is stopped and a real title is showing is replaced by a blank, matching the Stopped
        // handling.
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = getString(R.string.no_track);
        }
        else if ((playerService != null) && (playerService.getState() == AudioService.PlayerState.Stopped) && 
          (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
        {
          nowPlaying = "";
        }
        
        setTrackTitle(nowPlaying);
      }
      else if ("com.mibeno.inc.burung.puyuh.fighter.broadcast.ERROR".equals(action))
      {
        // An error message takes the title's place. A missing message leaves the title as it is.
        final String errorText = intent.getStringExtra("com.mibeno.inc.burung.puyuh.fighter.extra.ERROR_MESSAGE");
        if (errorText != null)
        {
          setTrackTitle(errorText);
        }
      }
    }
  }

  /**
   * Expands the refresh item's action view if the menu exists. Otherwise the request is kept in
   * refreshPending for onCreateOptionsMenu to replay.
   */
  private void startRefreshAnimation()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshPending = false;
      return;
    }
    refreshPending = true;
  }

  private void stopRefreshAnimation()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshPending = false;
  }
  
  /**
   * Asks the manager to load the saved JSON if it is no older than maxAgeMillis. The answer comes
   * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.action.LOAD", null, this, Audio221890_PlaylistManager.class);
    
    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", "Audio221890_playlist.json");
    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * The manager reads the playlist to save from its static current-playlist slot, so that slot
   * must be set before the service starts.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.Audio221890.PlaylistManager.action.SAVE", null, this, Audio221890_PlaylistManager.class);
    
    intent.putExtra("com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.FILENAME", "Audio221890_playlist.json");
    
    Audio221890_PlaylistManager.setCurrentPlaylist(playlist);
    
    startService(intent);
  }

  /**
   * Looks up the seek bar and, while the service plays this playlist, sets its range, position,
   * time labels and listener, and starts the one-second progress loop if playing. An unprepared
   * player shows zero progress. A seek bar with no matching service is disabled.
   */
  private void bindPlayerUi()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) {
      return;
    }
    if ((playerService != null) && (isPlayingPlaylist()))
    {
      seekBar.setEnabled(true);
      if (playerService.isPrepared())
      {
        seekBar.setMax(playerService.getDuration());
        if (titleView == null) {
          setTrackTitle(playerService.getNowPlayingText());
        }
        int position = playerService.getCurrentPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormat.format(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int totalTime = playerService.getDuration();
        if (totalTime != -1) {
          setTotalTime(TimeFormat.format(totalTime));
        } else {
          setTotalTime("0:00");
        }
        if (playerService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        seekBar.setProgress(0);
      }
      // The listener is replaced on each bind. Only user drags seek, and only while the service
      // still plays this playlist, though the time label follows the drag either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          if ((fromUser) && (playerService != null))
          {
            if (isPlayingPlaylist()) {
              playerService.seekTo(progress);
            }
            
            String currentTimeString = TimeFormat.format(progress);
            setCurrentTime(currentTimeString);
          }
        }
        
        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {}
        
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {}
      });
      updatePlayPauseButtons(playerService.isPlaying());
      return;
    }
    seekBar.setEnabled(false);
  }
  	
  /**
   * The pause button shows, and play hides, only when isPlaying is true and the service is on this
   * playlist. In every other case play shows and pause hides.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean isPlayingPlaylist = (isPlaying) && (isPlayingPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null)
    {
      if (isPlayingPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      if (isPlayingPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * SEQUENTIAL and unknown modes use the normal shuffle icon in secondaryColor. SHUFFLE keeps the
   * current drawable and tints it with themeColor to mark the mode as active.
   */
  private void updateShuffleIcon(Playlist.PlaybackOrder mode)
  {
    ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      switch (mode)
      {
      case SEQUENTIAL: 
        shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      case SHUFFLE: 
        shuffleImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        return;
      default: 
        shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * OFF uses the normal repeat icon in secondaryColor. ONE_TRACK switches to the repeat-one icon
   * in themeColor. ALL_TRACKS uses the normal icon in themeColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      switch (mode)
      {
      case OFF: 
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      case ONE_TRACK: 
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        return;
      case ALL_TRACKS: 
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        return;
      default: 
        repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * One Toast object is reused and its text replaced, so a quick run of mode changes shows the
   * latest message instead of queueing several. Null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * The label is looked up once and cached. If it is missing, the text is dropped.
   */
  private void setTotalTime(String time)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  
  private void setCurrentTime(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  
  /**
   * statusText is updated even when the title view is missing, so the saved state and the stop
   * handling still see the latest title.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }
}
