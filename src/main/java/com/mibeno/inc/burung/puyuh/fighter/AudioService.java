/*
 * Plays a playlist with one MediaPlayer at a time, driven by PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * start commands and by calls from bound screens. Each track is prepared asynchronously;
 * onPrepared starts it, onCompletion moves on through the playlist's order and repeat mode, and
 * errors stop playback with an ERROR broadcast. Every state change goes through setState, which
 * mirrors it into the playlist and broadcasts it. A PLAY for a playlist that is not loaded sends
 * the manager's load intent and remembers the wanted track; the manager's onPlaylistLoaded hook,
 * posted to the main thread, then installs and starts it.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the playlist a screen hands it with setPlaylist, driven by the audio.action intents, and
 * reports its state through local broadcasts. Asset tracks play from the app's assets (under the
 * playlist's folder), other tracks from their uri.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Shared prefix of every action, extra and broadcast name this service uses.
     */
    private static final String P = "com.mibeno.inc.burung.puyuh.fighter.";
    static final String ACTION_PLAY = P + "audio.action.PLAY";
    static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    static final String ACTION_STOP = P + "audio.action.STOP";
    static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = P + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";

    /** The running service, reached by the static hooks that the playlist managers call. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in ms; 0 = from the start. */
    public int resumePosition;

    /** Whether a playlist that a manager loads for a pending PLAY starts playing on arrival. */
    private boolean autoStart;
    /**
     * Set by play when it asks a manager to load a playlist; playlistLoaded clears it once that
     * playlist arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Null whenever no track is loaded; releasePlayer discards it before each new track.
     */
    MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; the position, duration and seek
     * methods rely on it before touching player.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private int playerType;
    /**
     * The last now-playing text sent; starts null, so the first setState always broadcasts it.
     */
    private String nowPlayingText;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // A main-thread handler, so callbacks from the managers' threads reach the player and
        // state on the same thread as the start commands.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Lets the static hooks reach this service; onDestroy clears it so later hooks are
        // dropped.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Any action binds: the screens bind with START, and also with the PLAY intent.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or action does nothing but still returns the flag below.
        String action = null != intent ? intent.getAction() : null;
        if (null != action) {
            // Without the extra the previous player type is kept; it goes out with every
            // STATE_CHANGED.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (null != playlist && playlist.previous()) {
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                advance(Playlist.AdvanceReason.MANUAL);
            }
        }
        // The service is not recreated by the system after being killed.
        return START_NOT_STICKY;
    }

    /** A playlist manager loaded a playlist from its file (called on the manager's thread). */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        // The volatile field is read once, so a concurrent onDestroy cannot null it between the
        // check and the post.
        final AudioService service = instance;
        if (null != service && null != loaded) {
            service.handler.post(new Runnable() {
                public void run()
                {
                    service.playlistLoaded(loaded);
                }
            });
        }
    }

    /**
     * A playlist manager expanded this (original) playlist (called on the manager's thread). The
     * service has nothing to do: the screen hands the expanded playlist over with setPlaylist.
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
    }

    private void playlistLoaded(Playlist loaded)
    {
        // Only the playlist that play asked for is taken; autoStart is consumed, so a second
        // arrival of the same id does nothing, and with autoStart false the request is simply
        // dropped.
        if (null != pendingPlaylistId && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            if (autoStart) {
                autoStart = false;
                setPlaylist(loaded);
                playTrack(pendingTrackIndex);
            }
        }
    }

    private void play(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the service holds playlist A and PLAY names B; B's load intent is sent and play
        // returns, then playlistLoaded installs B and plays the remembered index. Without a load
        // intent the request is ignored.
        if (null != playlistId && (null == playlist || !playlistId.equals(playlist.id))) {
            // The playlist is not here: ask its manager to load it, and play once it arrives.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (null != loadIntent) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                autoStart = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load clears the pending id so a later arrival of that playlist
                    // does not start playing.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (null == playlist) {
            return;
        }
        if (index == -1) {
            // The first track in play order.
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        // Paused on the same track resumes without preparing again, keeping the position; stopped,
        // or another index or track, prepares afresh; playing or preparing the same track is left
        // alone.
        if (state == PlayerState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlayerState.Playing);
        } else if (state == PlayerState.Stopped || !playlist.isCurrentIndex(index)
                || !AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playTrack(index);
        }
    }

    private void playTrack(int index)
    {
        // With no playlist or no item at that index, playback stops instead.
        AudioItem item = null != playlist ? playlist.getItem(index) : null;
        if (null == item) {
            stop();
            return;
        }
        // Stored before preparing, so a following PLAY for this index is seen as the current
        // track.
        playlist.setCurrentIndex(index);
        releasePlayer();
        // Compared before currentItem is replaced, so preparing the same track again sends no
        // TRACK_CHANGED.
        boolean changed = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlayerState.Preparing);
        if (changed) {
            broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        }
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; an empty
                // folder opens "a.mp3".
                if (null != playlist.folder && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closing the descriptor once setDataSource has returned leaves the player's
                    // source usable and frees the asset file.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later on this service.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while opening or setting the source ends in fail, which stops and
            // broadcasts ERROR.
            fail();
        }
    }

    private void pause()
    {
        // Only a playing track pauses; a PAUSE while preparing is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        // The player is released first, so listeners told of Stopped already see isPrepared false.
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /** Moves by the playlist's play order and repeat mode; stops when the playlist ends. */
    private void advance(Playlist.AdvanceReason reason)
    {
        // next returning false, such as at the end with repeat off, stops playback.
        if (null != playlist && playlist.next(reason)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void fail()
    {
        // Read before stop; empty when no track was ever set.
        String title = null != currentItem ? currentItem.title : "";
        stop();
        Intent intent = new Intent(P + "broadcast.ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        broadcast(intent);
    }

    private void releasePlayer()
    {
        prepared = false;
        if (null != player) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        // The resume position is used once and reset, so later tracks start from the beginning.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // AUTOMATIC tells Playlist.next that the track ended by itself, unlike a user's NEXT.
        advance(Playlist.AdvanceReason.AUTOMATIC);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance.
        fail();
        return true;
    }

    private void setState(PlayerState newState)
    {
        state = newState;
        if (null != playlist) {
            // Keeps the playlist's copy of the state in step for those reading it from the
            // playlist.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(P + "broadcast.STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        String text = getNowPlayingText();
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            intent = new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra(P + "extra.NOW_PLAYING_TEXT", text);
            broadcast(intent);
        }
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        // Only replaces the playlist; it neither stops the current track nor starts the new one.
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Without a playlist the mode is dropped and getRepeatMode answers OFF.
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackOrder getPlaybackOrder()
    {
        return null != playlist ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public PlayerState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /** A track is loaded in the player (playing or paused). */
    public boolean isPrepared()
    {
        return prepared;
    }

    /** The current track plays from the network rather than from the app. */
    public boolean isStreaming()
    {
        return null != currentItem && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** The current track's title, or the no_track text when nothing plays. */
    public String getNowPlayingText()
    {
        if (null == currentItem || state == PlayerState.Stopped) {
            return getString(R.string.no_track);
        }
        // An empty or missing title falls back to the uri.
        return null != currentItem.title && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** In ms, or -1 when no track is loaded. */
    public int getCurrentPosition()
    {
        // Checking prepared keeps this from touching a released or not yet prepared player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms, or -1 when no track is loaded. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        // Before preparation a seek is ignored and nothing is broadcast.
        if (!prepared) {
            return;
        }
        player.seekTo(position);
        Intent intent = new Intent(P + "broadcast.POSITION_CHANGED");
        intent.putExtra(P + "extra.SEEK_POSITION", position);
        broadcast(intent);
    }
}
