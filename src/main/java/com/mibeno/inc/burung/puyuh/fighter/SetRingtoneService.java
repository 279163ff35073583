/*
 * Reads the track, folder and sound type from the intent, copies the sound into shared storage
 * through setRingtone, and reports the outcome as a local broadcast. The MediaStore row is
 * inserted before any byte is written, because on Android 10 and later the row supplies the output
 * stream. A failed copy deletes that row again. The default is switched only after the copy is
 * complete. Intents are handled one at a time on the IntentService worker thread, so two requests
 * never copy at once.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset from the
 * playlist's folder, else the file at its uri) to the public Ringtones, Notifications or Alarms
 * folder, adds it to the MediaStore with the matching flag and sets it as the default of that type.
 * Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Unlike the other keys, this one is not scoped to this class; receivers read the message
     * under exactly this string.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mibeno.inc.burung.puyuh.fighter.extra.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mibeno.inc.burung.puyuh.fighter.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            setRingtone(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // A broadcast that carries a category matches only filters listing that category, so
        // receivers must add CATEGORY_DEFAULT to their IntentFilter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm lands in Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The stored file keeps the track's own file name, for example "sounds/dawn_chirp.wav"
        // gives "dawn_chirp.wav".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the MediaStore places the file and hands out a stream to write it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // Before Android 10 the file is written directly, and the DATA column tells the
            // MediaStore where it lies; file being non-null later selects this write path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }

        // An asset path is prefixed with the playlist folder unless the folder is null or empty,
        // for example folder "A" and uri "s/x.wav" open "A/s/x.wav". A non-asset uri that is not a
        // valid URL throws MalformedURLException. The source is opened before the insert, so an
        // unreadable source leaves no row behind.
        try (InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore did not take " + name);
            }
            try (OutputStream out = file == null ? resolver.openOutputStream(uri) : new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Removes the half-written entry so it does not remain listed; the rethrow then
                // reaches the ERROR broadcast.
                resolver.delete(uri, null, null);
                throw e;
            }
            // Runs only after the output stream has been closed, so the new default points at a
            // complete file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
    }
}
