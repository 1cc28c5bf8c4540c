/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage as
 * a local broadcast that carries the request's extras plus the URI and path. onStartCommand runs
 * on the main thread and handles cancel intents at once, setting the shared volatile cancelled
 * flag and the current ProgressReporter's flag, which onProgress hands back to DownloadHelper.
 * onHandleIntent first records the request's url and timestamp so a cancel can be matched against
 * it, then calls downloadFile. downloadFile resolves the target file, holds a Wi-Fi lock and
 * streams the body through DownloadHelper.
 */
package com.ValraDex.jebreelquraan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String BROADCAST_DOWNLOADING = "com.ValraDex.jebreelquraan.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.ValraDex.jebreelquraan.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.ValraDex.jebreelquraan.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.ValraDex.jebreelquraan.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.ValraDex.jebreelquraan.FileDownloader.broadcast.ERROR";
    private static final String ACTION_PREFIX = "com.ValraDex.jebreelquraan.FileDownloader.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.ValraDex.jebreelquraan.extra.";
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    /**
     * Reporter for the download in progress, replaced for each download and reached from
     * onStartCommand and onDestroy so a cancel can reach the worker.
     */
    ProgressReporter reporter;
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by a cancel or by onDestroy, and read on the worker after
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * url and timestamp describe the request being handled; onHandleIntent writes them and
     * onStartCommand reads them to decide whether a cancel matches.
     */
    private volatile String url;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written or already present, or null when an argument is null or an
     * IOException occurred, after an ERROR broadcast; an IllegalArgumentException from an
     * unguessable filename propagates to the caller.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent sourceIntent) {
        if (fromUri != null && toPath != null) {
            File target = new File(toPath);
            // A directory target takes its name from the URI, so a URI ending in /audio/001.mp3
            // saved to toPath gives toPath/001.mp3.
            if (target.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                target = new File(target, filename);
            }
            // With overwrite false an existing file is returned at once with no DOWNLOADING
            // broadcast, and onHandleIntent then reports it as downloaded.
            if (!overwrite && target.exists())
                return target;
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full-mode lock keeps Wi-Fi running for the length of the transfer.
            final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting one release in finally frees the lock; an acquire
                    // that throws is only logged, and the download goes on.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (final UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                final String targetPath = target.getAbsolutePath();
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, targetPath);
                broadcastManager.sendBroadcast(intent);
                // Held in the field so onStartCommand and onDestroy can set its cancelled flag
                // while the transfer runs.
                reporter = new ProgressReporter(fromUri, new Intent(sourceIntent));
                final ProgressReporter progressReporter = reporter;
                if (fromUri == null)
                    throw new IllegalArgumentException("spec cannot be null");
                final HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A rejected content type is thrown as FileNotFoundException so it takes the
                    // IOException path below and ends as an ERROR broadcast.
                    if (unacceptableMimeTypes != null && DownloadHelper.isUnacceptableContentType(connection, unacceptableMimeTypes))
                        throw new FileNotFoundException("Unacceptable content-type.");
                    DownloadHelper.downloadToFile(connection, target, progressReporter);
                }
                // Also reached when openConnection returned null, in which case nothing was
                // written.
                return target;
            } catch (final IOException e) {
                e.printStackTrace();
                // The message comes from the exception and may be null.
                broadcastError(fromUri, e.getMessage(), sourceIntent);
            } finally {
                // Runs on every exit, including the exceptions thrown inside the try.
                if (wifiLock != null && wifiLock.isHeld())
                    wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(final String fromUri, final Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // The copied extras go in first so the EXTRA_FROM_URI put below replaces any value
            // from the request.
            intent.putExtras(sourceIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so none can be sent before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a download still on the worker is told to stop at its next
        // progress callback.
        cancelled = true;
        if (reporter != null)
            reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Cancel requests were handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Published in volatile fields so a cancel arriving on the main thread can be matched to
        // this download.
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0l);

        final String fromUri = url;
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the request does not say.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel takes priority: even a finished file is reported as CANCELLED instead of
            // DOWNLOADED.
            if (cancelled)
                broadcastCancelled(url, intent);
            else if (file != null) {
                final String filePath = file.getAbsolutePath();
                final Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra(EXTRA_FROM_URI, url);
                downloadedIntent.putExtra(EXTRA_TO_PATH, filePath);
                broadcastManager.sendBroadcast(downloadedIntent);
            }

        } else {
            // A missing URI or path is reported as an error instead of being dropped silently.
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancels are acted on here, before queueing, so they take effect while the worker is
            // still busy.
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the running download does not match it
                final boolean match;
                // Zero on either side means no timestamp and always matches; a cancel stamped 100
                // matches a download stamped 100 or 90, but not 150.
                if (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp) {
                    match = true;
                } else {
                    match = false;
                }
                // A null URI cancels whatever is running, an empty URI never matches, and any
                // other URI must equal the current url and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(url) && match)) {
                    cancelled = true;
                    if (reporter != null)
                        reporter.cancelled = true;
                    broadcastCancelled(url, intent);
                    // Stops the service, which runs onDestroy and sets the cancel flags once more.
                    stopSelf();
                }
            }
        }
        // Cancel intents are still queued, so each start is stopped in turn, and onHandleIntent
        // skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener handed to DownloadHelper that turns each progress callback into a PROGRESS
     * broadcast and reports the cancel flag back.
     */
    final class ProgressReporter implements DownloadHelper.ProgressListener {

        /**
         * Set from the main thread and polled on the worker thread, so it is volatile.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;

        ProgressReporter(final String fromUri, final Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * For a total of 100 MB, 5% is 5 MB, above the floor, so 5 MB is used; for 10 MB, 0.5 MB
         * is raised to 2 MB; an unknown total of 0 gives 2 MB.
         */
        @Override
        public final int getProgressInterval() {
            // report progress every 5% of the total size,
            // but no more often than every 2 MB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        // returns true when the download should stop
        @Override
        public final boolean onProgress(final long bytesReadUntilNow) {
            // No PROGRESS broadcast is sent once cancelled; the true result alone is returned.
            if (!cancelled) {
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytesReadUntilNow);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            // Until this is called totalBytes stays 0, so the interval is the 2 MB floor and
            // broadcasts report a total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
