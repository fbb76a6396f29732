/*
 * Runs download requests one at a time on the IntentService worker thread. onHandleIntent reads
 * the source URI, destination and options from intent extras, and downloadFile resolves the target
 * file, holds a Wi-Fi lock and streams the response through HttpFetcher. Results go out as
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED broadcasts carrying the source URI. A
 * CANCEL action in onStartCommand, or onDestroy, sets the cancel flags on the service and on the
 * current ProgressListener, and that listener hands its flag back on each progress callback.
 */
package com.mivorio.dev137436.app280497;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set from the main thread by a cancel request or onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request being handled, written on the worker thread and compared on the main
     * thread when a cancel arrives.
     */
    private volatile String sourceUri;
    /**
     * Replaced for each download so that a cancel request can flag the transfer in progress.
     */
    ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file on-demand and broadcasts progress for the operation.
     * @param fromUri The URI to fetch the file from.
     * @param toPath The path to save the file to, either a file to save to, or a directory (where a filename will be guessed from the URI provided).
     * @return {@link File} object indicating where the file was saved, or NULL if a parameter was missing or the download failed.
     */
    private File downloadFile(String fromUri, String toPath, final String acceptHeader,
                              final Collection<String> unacceptableContentTypes, boolean overwrite) {
        if (fromUri == null || toPath == null)
            return null;

        final File file;
        {
            File f = new File(toPath);
            if (f.isDirectory()) {
                // With no Content-Disposition or MIME type given, the name comes from the URI
                // alone.
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null)
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                f = new File(f, fileName);
            }
            file = f;
        }

        // An existing file is returned without any broadcast here; onHandleIntent then still
        // reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            // Return existing file.
            return file;
        }

        File resultFile = null;
        WifiManager.WifiLock wifiLock = null;

        try {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Reference counting is turned off so that the single release in the finally block
            // undoes the acquire.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            // Turn off reference counting on the lock.
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If the lock cannot be acquired, the download goes ahead without it.
                    e.printStackTrace();
                }
            }

            String toFile = file.getAbsolutePath();

            // Broadcast that the download has started.
            {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app280497.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app280497.extra.TO_PATH", toFile);
                sendBroadcast(intent);
            }

            // Create a listener for progress events.
            listener = new ProgressListener(fromUri);

            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");

            // A null connection leaves resultFile null, so the method returns null without an
            // ERROR broadcast.
            HttpURLConnection uc = HttpFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (uc != null) {
                // FileNotFoundException is an IOException, so a rejected content type takes the
                // catch below: ERROR is broadcast and null is returned.
                if (unacceptableContentTypes != null && HttpFetcher.isUnacceptableContentType(uc, unacceptableContentTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");

                HttpFetcher.saveTo(uc, file, listener);
                resultFile = file;
            }
        } catch (IOException e) {
            // Only IOException is caught; the IllegalArgumentException for an unguessable file
            // name passes out to the caller.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            resultFile = null;
        } finally {
            // Runs on success and failure alike, so the Wi-Fi lock is never left held after a
            // download ends.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return resultFile;
    }

    private void broadcastCancelled(String uri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app280497.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI", uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String uri, String text) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app280497.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev137436.app280497.extra.ERROR_MESSAGE", text);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a transfer still running see the cancel through the listener's
        // return value.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sourceUri = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FROM_URI");
        String sDestPath;
        String acceptHeader;
        ArrayList<String> unacceptableContentTypes;
        boolean overwriteIfExists;

        sDestPath = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.TO_PATH");
        acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.ACCEPT_HEADER");
        unacceptableContentTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app280497.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default; pass false to reuse a file that already exists.
        overwriteIfExists = intent.getBooleanExtra("com.mivorio.dev137436.app280497.extra.OVERWRITE", true);

        // A missing URI or destination is reported as ERROR and nothing is fetched.
        if (sourceUri == null || sDestPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
        } else {
            File outFile = downloadFile(sourceUri, sDestPath, acceptHeader, unacceptableContentTypes, overwriteIfExists);
            // Cancellation is checked before the result, so a cancelled run reports CANCELLED even
            // if a file came back. A null result without cancellation sends no DOWNLOADED, since
            // errors were already broadcast inside downloadFile.
            if (cancelled) {
                broadcastCancelled(sourceUri);
            } else if (outFile != null) {
                // AUTOPLAY is passed through unchanged from the request to the completion
                // broadcast.
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app280497.extra.AUTOPLAY", false);
                // Broadcast completion.
                Intent i = new Intent();
                i.setAction("com.mivorio.dev137436.app280497.FileDownloader.broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI", sourceUri);
                i.putExtra("com.mivorio.dev137436.app280497.extra.TO_PATH", outFile.getAbsolutePath());
                i.putExtra("com.mivorio.dev137436.app280497.extra.AUTOPLAY", autoplay);
                sendBroadcast(i);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel requests are handled here on the main thread rather than queued, because the
            // worker thread is busy with the download they target.
            if (action != null && action.equals("com.mivorio.dev137436.app280497.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FROM_URI");
                // With no FROM_URI, whatever is running is cancelled. A URI must equal the current
                // one to cancel it, so an empty or different URI does nothing.
                if (uri == null || (uri.length() > 0 && uri.equals(sourceUri))) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    broadcastCancelled(sourceUri);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
                // A cancel intent is never queued, whether or not it matched.
                return START_NOT_STICKY;
            }
        }
        // Every other intent goes to IntentService, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts download progress through the enclosing service and carries a per-download cancel
     * flag.
     */
    private final class ProgressListener implements HttpFetcher.DownloadListener {
        private long totalBytes;
        private String uri;
        boolean cancelled;

        ProgressListener(String uri) {
            this.uri = uri;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app280497.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev137436.app280497.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev137436.app280497.extra.TOTAL_BYTES", totalBytes);
                sendBroadcast(intent);
            }
            // Returns true once a cancel has been requested; after that, no more PROGRESS
            // broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            // Running sum of every amount passed in, reported as TOTAL_BYTES in each progress
            // broadcast.
            totalBytes += bytes;
        }
    }
}
