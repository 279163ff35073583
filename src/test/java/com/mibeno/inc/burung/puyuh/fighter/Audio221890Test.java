/*
 * Exercises the Audio221890 activity through the screen test base. The tests launch it, drive it
 * by clicks and menu actions, and check its views, toasts, preferences and the player reached
 * through host.audio(). Its four-track list must end up saved, with the manager reporting SAVED.
 * Time is moved on by idling the main looper directly, and queued service work runs through
 * host.run before the asserts that depend on it. Some tests change AudioItem fields inside the
 * player's playlist, and the screen's output is expected to follow those changes.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the Audio221890 screen, run as the app starts it: its playlist comes from its
 * manager (loaded, else expanded from the m3u entry), and track info goes through its
 * StreamInfoListener, TrackInfoCallback, TrackInfoFallback and TrackInfoFailure parts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio221890Test extends ScreenTestBase<Audio221890> {
    public Audio221890Test() {
        super(Audio221890.class);
    }
    /**
     * Right after launch, the manager's status for this screen is SAVED and the playlist file
     * exists, so expanding the list also saves it.
     */
    @Test
    public void theListIsExpandedUnderTheTitleAndSaved() {
        launch(new Intent());

        assertEquals("Quail Alarms", screen.getSupportActionBar().getTitle().toString());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Covey call", text(row(1), R.id.item_title));
        assertEquals("Night calls", text(row(3), R.id.item_title));
        assertEquals(PlaylistStatus.SAVED, Audio221890_PlaylistManager.getStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio221890_playlist.json").exists());
    }

    /**
     * Row 1 is a two-second track, so its total reads 0:02. Idling the main looper for 1100 ms and
     * then running host work moves the elapsed time to 0:01.
     */
    @Test
    public void aTappedRowPlaysItsTrackAndTheTimeRuns() {
        launch(new Intent());
        click(row(1));

        assertEquals("Covey call", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(1).isActivated());
        assertEquals("0:02", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        host.run();
        assertEquals("0:01", text(R.id.time_current));
    }

    /**
     * Pausing row 0 blinks the elapsed time to INVISIBLE within 600 ms. Play resumes the player
     * and shows the time again.
     */
    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        launch(new Intent());
        click(row(0));

        click(R.id.pause);
        assertTrue(host.audio().isPaused());
        assertTrue(shown(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(host.audio().isPlaying());
        assertTrue(shown(R.id.time_current));
    }

    /**
     * From row 1, next plays row 2 and prev returns to row 1, with the player still running.
     */
    @Test
    public void nextAndPreviousSkipThroughTheService() {
        launch(new Intent());
        click(row(1));

        click(R.id.next);
        assertEquals("Morning calls", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Covey call", text(R.id.track_title));
        assertTrue(host.audio().isPlaying());
    }

    /**
     * The shuffle indicator sets SHUFFLE directly on the player's playlist order. Two clicks on
     * repeat reach ALL_TRACKS, which is both set on the player and saved in preferences.
     */
    @Test
    public void shuffleAndRepeatButtonsSwitchTheModeAndKeepIt() {
        launch(new Intent());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audio().getPlaylist().playbackOrder);
        click(repeat);
        click(repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
    }

    /**
     * Seeking to 1500 ms moves the player there. The elapsed time reads 0:01 rather than 0:02, so
     * partial seconds are dropped, not rounded.
     */
    @Test
    public void theSeekBarMovesThePlayback() {
        launch(new Intent());
        click(row(1));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run();
        assertEquals(1500, host.audio().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    /**
     * Choosing single repeat checks its item in a freshly fetched menu. Go to current track with
     * nothing playing gives a toast, and share uses row 2's title. Stop takes effect after
     * host.run, and refresh keeps its action view expanded until the reload runs, leaving four
     * rows.
     */
    @Test
    public void theOptionsMenuSetsModesSharesStopsAndRefreshes() {
        launch(new Intent());
        Menu menu = optionsMenu();
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        click(row(2));
        menu.performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Morning calls", sharedText());
        menu.performIdentifierAction(R.id.stop, 0);
        host.run();
        assertTrue(host.audio().isStopped());

        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    /**
     * Artist and year tags are registered for row 1's asset, but no title tag, so the title field
     * keeps the track's own title. The album heading is hidden, the description comes from the
     * playlist, and the artist still shows after a rotation.
     */
    @Test
    public void trackInfoShowsTheTagsUnderTheTrackTitleAndSurvivesRotation() throws Exception {
        launch(new Intent());
        ShadowMediaMetadataRetriever.addMetadata(asset("sounds/quail_covey.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Coturnix");
        ShadowMediaMetadataRetriever.addMetadata(asset("sounds/quail_covey.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        choose(longPress(1), 6);
        View info = trackInfo();
        assertEquals("Covey call", text(info, R.id.title_text));
        assertEquals("Coturnix", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("A covey calling to gather", text(info, R.id.description_text));

        assertEquals("Coturnix", text(trackInfoAfterRotation(), R.id.artist_text));
    }

    /**
     * Makes the metadata read for row 0's asset throw. The screen must toast the failure and still
     * fill the dialog from the playlist, hiding the artist heading because no tag was read.
     */
    @Test
    public void unreadableTagsAreToldAndTheTrackIsStillDescribed() throws Exception {
        launch(new Intent());
        ShadowMediaMetadataRetriever.addException(asset("sounds/quail_alarm.wav"), new IllegalArgumentException("bad header"));

        choose(longPress(0), 6);
        assertEquals("Could not read the track's details", ShadowToast.getTextOfLatestToast());
        View info = trackInfo();
        assertEquals("Quail alarm", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    /**
     * Points row 1's item at a path that does not exist. Track info then toasts that path, while
     * the title still comes from the item.
     */
    @Test
    public void aMissingTrackFileIsToldAndTheTrackIsStillDescribed() {
        launch(new Intent());
        host.audio().getPlaylist().getItem(1).uri = "sounds/gone.wav";
        choose(longPress(1), 6);
        assertEquals("File not found: sounds/gone.wav", ShadowToast.getTextOfLatestToast());
        assertEquals("Covey call", text(trackInfo(), R.id.title_text));
    }

    /**
     * Entry 3 of row 2's menu goes through the same two permission steps: the dialog's positive
     * button, the write-settings result with the op allowed, and the storage request. The granted
     * result starts the set-ringtone service with the alarm type and row 2's item.
     */
    @Test
    public void aTrackBecomesTheAlarmSoundAfterBothPermissions() {
        launch(new Intent());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(longPress(2), 3);

        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Only the result callback is delivered here, with request code 3 as given.
        screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });

        Intent set = shadowOf(screen.getApplication()).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Morning calls", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    /**
     * Artist and year set on the player's item appear in brackets after the title, for example
     * "Covey call (Coturnix, 2019)".
     */
    @Test
    public void aLongPressSharesTheTrackWithItsDetails() {
        launch(new Intent());
        AudioItem item = host.audio().getPlaylist().getItem(1);
        item.artist = "Coturnix";
        item.year = "2019";

        choose(longPress(1), 4);
        assertEquals("Listening to Covey call (Coturnix, 2019)", sharedText());
    }

    /**
     * AutoPlayTrack 3 plays the last of the four rows at launch.
     */
    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        launch(new Intent().putExtra("AutoPlayTrack", 3));
        assertEquals("Night calls", text(R.id.track_title));
        assertTrue(host.audio().isPlaying());
    }

    /**
     * The saved title is edited on disk between stop and restart. The edited name and the restored
     * current row show that the list was reloaded from the file, and next continues from row 1 to
     * row 2.
     */
    @Test
    public void leavingSavesThePlaylistAndComingBackReloadsIt() throws Exception {
        launch(new Intent());
        click(row(1));
        controller.pause().stop();
        host.run();
        renameSaved("Covey call", "Covey call (saved)");

        controller.restart().start().resume();
        host.run();
        assertEquals("Covey call (saved)", text(row(1), R.id.item_title));
        assertTrue(row(1).isActivated());
        click(R.id.next);
        assertEquals("Morning calls", text(R.id.track_title));
    }
}
