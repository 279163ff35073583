/*
 * Tests the Audio221891 activity, which the @Before method launches ahead of every test. As well
 * as views, toasts, preferences and player state, it checks the intents sent to the playlist
 * manager service. It also writes a playlist file pointing a track at a local HTTP server, and it
 * reads the system ringtone setting after the permission steps. Long-press menu entries are picked
 * by their visible label through the local choose helper, and asserts on queued service work
 * follow host.run.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio221891 screen, run as the app starts it, with its services and playlist manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio221891Test extends ScreenTestBase<Audio221891> {
    /**
     * Prefix of the intent actions sent to the playlist manager service; the last test appends
     * SAVE and LOAD to it.
     */
    private static final String MANAGER = "com.mibeno.inc.burung.puyuh.fighter.Audio221891.PlaylistManager.action.";

    public Audio221891Test() {
        super(Audio221891.class);
    }

    /**
     * Tests that need a different start must first pause, stop and destroy the screen launched
     * here.
     */
    @Before
    public void start() {
        launch(new Intent());
    }

    /**
     * This screen's expanded list has three rows.
     */
    @Test
    public void theExpandedListAppearsUnderTheTitle() {
        assertEquals("Quail Sounds", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Fighting call", text(row(0), R.id.item_title));
        assertEquals("Alarm call", text(row(2), R.id.item_title));
    }

    /**
     * A tap on row 1 plays it, activates the row and shows its one-second length as 0:01.
     */
    @Test
    public void aTappedRowPlaysItsTrack() {
        click(row(1));

        assertEquals("Morning song", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(row(1).isActivated());
        assertEquals("0:01", text(R.id.time_total));
    }

    /**
     * With nothing chosen, play starts the first track. Pausing then blinks the elapsed time out
     * of view within 600 ms.
     */
    @Test
    public void playAndPauseTheCurrentTrack() {
        click(R.id.play);
        assertEquals("Fighting call", text(R.id.track_title));
        assertTrue(shown(R.id.pause));

        click(R.id.pause);
        assertTrue(shown(R.id.play));
        waitFor(600);
        assertFalse(shown(R.id.time_current));
    }

    /**
     * With nothing playing, next only activates row 0. Once row 1 plays, next moves to row 2 and
     * prev back to row 1.
     */
    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        click(R.id.next);
        assertTrue(row(0).isActivated());

        click(row(1));
        click(R.id.next);
        assertEquals("Alarm call", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning song", text(R.id.track_title));
    }

    /**
     * Shuffle and two repeat clicks are stored in preferences as SHUFFLE and ALL_TRACKS.
     */
    @Test
    public void shuffleAndRepeatButtonsSwitchTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));

        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
    }

    /**
     * A user seek to 1000 ms sets the bar there, and after host.run the elapsed time shows 0:01.
     */
    @Test
    public void theSeekBarSeeksTheTrack() {
        click(row(0));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        host.run();

        assertEquals(1000, bar.getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    /**
     * Calls onOptionsItemSelected directly on items of the shadow's options menu.
     * onPrepareOptionsMenu must run before the single-repeat check mark can be read. Deleting the
     * playlist file before refresh shows that the reload writes it again once its queued work has
     * run.
     */
    @Test
    public void theOptionsMenuSharesStopsAndSetsModes() {
        click(row(1));
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.share)));
        assertEquals("Listening to Morning song", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.run();
        assertTrue(shown(R.id.play));

        screen.deleteFile("Audio221891_playlist.json");
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(screen.getFileStreamPath("Audio221891_playlist.json").exists());
    }

    /**
     * Title and artist tags for the first track's asset fill the dialog, and the year field is
     * hidden because no year tag exists.
     */
    @Test
    public void trackInfoFromTheLongPressMenu() throws Exception {
        DataSource source = asset("audio221891/quail_call.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Cock quail");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Puyuh");
        choose(0, "Track info");

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Cock quail", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Puyuh", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertFalse(info.findViewById(R.id.year_text).isShown());
    }

    /**
     * A local server counts requests to /7.html. A one-track playlist whose stream URL points at
     * that server is saved after the launched screen is destroyed, so the relaunch loads it.
     * Opening track info twice must reach the page only once, and the dialog shows the playlist
     * title.
     */
    @Test
    public void aStreamWhoseStatusPageIsBadIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which getAddress then reports for the stream
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            // A response length of 0 makes HttpServer send the body chunked, with no fixed length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>busy</html>".getBytes());
            exchange.close();
        });
        server.start();
        try {
            Playlist radio = new Playlist.PlaylistBuilder("radio", "Radio").addTracks(
                    new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                    new String[] {"Quail radio"}, new String[] {""}, new String[] {"stream"}).build();
            controller.pause().stop().destroy();
            host.run();
            new Playlist.PlaylistStore(radio).save(screen, "Audio221891_playlist.json");
            launch(new Intent());

            choose(0, "Track info");
            choose(0, "Track info");
            assertEquals(1, asked.get());
            assertEquals("Quail radio", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Denied write-settings access leads to a dialog and then the settings screen. Its result with
     * the op allowed leads to the storage request. After the granted result with request code 1
     * and host.run, the system ringtone setting holds a content URI.
     */
    @Test
    public void aTrackBecomesTheRingtoneThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(2, "Set as ringtone");
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();

        assertTrue(Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE).startsWith("content:"));
    }

    @Test
    public void aTrackIsSharedFromTheLongPressMenu() {
        choose(1, "Share");
        assertEquals("Listening to Morning song", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        controller.pause().stop().destroy();
        launch(new Intent().putExtra("AutoPlayTrack", 2));

        assertEquals("Alarm call", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    /**
     * Track info for row 1 must survive rotation. Stopping the screen starts the manager with
     * SAVE, and restarting it starts the manager with LOAD. After the load, the list shows again
     * with row 1 still current, and next plays row 2.
     */
    @Test
    public void leavingSavesTheListAndComingBackReloadsIt() {
        click(row(1));
        choose(1, "Track info");
        assertEquals("Morning song", text(trackInfoAfterRotation(), R.id.title_text));

        controller.pause().stop();
        assertEquals(MANAGER + "SAVE", shadowOf(host.app).peekNextStartedService().getAction());
        host.run();
        controller.restart().resume();
        assertEquals(MANAGER + "LOAD", shadowOf(host.app).peekNextStartedService().getAction());
        host.run();
        assertEquals("Alarm call", text(row(2), R.id.item_title));
        assertTrue(row(1).isActivated());
        click(R.id.next);
        assertEquals("Alarm call", text(R.id.track_title));
    }

    /** Long-presses the row and picks the labelled entry of its context menu. */
    private void choose(int position, String label) {
        assertTrue(row(position).performLongClick());
        // The context menu appears as a platform AlertDialog whose list adapter holds the
        // MenuItems, so entries are matched by title.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (label.equals(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString())) {
                entries.performItemClick(null, i, 0);
                // Runs the work the choice queued, so callers can check its result at once.
                host.run();
                return;
            }
        }
        // Fails with the label when no entry has that title.
        fail(label);
    }
}
