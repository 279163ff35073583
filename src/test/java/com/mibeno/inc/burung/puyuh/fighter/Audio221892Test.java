/*
 * Robolectric tests that launch the Audio221892 screen through the shared screen test base and
 * drive it as a user would, by row clicks, buttons, menu actions, long-press choices and lifecycle
 * steps. They then check the views, toasts, preferences and files the screen leaves behind. Every
 * test calls launch first, so the screen, host and controller it uses are set. Where an effect is
 * checked after an action, host.run() or waitFor sits between the action and the assert that
 * depends on it.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio221892 screen, run as the app starts it, with its services and playlist manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio221892Test extends ScreenTestBase<Audio221892> {
    public Audio221892Test() {
        super(Audio221892.class);
    }
    @Test
    public void theExpandedListAppearsUnderTheTitleAndIsSaved() {
        // A plain intent carries no extras, so the screen opens with the default expanded list and
        // no track playing.
        launch(new Intent());

        assertEquals("Quail Fights", screen.getSupportActionBar().getTitle().toString());
        // The fixture list has four rows. Rows 1 and 3 are checked by title, and the same titles
        // are used for the track-title checks in later tests.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Quail crow", text(row(1), R.id.item_title));
        assertEquals("Second round", text(row(3), R.id.item_title));
        // The playlist file must already exist right after launch, with no pause or stop in
        // between.
        assertTrue(new File(screen.getFilesDir(), "Audio221892_playlist.json").exists());
    }

    @Test
    public void aTappedRowPlaysItsTrack() {
        launch(new Intent());
        click(row(1));

        assertEquals("Quail crow", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(1).isActivated());
        // The second row's track lasts under ten seconds and is shown as minutes and seconds, here
        // 0:02.
        assertEquals("0:02", text(R.id.time_total));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        launch(new Intent());
        click(row(0));

        click(R.id.pause);
        assertTrue(host.audio().isPaused());
        // After 600 ms the paused current-time view is expected in its hidden phase.
        waitFor(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(host.audio().isPlaying());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void nextAndPreviousSkipThroughTheServiceOrMoveTheList() {
        launch(new Intent());
        // With nothing chosen yet, next only moves the list selection: after a short wait, row 0
        // is the activated row.
        click(R.id.next);
        waitFor(20);
        assertTrue(row(0).isActivated());

        // Once row 2 ("First round") plays, next and previous change the playing track: first to
        // row 3 ("Second round"), then back.
        click(row(2));
        click(R.id.next);
        assertEquals("Second round", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("First round", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchTheModeAndKeepIt() {
        launch(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // Each click moves the repeat mode one step. The first click shows the repeat-one icon and
        // the second announces repeat-all.
        click(repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // Both modes are kept in preferences as their enum names, SHUFFLE and ALL_TRACKS.
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
    }

    @Test
    public void theSeekBarMovesThePlayback() {
        launch(new Intent());
        click(row(1));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);

        // The listener is called directly with fromUser true, as a drag would do. A progress of
        // 1500 ms becomes one whole second on the display, so "0:01", and the position is read
        // back only after host.run().
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run();
        assertEquals(1500, host.audio().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void theOptionsMenuSetsModesSharesStopsAndRefreshes() {
        launch(new Intent());
        Menu menu = optionsMenu();
        // A menu action on the first menu object must show as checked on a freshly built menu, so
        // the mode is held outside the menu itself.
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        // Going to the current track before any track has played is answered only with a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        click(row(0));
        // Share uses the playing row's title, and row 0 is "Fighter call".
        menu.performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Fighter call", sharedText());
        menu.performIdentifierAction(R.id.stop, 0);
        host.run();
        assertTrue(host.audio().isStopped());

        // Refresh keeps its action view expanded while its work is pending and collapses it once
        // host.run() lets that work finish.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void trackInfoShowsTheTagsAndTheTaggedTitleAndSurvivesRotation() throws Exception {
        launch(new Intent());
        DataSource source = asset("sounds/quail_crow.wav");
        // The metadata must be registered for the asset's data source before the long press, so
        // that the read finds the tagged title and year.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn crow");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Choice 6 of row 1's long-press menu opens the track-info dialog.
        choose(longPress(1), 6);
        View info = trackInfo();
        assertEquals("Dawn crow", text(info, R.id.title_text));
        assertEquals("2024", text(info, R.id.year_text));
        // No artist tag was registered, so the artist line is hidden rather than left empty.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // The description comes from the playlist, not from the tags.
        assertEquals("A cock quail crowing", text(info, R.id.description_text));

        assertEquals("Dawn crow", text(trackInfoAfterRotation(), R.id.title_text));
    }

    @Test
    public void anUnreadableAssetStillShowsTitleAndDescription() {
        launch(new Intent());
        // Pointing the current playlist's folder at a missing directory makes the asset
        // unreadable. The dialog still shows the playlist's own title and description.
        Audio221892_PlaylistManager.getCurrentPlaylist().folder = "missing";
        choose(longPress(0), 6);
        assertEquals("Fighter call", text(trackInfo(), R.id.title_text));
        assertEquals("A fighting quail calling out", text(trackInfo(), R.id.description_text));
    }

    @Test
    public void trackInfoWithItsRequestLostSaysSo() {
        launch(new Intent());
        // Showing the dialog directly skips the long press that would set up its request, so the
        // screen reports the failure with a toast.
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRotationWhileTrackInfoIsReadShowsItOnTheNewScreen() {
        launch(new Intent());
        List<Runnable> reads = new ArrayList<>();
        // Reads handed to AsyncTask are collected instead of run, so the rotation happens while
        // the read is still pending.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        choose(longPress(0), 6);
        // Android's managed-dialog restore prepares the progress dialog before the playlist is back.
        controller.recreate();
        // recreate() gives a new activity, so the screen field must be refreshed before it is
        // used.
        screen = controller.get();
        screen.showDialog(3);
        // The held reads run only after the new screen exists, and the result must reach that
        // screen.
        reads.forEach(Runnable::run);
        host.run();
        assertEquals("Fighter call", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void aTrackBecomesTheAlarmSoundAndIsShared() throws Exception {
        launch(new Intent());
        // Storage is mounted and write-settings and storage permissions are granted before choice
        // 3 makes the track the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(longPress(1), 3);
        Uri alarm = Uri.parse(Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT));
        try (InputStream set = screen.getContentResolver().openInputStream(alarm);
             InputStream track = screen.getAssets().open("sounds/quail_crow.wav")) {
            // The alarm setting must point to a copy whose bytes equal the asset's bytes.
            assertArrayEquals(track.readAllBytes(), set.readAllBytes());
        }

        // Choice 4 shares row 2, titled "First round".
        choose(longPress(2), 4);
        assertEquals("Listening to First round", sharedText());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // AutoPlayTrack 3 starts row 3 ("Second round") playing at launch, with no click.
        launch(new Intent().putExtra("AutoPlayTrack", 3));
        assertEquals("Second round", text(R.id.track_title));
        assertTrue(host.audio().isPlaying());
    }

    @Test
    public void leavingSavesThePlaylistAndComingBackReloadsIt() throws Exception {
        launch(new Intent());
        click(row(1));
        // Pausing and stopping the screen saves the playlist. renameSaved then edits that saved
        // copy, so a reload can be told apart from the playlist still in memory.
        controller.pause().stop();
        host.run();
        renameSaved("Quail crow", "Quail crow (saved)");

        // On return, the renamed title proves the playlist was read back. Row 1 stays activated,
        // and next moves on to row 2.
        controller.restart().start().resume();
        host.run();
        waitFor(20);
        assertEquals("Quail crow (saved)", text(row(1), R.id.item_title));
        assertTrue(row(1).isActivated());
        click(R.id.next);
        assertEquals("First round", text(R.id.track_title));
    }
}
