package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio221892 screen, run as the app starts it, with its services and playlist manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio221892Test {
    private static final String P = "com.mibeno.inc.burung.puyuh.fighter.";
    private AppHost host;
    private ActivityController<Audio221892> controller;
    private Audio221892 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void shutDown() {
        host.shutDown(controller);
    }

    private void launch(Intent intent) {
        controller = host.start(Audio221892.class, intent);
        screen = controller.get();
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(View view) {
        assertTrue(view.performClick());
        host.run();
    }

    private void click(int id) {
        click(screen.findViewById(id));
    }

    private void waitFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private Menu optionsMenu() {
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void longPress(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        host.run();
    }

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private View trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void theExpandedListAppearsUnderTheTitleAndIsSaved() {
        launch(new Intent());

        assertEquals("Quail Fights", screen.getSupportActionBar().getTitle().toString());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Quail crow", text(row(1), R.id.item_title));
        assertEquals("Second round", text(row(3), R.id.item_title));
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
        assertEquals("0:02", text(R.id.time_total));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        launch(new Intent());
        click(row(0));

        click(R.id.pause);
        assertTrue(host.audio().isPaused());
        waitFor(600);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(host.audio().isPlaying());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void nextAndPreviousSkipThroughTheServiceOrMoveTheList() {
        launch(new Intent());
        click(R.id.next);
        waitFor(20);
        assertTrue(row(0).isActivated());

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
        click(repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        android.content.SharedPreferences prefs = screen.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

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

    @Test
    public void theOptionsMenuSetsModesSharesStopsAndRefreshes() {
        launch(new Intent());
        Menu menu = optionsMenu();
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        click(row(0));
        menu.performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Fighter call", sharedText());
        menu.performIdentifierAction(R.id.stop, 0);
        host.run();
        assertTrue(host.audio().isStopped());

        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void trackInfoShowsTheTagsAndTheTaggedTitleAndSurvivesRotation() throws Exception {
        launch(new Intent());
        try (AssetFileDescriptor afd = screen.getAssets().openFd("sounds/quail_crow.wav")) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn crow");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        longPress(1, 6);
        View info = trackInfo();
        assertEquals("Dawn crow", text(info, R.id.title_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A cock quail crowing", text(info, R.id.description_text));

        controller.recreate();
        host.run();
        assertEquals("Dawn crow", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void anUnreadableAssetStillShowsTitleAndDescription() {
        launch(new Intent());
        Audio221892_PlaylistManager.getCurrentPlaylist().folder = "missing";
        longPress(0, 6);
        assertEquals("Fighter call", text(trackInfo(), R.id.title_text));
        assertEquals("A fighting quail calling out", text(trackInfo(), R.id.description_text));
    }

    @Test
    public void trackInfoWithItsRequestLostSaysSo() {
        launch(new Intent());
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackBecomesTheAlarmSoundAndIsShared() throws Exception {
        launch(new Intent());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                screen.getApplicationInfo().uid, screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress(1, 3);
        Uri alarm = Uri.parse(Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT));
        try (InputStream set = screen.getContentResolver().openInputStream(alarm);
             InputStream track = screen.getAssets().open("sounds/quail_crow.wav")) {
            assertArrayEquals(track.readAllBytes(), set.readAllBytes());
        }

        longPress(2, 4);
        assertEquals("Listening to First round", sharedText());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        launch(new Intent().putExtra("AutoPlayTrack", 3));
        assertEquals("Second round", text(R.id.track_title));
        assertTrue(host.audio().isPlaying());
    }

    @Test
    public void leavingSavesThePlaylistAndComingBackReloadsIt() throws Exception {
        launch(new Intent());
        controller.pause().stop();
        host.run();
        File saved = new File(screen.getFilesDir(), "Audio221892_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("\"Quail crow\"", "\"Quail crow (saved)\"").getBytes(StandardCharsets.UTF_8));

        controller.restart().start().resume();
        host.run();
        waitFor(20);
        assertEquals("Quail crow (saved)", text(row(1), R.id.item_title));
    }
}
