/*
 * Downloads one URL to a file on the worker thread, broadcasting DOWNLOADING once the response
 * passes its checks, PROGRESS after each chunk, then DOWNLOADED, CANCELLED or ERROR. Every failed
 * check throws IOException, so all failures share one ERROR path that carries the message.
 */
package com.music.KaurBSongs;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP or HTTPS into TO_PATH. A failed or cancelled transfer leaves no
 * partial file.
 */
public class FileDownloader extends AudioCacheWorker {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent request) {
        File file = new File(request.getStringExtra("com.music.KaurBSongs.extra.TO_PATH"));
        String result;
        try {
            // An existing file is refused unless OVERWRITE is set, before any network traffic.
            if (file.exists() && !request.getBooleanExtra("com.music.KaurBSongs.extra.OVERWRITE",
                    false)) {
                throw new IOException("File already exists: " + file);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    request.getStringExtra("com.music.KaurBSongs.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept",
                    request.getStringExtra("com.music.KaurBSongs.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request; any 4xx or 5xx becomes a message such as 404 Not
            // Found.
            if (connection.getResponseCode() >= 400) {
                throw new IOException(connection.getResponseCode() + " "
                        + connection.getResponseMessage());
            }
            // A missing Content-Type becomes the string null; parameters are cut off, so
            // text/html; charset=utf-8 compares as text/html.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    "com.music.KaurBSongs.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable MIME type: " + type);
            }
            broadcast("DOWNLOADING", request);
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                // This is -1 when the server sends no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0;
                byte[] buffer = new byte[16384];
                // Cancel is checked between chunks, so a stop takes effect after at most one more
                // 16384-byte read.
                for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    request.putExtra("com.music.KaurBSongs.extra.PROGRESS_BYTES", done);
                    request.putExtra("com.music.KaurBSongs.extra.TOTAL_BYTES", total);
                    broadcast("PROGRESS", request);
                }
                complete = !cancelled;
            } finally {
                // This also runs when the copy throws, so an interrupted transfer's partial file
                // is removed before ERROR is reported.
                if (!complete) {
                    file.delete();
                }
            }
            result = complete ? "DOWNLOADED" : "CANCELLED";
        } catch (IOException e) {
            request.putExtra("com.music.KaurBSongs.extra.ERROR_MESSAGE", e.getMessage());
            result = "ERROR";
        }
        broadcast(result, request);
    }
}
