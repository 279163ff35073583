/*
 * Drives the playlist managers as real IntentServices, feeding each a sequence of intents and
 * checking the local broadcasts they send back. All broadcasts land in the same receiver list.
 * Each run clears that list, so assertions see only that run's output. The managers keep the
 * current playlist in static state, so each test sets it before starting a job. A test can read
 * that state, or the stored status, after run returns.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The manager's jobs, started by intents as the screen starts them and read from its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class Audio221889PlaylistManagerTest {
    /**
     * Each action and broadcast name is Q, then "action." or "broadcast.", then the name.
     */
    private static final String Q = Audio221889_PlaylistManager.getActionPrefix();
    /**
     * The same extra prefix is used for both managers' intents and broadcasts.
     */
    private static final String E = "com.mibeno.inc.burung.puyuh.fighter.PlaylistManager.extra.";
    private static final String ID = "Audio221889/playlist_699641_633959_221889";
    private final List<Intent> received = new ArrayList<>();
    private Application app;

    /**
     * Runs before each test, so every test starts with its own receiver collecting both managers'
     * broadcasts.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // With the category listed, broadcasts match whether or not they carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Q + "broadcast." + b);
            filter.addAction(Audio221891_PlaylistManager.getActionPrefix() + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * The intent names the manager class explicitly. A null filename stores a null FILENAME extra.
     */
    private Intent intent(String action, String filename) {
        return new Intent(Q + "action." + action, null, app, Audio221889_PlaylistManager.class)
                .putExtra(E + "FILENAME", filename);
    }

    /** Runs the intents through one manager and returns the broadcasts as "ACTION STATUS". */
    private List<String> run(Intent... intents) {
        return run(Audio221889_PlaylistManager.class, intents);
    }

    /**
     * Builds a fresh service for each run. The intents get start ids 1..n and are queued on the
     * worker in the order given.
     */
    private List<String> run(Class<? extends IntentService> manager, Intent... intents) {
        received.clear();
        ServiceController<? extends IntentService> c = Robolectric.buildService(manager).create();
        for (int i = 0; i < intents.length; i++) {
            c.withIntent(intents[i]).startCommand(0, i + 1);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The worker may post broadcast delivery to the main looper after the main looper has
        // already been idled in the loop above. This second idle delivers those broadcasts before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (Intent b : received) {
            // Cutting Q.length() + 10 characters removes the prefix plus "broadcast." (10
            // characters), leaving for example "PLAYLIST_SAVED". A missing STATUS extra shows as
            // "null".
            out.add(b.getAction().substring(Q.length() + 10) + " " + b.getStringExtra(E + "STATUS"));
        }
        return out;
    }

    /**
     * The playlist has an id and a source but no tracks, so expanding it fills the tracks from the
     * resource arrays.
     */
    private Playlist headerOnly() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        return builder.build();
    }

    @Test
    public void expandSavesAndTheFileLoadsBackFresh() {
        Audio221889_PlaylistManager.setCurrentPlaylist(headerOnly());
        Intent expand = intent("EXPAND", "p.json")
                .putExtra(E + "FILES_RES_ID", R.array.Audio221889_track_files)
                .putExtra(E + "TITLES_RES_ID", R.array.Audio221889_track_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio221889_track_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio221889_track_types)
                .putExtra(E + "SAVE_AFTER_EXPANDING", true);
        // The save flag makes the manager save right after expanding, so a single intent yields
        // both broadcasts.
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", run(expand).toString());
        assertEquals(ID, received.get(0).getStringExtra(E + "PLAYLIST_ID"));
        // The third entry is an M3U list in the assets; its tracks take its place.
        Playlist expanded = Audio221889_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("sounds/dawn_chirp.wav", expanded.getItemUri(2));
        assertEquals("Dawn chirp", expanded.getItem(2).title);

        // Clearing the playlist ensures that the next assertion sees only what was read back from
        // p.json.
        Audio221889_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is a one-day age limit; the file was just written, so it loads as FRESH.
        assertEquals("[PLAYLIST_LOADED null]", run(intent("LOAD", "p.json").putExtra(E + "MAX_AGE_MILLISECS", 86400000L)).toString());
        assertEquals(ID, received.get(0).getStringExtra(E + "PLAYLIST_ID"));
        Playlist loaded = Audio221889_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, loaded.size());
        assertEquals("Dawn chirp", loaded.getItem(2).title);
        assertEquals(PlaylistStatus.FRESH, Audio221889_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadOfAStaleMissingOrUnreadableFileIsNotLoaded() throws Exception {
        write("old.json", "{\"timestamp\":1,\"tracks\":[],\"repeatMode\":\"OFF\",\"playbackOrder\":\"SEQUENTIAL\"}");
        write("bad.json", "not a playlist");
        // The three loads run in one service, in order, and each reports its own reason: an old
        // timestamp, a missing file, and text that is not a playlist.
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED ERROR_LOADING]",
                run(intent("LOAD", "old.json"), intent("LOAD", "none.json"), intent("LOAD", "bad.json")).toString());
        // The age limit is off in the load intent the service is handed.
        assertEquals("[PLAYLIST_LOADED null]", run(Audio221889_PlaylistManager.createLoadIntent(app, "old.json")).toString());
    }

    private void write(String name, String text) throws Exception {
        // The file goes into the app's private files directory, where the managers find it by the
        // bare file name.
        FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndRejectsAnEmptyName() {
        Audio221889_PlaylistManager.setCurrentPlaylist(headerOnly());
        // The empty name fails while the first save still succeeds. The status keeps the last
        // job's outcome, and the saved file then loads.
        assertEquals("[PLAYLIST_SAVED null, ERROR ERROR_SAVING]", run(intent("SAVE", "s.json"), intent("SAVE", "")).toString());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio221889_PlaylistManager.getStatus(app));
        assertEquals("[PLAYLIST_LOADED null]", run(intent("LOAD", "s.json")).toString());
    }

    @Test
    public void cancelEndsLoadingAndExpanding() {
        Audio221889_PlaylistManager.setCurrentPlaylist(headerOnly());
        // The cancel itself broadcasts nothing. Both jobs queued after it report cancelled, and
        // the status keeps the last one.
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]",
                run(intent("CANCEL", null), intent("LOAD", "p.json"), intent("EXPAND", "p.json")).toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio221889_PlaylistManager.getStatus(app));

        Audio221891_PlaylistManager.setPlaylist(headerOnly());
        String q = Audio221891_PlaylistManager.getActionPrefix() + "action.";
        // The second manager is checked the same way, through its own prefix and its own static
        // accessors, with intents that name no component.
        assertEquals("[ERROR CANCELLED_EXPANDING]", run(Audio221891_PlaylistManager.class,
                new Intent(q + "CANCEL"), new Intent(q + "EXPAND").putExtra(E + "FILENAME", "p.json")).toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio221891_PlaylistManager.readStatus(app));
    }
}
