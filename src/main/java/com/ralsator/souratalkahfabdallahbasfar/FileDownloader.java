/*
 * Downloads one URL per queued intent to a file or directory, reporting DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's own extras.
 * IntentService runs onHandleIntent for each request in turn on a worker thread, while
 * onStartCommand runs on the main thread first and can cancel the running download by matching its
 * URL and timestamp. The volatile fields downloadUrl, timestamp, cancelled and progressListener
 * carry that state between the two threads. The listener's flag stops HttpDownloader at its next
 * progress report, and a Wi-Fi lock is held while a transfer runs.
 */
package com.ralsator.souratalkahfabdallahbasfar;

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
    /**
     * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
     * thread; volatile makes each write visible across them.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    /**
     * Checked after downloadFile returns to choose CANCELLED over DOWNLOADED; reset at the start
     * of each request.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the latest download, kept so onStartCommand and onDestroy can set its flag while
     * HttpDownloader is calling it.
     */
    volatile ProgressListener progressListener;
    /**
     * Set in onCreate; every send method uses it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file; the existing file when overwrite is false and it exists; or null
     * when url or toPath is null or the download throws IOException, after an ERROR broadcast.
     * When toPath is a directory, the name comes from the URL: a URL ending in /a/b.mp3 with
     * toPath /sdcard/Music writes /sdcard/Music/b.mp3.
     */
    private File downloadFile(
            String url, String toPath, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent
    ) {
        File outputFile = null;
        if (url != null && toPath != null) {
            File outFile = new File(toPath);
            if (outFile.isDirectory()) {
                String filename = URLUtil.guessFileName(url, null, null);
                if (filename != null) {
                    outFile = new File(outFile, filename);
                } else {
                    // Thrown before the try block, so it leaves onHandleIntent without any
                    // broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // An existing file counts as success: no request, lock or DOWNLOADING broadcast, and
            // onHandleIntent then sends DOWNLOADED for it.
            if (!overwrite && outFile.exists()) {
                return outFile;
            }

            //noinspection deprecation
            final WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // An UnsupportedOperationException here is only logged, and the download
                        // goes ahead without the lock.
                        wifiLock.acquire();
                    } catch (final UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                final String absolutePath = outFile.getAbsolutePath();
                final Intent broadcastIntent = new Intent();
                broadcastIntent
                        .setAction("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // Request extras are copied first so receivers can match the broadcast to
                    // their request; the extras put afterwards override any with the same key.
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", url);
                broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TO_PATH", absolutePath);
                broadcastManager.sendBroadcast(broadcastIntent);

                // A fresh listener per download with its own copy of the request intent;
                // publishing it in the field lets the cancel paths reach it.
                progressListener = new ProgressListener(url, new Intent(intent));
                HttpDownloader.download(
                        url, outFile, acceptHeader, unacceptableMimeTypes, progressListener
                );
                // Reached only when download returns without throwing.
                outputFile = outFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(url, e.getMessage(), intent);
            } finally {
                // isHeld guards release because acquire may have failed above.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return outputFile;
    }

    /**
     * Turns HttpDownloader's callbacks into PROGRESS broadcasts and holds the per-download cancel
     * flag returned to it.
     */
    final class ProgressListener implements HttpDownloader.ProgressCallback {
        private String fromUri;
        private Intent intent;
        /**
         * Stays 0 until setTotalBytes is called, so earlier progress broadcasts report a total of
         * 0.
         */
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // Returns true when the download should stop
        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                sendDownloadProgressBroadcast(
                        fromUri, progressBytes, totalBytes, intent
                );
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MiB
        @Override
        public final int getProgressInterval() {
            // For a 100 MiB file, 5% is 5 MiB and wins; for 10 MiB, 5% is 0.5 MiB, so the 2 MiB
            // floor applies, as it does when the total is still 0.
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }
    }

    private void sendCancelledBroadcast(final String fromUri, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(
            final String fromUri, final String errorMessage, final Intent intent
    ) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", fromUri);
        // getMessage may be null, and then the extra holds null.
        broadcastIntent.putExtra(
                "com.ralsator.souratalkahfabdallahbasfar.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadProgressBroadcast(
            final String fromUri, final long progressBytes, final long totalBytes,
            final Intent intent
    ) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", fromUri);
        // Both counts are longs, so receivers must read them with getLongExtra.
        broadcastIntent.putExtra(
                "com.ralsator.souratalkahfabdallahbasfar.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once the service has a context; the send methods depend on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any running downloads
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; its queued copy has nothing to download
        if ("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel applies to the download that was running when it came, not to this one
        cancelled = false;
        // Published before the transfer starts, so a CANCEL arriving meanwhile can compare its
        // FROM_URI and TIMESTAMP with them.
        downloadUrl = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
        // 0 when absent, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra("com.ralsator.souratalkahfabdallahbasfar.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless OVERWRITE false is passed.
        boolean overwrite = intent.getBooleanExtra("com.ralsator.souratalkahfabdallahbasfar.extra.OVERWRITE", true);

        if (downloadUrl != null && toPath != null) {
            File outputFile = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                    intent);
            // Tested before outputFile, so a cancelled download reports CANCELLED even if a file
            // was returned; a failed one returns null and, having sent ERROR, sends nothing more
            // here.
            if (cancelled) {
                sendCancelledBroadcast(downloadUrl, intent);
            } else if (outputFile != null) {
                sendDownloadedBroadcast(downloadUrl, outputFile.getAbsolutePath(), intent);
            }
        } else {
            // FROM_URI in this ERROR may be null when that extra was missing.
            sendErrorBroadcast(
                    downloadUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect during the
     * running download instead of waiting behind it; every intent, CANCEL included, still goes to
     * super and is queued.
     */
    @Override
    public int onStartCommand(
            final Intent intent, final int startFlags, final int startId
    ) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null
                    && action.equals("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.action.CANCEL")
            ) {
                final String fromUri = intent.getStringExtra(
                        "com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI");
                final long timestamp =
                        intent.getLongExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TIMESTAMP", 0);

                boolean allowCancel = true;
                // A cancel older than the running request is ignored: cancel stamp 1000 against a
                // download stamped 2000 is dropped, while 3000, or 0 on either side, lets it
                // through.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    allowCancel = false;
                }

                // A null FROM_URI cancels whatever is running; an empty one or a different URL
                // cancels nothing.
                if (!allowCancel || (fromUri != null && (fromUri.length() <= 0 || !fromUri.equals(downloadUrl)))) {
                    // Not the current download, or an older cancel request
                } else {
                    // The download stops at its next progress report, and onHandleIntent then
                    // reports it CANCELLED; the requests queued after it still run.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }

        return super.onStartCommand(intent, startFlags, startId);
    }

    private void sendDownloadedBroadcast(
            final String fromUri, final String toPath, final Intent intent
    ) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.ralsator.souratalkahfabdallahbasfar.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.FROM_URI", fromUri);
        // This TO_PATH is the final absolute file path, which differs from the request's TO_PATH
        // when that named a directory.
        broadcastIntent.putExtra("com.ralsator.souratalkahfabdallahbasfar.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
