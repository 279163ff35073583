/*
 * Downloads files one at a time on the IntentService worker thread and reports each step through
 * local broadcasts. A start intent carries the source URI, the destination path and options;
 * onHandleIntent checks them, downloadFile resolves the destination and holds a WiFi lock around
 * DownloadHelper.download, and ProgressReporter relays byte counts. Cancel intents are matched in
 * onStartCommand on the main thread, before super.onStartCommand queues the intent, and they set
 * the volatile cancelled flags that the worker and the reporter read. Every broadcast copies the
 * request's extras, so receivers get back whatever they sent, timestamp included.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.mibeno.inc.burung.puyuh.fighter.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mibeno.inc.burung.puyuh.fighter.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mibeno.inc.burung.puyuh.fighter.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mibeno.inc.burung.puyuh.fighter.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mibeno.inc.burung.puyuh.fighter.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mibeno.inc.burung.puyuh.fighter.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mibeno.inc.burung.puyuh.fighter.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mibeno.inc.burung.puyuh.fighter.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mibeno.inc.burung.puyuh.fighter.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.mibeno.inc.burung.puyuh.fighter.extra.TIMESTAMP";
    public static final String BROADCAST_DOWNLOADING = "com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mibeno.inc.burung.puyuh.fighter.FileDownloader.broadcast.ERROR";

    LocalBroadcastManager localBroadcastManager;
    /**
     * Set on the main thread by onStartCommand and onDestroy and read on the worker thread, which
     * is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Together with currentTimestamp, identifies the job in progress so that a cancel intent can
     * be matched against it.
     */
    private volatile String currentUri;
    private volatile long currentTimestamp;
    /**
     * A new instance is created for each download, so a cancel sets the flag only on the reporter
     * of the current job.
     */
    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running job and its reporter before the service goes away, so no further
        // progress broadcasts are sent.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_CANCEL:
                        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                        // A missing timestamp reads as 0, which timestampValid treats as "don't
                        // compare".
                        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                        // check timestamps if possible. if cancel intent is from an earlier download, and currently downloading a more recent version, ignore it
                        final boolean timestampValid = !(timestamp != 0 && currentTimestamp != 0 && timestamp < currentTimestamp);
                        // A null URI cancels whatever is running. Otherwise the URI must equal the
                        // current one and the timestamp must not be older: with a cancel timestamp
                        // of 100 and a current timestamp of 200 the cancel is ignored, while 0 on
                        // either side lets it through. An empty URI never matches.
                        if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampValid)) {
                            cancelled = true;
                            if (progressReporter != null) {
                                progressReporter.cancelled = true;
                            }
                            broadcastCancelled(currentUri, intent);
                            stopSelf();
                        }
                        break;
                }
            }
        }
        // Cancel intents are still passed on, so the base class queues them like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel handled before this job belongs to an earlier one.
        cancelled = false;
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        currentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Both values are required; the error broadcast ends the job without a download attempt.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the download returns, so a job cancelled while running reports CANCELLED
        // even if the file was written completely.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // A null result means downloadFile already sent an error broadcast, so nothing more is
        // sent here.
        if (downloadedFile != null) {
            String toFilePath = downloadedFile.getAbsolutePath();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());
            // Set after the copied extras so the resolved URI and the absolute file path overwrite
            // any values the request carried.
            broadcastIntent.putExtra(EXTRA_FROM_URI, currentUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toFilePath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        // resolve the destination file; a directory gets a file name guessed from the source
        File destFile = new File(toPath);

        // If toPath is a directory, the name comes from the URL; for example, a URL ending in a
        // file named song.mp3 with toPath set to a directory would give that directory plus
        // song.mp3.
        if (destFile.isDirectory()) {
            final String guessedName = URLUtil.guessFileName(fromUri, null, null);
            if (guessedName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, guessedName);
        }

        // With overwrite off, an existing file counts as success, so the caller broadcasts
        // DOWNLOADED with no DOWNLOADING or PROGRESS broadcasts.
        if (!overwrite && destFile.exists()) {
            // immediately return if file exists and not overwriting
            return destFile;
        }

        // since downloads can take a while, let's try and prevent the WiFi radio from going to sleep
        WifiManager.WifiLock wifiLock = null;
        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // lock can fail, so we handle it gracefully
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // start download
            {
                // Receivers learn the final file path here, before any bytes arrive.
                final String destFilePath = destFile.getAbsolutePath();
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, destFilePath);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // The reporter receives a copy of the request, which it uses as the source of the
            // extras for each progress broadcast.
            progressReporter = new ProgressReporter(fromUri, new Intent(intent));
            DownloadHelper.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressReporter);
            return destFile;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            broadcastError(fromUri, ioe.getMessage(), intent);
        } finally {
            // isHeld guards against releasing a lock whose acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the DOWNLOADED path, this checks for null extras, because it can run from
        // onStartCommand with an intent that has none.
        if (intent != null && intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private final class ProgressReporter implements DownloadHelper.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Progress is reported about every 5% of the total, but never more often than every 2
            // MB. For example, a 100 MB total gives 5 MB steps, a 10 MB total gives 0.5 MB, which
            // is raised to 2 MB, and an unknown total of 0 also gives 2 MB.
            final int MINIMUM_THRESHOLD = 2 * 1024 * 1024; // at least 2MB
            int threshold = (int) (totalBytes * 0.05); // aim for 5% chunks
            if (threshold < MINIMUM_THRESHOLD)
                threshold = MINIMUM_THRESHOLD;
            return threshold;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes stays 0 and the threshold falls back to the 2 MB
            // minimum.
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long numBytes) {
            // Once cancelled, progress broadcasts stop, even if the caller keeps reporting.
            if (!cancelled) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcastIntent.putExtras(originalIntent.getExtras());
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, numBytes);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            // returns true once cancelled
            return cancelled;
        }
    }
}
