package com.ValraDex.jebreelquraan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

public class DownloadHelper {

    /**
     * After this many redirects a further 3xx is not followed and ends in the "HTTP 3xx"
     * IOException below.
     */
    private static final int MAX_REDIRECTS = 5;

    public interface ProgressListener {
        /**
         * Bytes to read between progress reports; 0 or less reports after every read.
         */
        int getProgressInterval();

        /**
         * Returns true when the download should stop.
         */
        boolean onProgress(long bytesReadUntilNow);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Connects and returns the connection once the server answered with a success status; any
     * other status throws an IOException. userAgent may be null for the default.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URL url = new URL(uri);
        // Each pass opens a new connection to the current URL; the loop ends only by returning a
        // 2xx connection or throwing.
        for (int redirects = 0; ; ++redirects) {
            URLConnection urlConnection = url.openConnection();
            if (!(urlConnection instanceof HttpURLConnection))
                throw new IOException("Not an HTTP URI: " + uri);

            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            if (userAgent != null)
                connection.setRequestProperty("User-Agent", userAgent);

            // getResponseCode() sends the request, so the timeouts and headers above must be set
            // before it.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // HttpURLConnection follows redirects only within one protocol, so a move such as
            // http to https is followed here.
            if (code / 100 == 3 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                // Location may be relative, so it is resolved against the URL just requested.
                url = new URL(url, location);
                continue;
            }

            if (code / 100 != 2) {
                String message = connection.getResponseMessage();
                connection.disconnect();
                throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
            }
            // The caller owns the returned connection and must disconnect it; downloadToFile does
            // so.
            return connection;
        }
    }

    /**
     * True when the response's content type, without parameters, is one of the given types.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        // A response without a content type is never rejected.
        if (type == null)
            return false;

        // Parameters are dropped, so "text/html; charset=utf-8" matches "text/html".
        int semicolon = type.indexOf(';');
        if (semicolon >= 0)
            type = type.substring(0, semicolon);
        type = type.trim();

        for (String unacceptable : types) {
            if (unacceptable.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    /**
     * Writes the response body to the file. The body goes to a ".part" file beside it that is
     * renamed only when complete, so a stopped or failed download never leaves a partial file
     * under the real name. Progress is reported every getProgressInterval() bytes and once at the
     * end.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            // 0 when the server sends no length.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            int interval = listener.getProgressInterval();

            long total = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // A report comes once at least interval bytes arrived since the last one. With
                    // interval 100000 and full 8192-byte reads, reports fall at 106496, then
                    // 212992.
                    if (total - reported >= interval) {
                        reported = total;
                        // Returning here skips the rename, so the finally block deletes the .part
                        // file, and the caller gets no exception.
                        if (listener.onProgress(total))
                            return;
                    }
                }
            }

            // The streams are closed by now, so the whole body is written before the file appears
            // under its real name.
            if (!part.renameTo(file))
                throw new IOException("Unable to write " + file.getPath());
            complete = true;
            // The final report is made even when fewer than interval bytes arrived since the last
            // one; its return value is ignored.
            listener.onProgress(total);
        } finally {
            // Runs on every path, including a stopped or failed download.
            connection.disconnect();
            if (!complete)
                part.delete();
        }
    }
}
