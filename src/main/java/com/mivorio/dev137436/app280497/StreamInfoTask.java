/*
 * Runs one status query off the main thread. It is executed with the stream URL; doInBackground
 * derives the server's status page, fetches it and parses it, and onPostExecute delivers the
 * result on the main thread. A failure is recorded in failedUrl and errorCode during the
 * background step and reported just before the result, so a callback always sees onError first and
 * then onDownloaded. Cancelling stops the read and suppresses both calls.
 */
package com.mivorio.dev137436.app280497;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of the server a stream comes from and reads it into a
 * DownloadResult. A failure is reported to onError with the stream's address and a code (-1 no
 * answer, -2 not a web address, -3 a page that is not a status line), then the empty result is
 * delivered.
 */
public class StreamInfoTask extends AsyncTask<String, Void, DownloadResult> implements TrackInfoTask {

    public interface DownloadCallback {
        void onDownloaded(DownloadResult result);

        default void onError(String url, int code) {
        }
    }

    private DownloadCallback callback;
    private String failedUrl;
    private int errorCode;

    public StreamInfoTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        String streamUrl = urls[0];
        URL statusUrl;
        try {
            URL url = new URL(streamUrl);
            statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        } catch (IOException e) {
            return fail(streamUrl, -2);
        }
        String page;
        try {
            // Shoutcast answers the status page only to a browser.
            HttpURLConnection connection = HttpFetcher.openConnection(statusUrl.toString(), null, "Mozilla/5.0", 10000, 10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // A cancel ends the loop early; the partial page is still parsed, but its result
                // is not delivered.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(streamUrl, -1);
        }
        DownloadResult result = parse(page);
        return result != null ? result : fail(streamUrl, -3);
    }

    private DownloadResult fail(String url, int code) {
        failedUrl = url;
        errorCode = code;
        return DownloadResult.empty();
    }

    /** "current,status,peak,max,unique,bitrate,title" inside the body; null when not so. */
    static DownloadResult parse(String page) {
        // Tags are stripped before splitting, so <body>3,1,10,100,2,128,Song, One</body> becomes
        // 3,1,10,100,2,128,Song, One.
        String text = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title: the example above splits into six numbers and
        // "Song, One".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new DownloadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // The result arrives even after an error; in that case it is the empty one from fail.
        if (!isCancelled() && callback != null) {
            if (failedUrl != null) {
                callback.onError(failedUrl, errorCode);
            }
            callback.onDownloaded(result);
        }
    }
}
