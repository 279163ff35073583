/*
 * Runs SetRingtoneService on a track that cannot be copied and checks the outcome through the
 * local broadcasts the service sends, the system ringtone setting and the content resolver's
 * inserts. Before each test, listen registers a receiver for both reply actions that collects
 * intents in arrival order. setSound builds the service, calls its handler synchronously and then
 * drains the main looper, so the replies are in the list before the assertions run.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting a track as ringtone, notification or alarm sound, as the screens' context menu does. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "sounds";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // A filter matches an intent only if it lists every category the intent carries, so adding
        // DEFAULT lets replies sent with that category through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    private void setSound(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Dawn", "", AudioItem.Type.FILE))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent is called on the test thread instead of through startService, so the work
        // is finished when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers on the main looper, so without this
        // idle replies would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackThatCannotBeCopiedGivesAnError() {
        setSound("missing.mp3", RingtoneManager.TYPE_RINGTONE);

        // missing.mp3 names no file, so the copy fails; the service must send an error that names
        // the track, leave RINGTONE unset and insert nothing.
        assertEquals(SetRingtoneService.BROADCAST_ERROR, replies.get(0).getAction());
        assertTrue(replies.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.mp3"));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
