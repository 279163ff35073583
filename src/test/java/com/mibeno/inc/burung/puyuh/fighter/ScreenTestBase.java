/*
 * Runs a screen of type A inside an AppHost and gives the screen tests helpers to find views, tap,
 * wait, and read menus, preferences and saved files. setUp makes a new host before each test,
 * launch must run before any helper that touches screen or controller, and shutDown hands the
 * controller back to the host afterwards. The helpers that act on the screen end with host.run(),
 * so the work their action queued is done before the test looks at the result.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

/** What the screen tests share: the screen started in its host, and the taps and looks they make on it. */
abstract class ScreenTestBase<A extends AndromoActivity> {
    /**
     * Package prefix, used to build the name of the AudioActivity preferences file.
     */
    static final String P = "com.mibeno.inc.burung.puyuh.fighter.";
    private final Class<A> type;
    AppHost host;
    ActivityController<A> controller;
    A screen;

    ScreenTestBase(Class<A> type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void shutDown() {
        host.shutDown(controller);
    }

    void launch(Intent intent) {
        controller = host.start(type, intent);
        screen = controller.get();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        // Only rows the RecyclerView has laid out have a holder; for a position that is not laid
        // out the lookup returns null and this throws NullPointerException.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        // Searches the whole window's decor view, not just the content layout.
        return text(screen.getWindow().getDecorView(), id);
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(View view) {
        // performClick returns false when the view has no click listener, so tapping a view that
        // ignores taps fails the test here.
        assertTrue(view.performClick());
        host.run();
    }

    void click(int id) {
        click(screen.findViewById(id));
    }

    void waitFor(int millis) {
        // Moves the main looper's clock forward by millis so delayed posts come due, then lets the
        // host run what they queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    String prefs(String key) {
        // Reads the AudioActivity preferences file whatever screen type is under test; null means
        // the key was never written.
        return screen.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    Menu optionsMenu() {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The menu Robolectric keeps has only been created, so onPrepareOptionsMenu is called to
        // apply the visibility and state the screen sets before showing it.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    Menu longPress(int position) {
        // Builds the context menu the way a long press would, letting the row's context-menu
        // listeners fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    void choose(Menu menu, int group) {
        // Selects every item in the group, in menu order, not just the first.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        host.run();
    }

    String sharedText() {
        // Takes the next started activity, so each call uses up one intent; it fails if that
        // intent is not ACTION_SEND.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    DataSource asset(String path) throws Exception {
        try (AssetFileDescriptor afd = screen.getAssets().openFd(path)) {
            // Builds a DataSource from the asset's descriptor, start offset and length; the
            // descriptor is closed when the try ends.
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    View trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Fails unless the latest dialog is showing, and returns its scroll view.
        return dialog.findViewById(R.id.scrollview);
    }

    /** Recreates the screen and shows its track info again, as Android's managed-dialog restore would. */
    View trackInfoAfterRotation() {
        controller.recreate();
        host.run();
        // recreate builds a new activity instance, so screen is fetched again; otherwise later
        // helpers would act on the destroyed one.
        screen = controller.get();
        screen.showDialog(2);
        return trackInfo();
    }

    /** Renames a track in the playlist file that the screen saved. */
    void renameSaved(String title, String newTitle) throws Exception {
        // The saved file is the screen class's simple name plus _playlist.json in the files
        // directory.
        Path saved = new File(screen.getFilesDir(), type.getSimpleName() + "_playlist.json").toPath();
        String json = new String(Files.readAllBytes(saved), StandardCharsets.UTF_8);
        // Replaces every quoted string exactly equal to the title, so any other JSON string with
        // the same text, such as a description, changes too.
        Files.write(saved, json.replace('"' + title + '"', '"' + newTitle + '"').getBytes(StandardCharsets.UTF_8));
    }

    void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS mode in the shadow AppOpsManager for this app's uid and package,
        // so a test can choose whether the screen sees that permission granted.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                screen.getApplicationInfo().uid, screen.getPackageName(), mode);
    }
}
