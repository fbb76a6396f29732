/*
 * Carries a download from request to file: openConnection makes and checks the request,
 * isUnacceptableContentType lets the caller reject the answer by its type, and saveTo streams the
 * body into a file through copy. Along the way DownloadListener receives progress and can cancel
 * the transfer.
 */
package com.mivorio.dev137436.app280497;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Opens HTTP connections and saves their bodies to files, reporting progress to a listener.
 */
public final class HttpFetcher {

    /**
     * Told the expected total size once through addBytes, then the bytes received so far through
     * onProgress; onProgress returns true to stop the transfer.
     */
    public interface DownloadListener {
        boolean onProgress(long progressBytes);

        void addBytes(long bytes);
    }

    private HttpFetcher() {
    }

    /**
     * Opens a GET connection that follows redirects; acceptHeader and userAgent are sent when not
     * null. Throws IOException when the server answers with an error status.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection uc = (HttpURLConnection) new URL(url).openConnection();
        uc.setConnectTimeout(connectTimeout);
        uc.setReadTimeout(readTimeout);
        uc.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
            uc.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            uc.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request and waits for the status line, so timeouts and
        // connection errors surface here as IOException.
        int code = uc.getResponseCode();
        if (code >= 400) {
            // Disconnecting before the throw releases the connection, since the caller never
            // receives it.
            uc.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return uc;
    }

    /** True when the answer's content type (without parameters) is one of types. */
    public static boolean isUnacceptableContentType(HttpURLConnection uc, Collection<String> types) {
        String contentType = uc.getContentType();
        // An answer with no Content-Type header counts as acceptable.
        if (contentType == null)
            return false;
        // Parameters are dropped, so "text/html; charset=utf-8" compares as "text/html", and the
        // match ignores case.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(contentType))
                return true;
        }
        return false;
    }

    /**
     * Writes the body to file. When the listener asks to stop, the partial file is deleted and
     * false is returned; a failed transfer deletes it too.
     */
    public static boolean saveTo(HttpURLConnection uc, File file, DownloadListener listener) throws IOException {
        if (listener != null)
            listener.addBytes(uc.getContentLength());
        File parent = file.getParentFile();
        if (parent != null)
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        boolean complete = false;
        InputStream in = uc.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            // If copy throws, complete stays false, so the finally block deletes the partial file
            // and the exception still propagates.
            complete = copy(in, out, listener);
        } finally {
            out.close();
            in.close();
            uc.disconnect();
            if (!complete)
                //noinspection ResultOfMethodCallIgnored
                file.delete();
        }
        return complete;
    }

    /** Copies in to out; false when the listener (if any) asks to stop. */
    static boolean copy(InputStream in, OutputStream out, DownloadListener listener) throws IOException {
        // Each read may fill less than the 8192-byte buffer, so only the n bytes read are written.
        byte[] buffer = new byte[8192];
        long progress = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            progress += n;
            // Progress is cumulative: reads of 8192 and then 1000 bytes report 8192 and then 9192.
            if (listener != null && listener.onProgress(progress))
                return false;
        }
        return true;
    }
}
