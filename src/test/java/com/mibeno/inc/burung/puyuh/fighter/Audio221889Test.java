/*
 * Drives the Audio221889 activity under Robolectric through the screen test base. It launches the
 * screen, taps its rows and controls, and checks views, toasts, saved preferences and the player
 * reached through host.audio(). Every test but the last starts with launch. Queued service work is
 * run with host.run, and simulated time is moved on with waitFor, before the asserts that depend
 * on them. The list holds four tracks, and the tests read their titles back by row index.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio221889 screen, run as the app starts it, with its services and playlist manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio221889Test extends ScreenTestBase<Audio221889> {
    public Audio221889Test() {
        super(Audio221889.class);
    }
    /**
     * Right after launch the playlist file already exists in the app's files directory, so loading
     * the list also writes it out.
     */
    @Test
    public void theListAppearsUnderTheTitleAndIsSaved() {
        launch(new Intent());

        assertEquals("Quail Calls", screen.getSupportActionBar().getTitle().toString());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Quail duet", text(row(1), R.id.item_title));
        assertEquals("Evening trill", text(row(3), R.id.item_title));
        assertTrue(new File(screen.getFilesDir(), "Audio221889_playlist.json").exists());
    }

    /**
     * Tapping row 1 starts that track. The title bar shows its name, pause replaces play, the row
     * is activated and the one-second length reads 0:01. After 1100 ms of simulated time the
     * elapsed counter has reached a full second.
     */
    @Test
    public void aTappedRowPlaysItsTrack() {
        launch(new Intent());
        click(row(1));

        assertEquals("Quail duet", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(1).isActivated());
        assertEquals("0:01", text(R.id.time_total));
        waitFor(1100);
        assertEquals("0:01", text(R.id.time_current));
    }

    /**
     * After pause, 600 ms is enough for the elapsed time to blink to INVISIBLE. Play must resume
     * the player and bring that time back into view.
     */
    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        launch(new Intent());
        click(row(1));

        click(R.id.pause);
        assertTrue(host.audio().isPaused());
        assertTrue(shown(R.id.play));
        waitFor(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(host.audio().isPlaying());
        assertTrue(shown(R.id.pause));
        assertTrue(shown(R.id.time_current));
    }

    /**
     * From row 0, next moves to row 1 and prev back to row 0 while the player keeps running, so
     * the skips go through the player itself.
     */
    @Test
    public void nextAndPreviousSkipThroughTheService() {
        launch(new Intent());
        click(row(0));

        click(R.id.next);
        assertEquals("Quail duet", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Quail call", text(R.id.track_title));
        assertTrue(host.audio().isPlaying());
    }

    /**
     * The player is handed a different playlist first, so next and prev no longer play tracks
     * here. Two nexts leave row 1 activated, one prev leaves row 0, and the player stays stopped.
     * The 20 ms waits let the posted selection change land before each check.
     */
    @Test
    public void nextAndPreviousMoveTheListWhenTheServicePlaysAnotherPlaylist() {
        launch(new Intent());
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("Audio221890/playlist", "other");
        host.audio().setPlaylist(other.build());

        click(R.id.next);
        click(R.id.next);
        waitFor(20);
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        waitFor(20);
        assertTrue(row(0).isActivated());
        assertTrue(host.audio().isStopped());
    }

    /**
     * Each indicator click switches a mode, announces it by toast, stores it in preferences and
     * recolours the icon. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with
     * its own drawable. At OFF, the repeat tint matches the colour the shuffle icon had before any
     * click.
     */
    @Test
    public void shuffleAndRepeatButtonsSwitchTheModeAndKeepIt() {
        launch(new Intent());
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        int off = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();

        click(shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertTrue(off != ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());

        click(repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs("REPEAT_MODE"));
        assertEquals(off, ((PorterDuffColorFilter) repeat.getColorFilter()).getColor());
    }

    /**
     * Feeding 1200 ms to the seek bar listener as a user change moves the player to that position,
     * and the elapsed time shows the whole second, 0:01.
     */
    @Test
    public void theSeekBarMovesThePlayback() {
        launch(new Intent());
        click(row(1));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
        host.run();
        assertEquals(1200, host.audio().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    /**
     * Choosing the radio items sets the modes without a toast, and the menu must be fetched again
     * to see the new check marks. Go to current track with nothing playing answers with a toast.
     * Share uses the playing track's title, and stop halts the player once host.run lets it
     * finish.
     */
    @Test
    public void theOptionsMenuSetsModesSharesStopsAndRefreshes() {
        launch(new Intent());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertNull(ShadowToast.getLatestToast());

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        click(row(1));
        menu.performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Quail duet", sharedText());
        menu.performIdentifierAction(R.id.stop, 0);
        host.run();
        assertTrue(host.audio().isStopped());
        assertTrue(shown(R.id.play));

        // The refresh action view stays expanded while the reload is queued and collapses only
        // after host.run. The reload leaves the same four rows.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    /**
     * Tags are registered for the track's asset before the long press. The long-press menu is
     * headed by the track title, and entry 6 opens track info. The title and artist tags fill
     * their fields, the album heading is hidden because no album tag exists, and the description
     * comes from the playlist. The dialog must show the same title after a rotation.
     */
    @Test
    public void trackInfoShowsTheTagsItHasAndSurvivesRotation() throws Exception {
        launch(new Intent());
        ShadowMediaMetadataRetriever.addMetadata(asset("sounds/quail_call.wav"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning call");
        ShadowMediaMetadataRetriever.addMetadata(asset("sounds/quail_call.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Coturnix");
        Menu menu = longPress(0);
        assertEquals("Quail call", ((ContextMenuBuilder) menu).getHeaderTitle().toString());

        choose(menu, 6);
        View info = trackInfo();
        assertEquals("Morning call", text(info, R.id.title_text));
        assertEquals("Coturnix", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("A single quail calling", text(info, R.id.description_text));

        assertEquals("Morning call", text(trackInfoAfterRotation(), R.id.title_text));
    }

    /**
     * With only an artist tag on row 1's asset, the title field falls back to that track's
     * playlist title.
     */
    @Test
    public void trackInfoOfATrackWithNoTitleTagShowsTheTracksOwnTitle() throws Exception {
        launch(new Intent());
        ShadowMediaMetadataRetriever.addMetadata(asset("sounds/quail_duet.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Coturnix");
        choose(longPress(1), 6);
        assertEquals("Quail duet", text(trackInfo(), R.id.title_text));
    }

    /**
     * Entry 2 of the menu, chosen while write-settings access is denied, shows a dialog whose
     * positive button opens the system write-settings screen. That screen's OK result, with the op
     * now allowed, leads to the storage permission request. Once storage is granted, the
     * set-ringtone service is started with the notification type and the chosen item.
     */
    @Test
    public void aTrackBecomesTheNotificationSoundAfterBothPermissions() {
        launch(new Intent());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(longPress(0), 2);

        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request code 2 and the grant are delivered to the screen as the system would deliver
        // them.
        screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });

        Intent set = shadowOf(screen.getApplication()).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Quail call", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    /**
     * Entry 4 of row 1's long-press menu shares the plain title text.
     */
    @Test
    public void aLongPressSharesTheTrack() {
        launch(new Intent());
        choose(longPress(1), 4);
        assertEquals("Listening to Quail duet", sharedText());
    }

    /**
     * The AutoPlayTrack extra on the launch intent plays row 2 with no tap.
     */
    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Dawn chirp", text(R.id.track_title));
        assertTrue(host.audio().isPlaying());
    }

    /**
     * Stopping the screen saves the list, and the saved title is then edited on disk. Seeing the
     * edited name after restart proves the list was reloaded from the file. The reload also
     * restores row 1 as the current track, and next continues from it to row 2.
     */
    @Test
    public void leavingSavesThePlaylistAndComingBackReloadsIt() throws Exception {
        launch(new Intent());
        click(row(1));
        controller.pause().stop();
        host.run();
        renameSaved("Quail duet", "Quail duet (saved)");

        controller.restart().start().resume();
        host.run();
        waitFor(20);
        assertEquals("Quail duet (saved)", text(row(1), R.id.item_title));
        assertTrue(row(1).isActivated());
        click(R.id.next);
        assertEquals("Dawn chirp", text(R.id.track_title));
    }

    /**
     * Builds the activity directly instead of through launch, so nothing launch prepares is in
     * place. Next then has no playlist to move through and must answer with a toast.
     */
    @Test
    public void nextWithNoPlaylistYetSaysSo() {
        controller = Robolectric.buildActivity(Audio221889.class).setup();
        screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }
}
