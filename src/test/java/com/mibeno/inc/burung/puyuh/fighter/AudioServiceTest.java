/*
 * Robolectric tests for AudioService, bound directly and handed a two-track asset playlist, then
 * driven by start-command intents and checked through its getters and the local broadcasts it
 * sends. ShadowMediaPlayer is told each asset lasts 1000 ms with no preparation delay, so idling
 * the main looper for 1000 ms plays a track to its end. send calls onStartCommand itself and then
 * idles the looper, so posted work and broadcasts land before the asserts. states() reads and also
 * clears the gathered broadcasts, so each call sees only what came after the previous one.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mibeno.inc.burung.puyuh.fighter.";
    private static final String MORNING = "sounds/quail_morning.wav";
    private static final String COVEY = "sounds/quail_covey.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAndHandOverTwoAssetTracks() throws Exception {
        // The service opens each asset itself, so sources are told apart by their place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each asset is registered under the source that its own descriptor and offset give, which
        // is what the service produces when it opens the asset.
        for (String asset : new String[] { MORNING, COVEY }) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(asset)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        IntentFilter filter = new IntentFilter();
        // Five service broadcasts, gathered into one list that states() and lastExtra read.
        for (String b : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // The service is only created and bound, not started. onBind's ServiceBinder holds a
        // reference to the service instance.
        ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(AudioService.class, start).create().get().onBind(start);
        service = (AudioService) binder.serviceRef.get();
        playlist = playlist("Audio221889/playlist_test", MORNING, COVEY);
        service.setPlaylist(playlist);
    }

    private static Playlist playlist(String id, String... files) {
        // Titles run "Track 0", "Track 1", and so on, and the error messages checked below quote
        // them.
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        // The two trailing arrays are empty, so only files and titles are set.
        return new Playlist.PlaylistBuilder(id, "Test").addTracks(files, titles, new String[0], new String[0]).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        // Player type 0 is sent with every command.
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts) {
            if (i.getAction().endsWith("STATE_CHANGED")) {
                states.add(i.getStringExtra(P + "extra.STATE"));
            }
        }
        broadcasts.clear();
        return states;
    }

    private String lastExtra(String action, String extra) {
        // When several broadcasts match, the last one wins. It returns null when none do.
        String value = null;
        for (Intent i : broadcasts) {
            if (i.getAction().equals(P + "broadcast." + action)) {
                value = i.getStringExtra(P + "extra." + extra);
            }
        }
        return value;
    }

    private void assertPlaying(String uri) {
        assertEquals(uri, service.getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void playGivenTrackThenFirstInPlayOrder() {
        // Index 1 is COVEY. Play sends Preparing then Playing, and the playlist's own player state
        // follows the service.
        play(1);

        assertEquals("Track 1", lastExtra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(broadcasts.stream().anyMatch(i -> i.getAction().endsWith("TRACK_CHANGED")));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertPlaying(COVEY);
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        // Index -1 means the first track in play order, here MORNING at index 0.
        play(-1);
        assertPlaying(MORNING);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        play(1);
        // With repeat off, next past the last track stops. Previous then plays the track before
        // COVEY, and at the first track previous stays there.
        send(service.getNextAction(), -1);
        assertTrue("repeat off stops after the last track", service.isStopped());
        send(service.getPreviousAction(), -1);
        assertPlaying(MORNING);
        send(service.getPreviousAction(), -1);
        assertPlaying(MORNING);

        // ALL_TRACKS wraps both ways: previous from MORNING goes to COVEY, and next from COVEY
        // goes to MORNING.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPreviousAction(), -1);
        assertPlaying(COVEY);
        send(service.getNextAction(), -1);
        assertPlaying(MORNING);

        // ONE_TRACK does not hold next, which still moves from MORNING to COVEY.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getNextAction(), -1);
        assertPlaying(COVEY);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void endOfTrackAdvancesAndStopsAtTheEnd() {
        play(0);
        // After 1000 ms MORNING has ended and COVEY plays. The second 1000 ms ends the list, and
        // the only state sent is Stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertPlaying(COVEY);
        states();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("Stopped"), states());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertPlaying(MORNING);
        // Under ONE_TRACK the end of MORNING replays it, so Preparing and Playing each come twice.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());
    }

    @Test
    public void trackThatCannotPlayGivesError() {
        // A missing asset and an unreachable http uri both fail, and each error names the track's
        // title.
        service.setPlaylist(playlist("Audio221889/playlist_bad", "sounds/missing.wav", "http://127.0.0.1/unknown.mp3"));
        play(0);
        assertEquals("Unable to play Track 0", lastExtra("ERROR", "ERROR_MESSAGE"));
        // The second state sent after the failed play is Stopped.
        assertEquals("Stopped", states().get(1));

        play(1);
        assertEquals("Unable to play Track 1", lastExtra("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAPlaylistTheServiceLacksLoadsItThroughTheManager() throws Exception {
        // A saved playlist in the other order, COVEY then MORNING, so index 1 is MORNING.
        new Playlist.PlaylistStore(playlist("Audio221889/playlist_saved", COVEY, MORNING)).save(app, "Audio221889_playlist.json");
        Intent intent = new Intent("com.mibeno.inc.burung.puyuh.fighter.audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 1);
        intent.putExtra(P + "extra.PLAYLIST_ID", "Audio221889/playlist_saved");
        // The intent names a playlist the service lacks and carries a PendingIntent that loads it
        // through the manager.
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio221889_PlaylistManager.createLoadIntent(app, "Audio221889_playlist.json"), 0));
        service.onStartCommand(intent, 0, 1);
        // Nothing plays until that playlist arrives.
        assertFalse(service.isPlaying());

        // The service has sent the load intent, which is taken here and run synchronously through
        // onHandleIntent.
        Intent load = shadowOf(app).getNextStartedService();
        Audio221889_PlaylistManager manager = Robolectric.buildService(Audio221889_PlaylistManager.class, load).create().get();
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        // Once loaded, the service has switched to the saved playlist and plays the track it was
        // asked for.
        assertEquals("Audio221889/playlist_saved", service.getPlaylist().id);
        assertPlaying(MORNING);
    }
}
