/*
 * Streams one HTTP download per request into a local file on the IntentService worker thread. Each
 * outcome is a separate local broadcast, and each reply copies the request's extras. PROGRESS
 * broadcasts are throttled by time. Any IOException, whether raised by the HTTP check, the type
 * check or the copy, takes the single ERROR path, which deletes the target file.
 */
package com.calvaro.dance.monkey;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH and reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR as local
 * broadcasts that carry the extras of the request. An HTTP error or an unacceptable type leaves
 * no file.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.calvaro.dance.monkey.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // TO_PATH is required, and this runs outside the try, so a missing path throws before any
        // broadcast is sent.
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Sent before connecting, so listeners see DOWNLOADING even when the connection then
        // fails.
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            // FROM_URI must be an http or https URL, since the connection is cast to
            // HttpURLConnection.
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Reading the code sends the request; 4xx and 5xx become an ERROR carrying a message
            // such as "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped before the exact match, so "audio/mpeg; charset=x" is
            // compared as "audio/mpeg"; without a type or a list there is no check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + type);
            }
            // An unknown length (-1) becomes 0, so a TOTAL_BYTES of 0 means the size is not known.
            long total = Math.max(connection.getContentLengthLong(), 0);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0, lastProgress = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // At most two progress updates a second
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        // lastProgress starts at 0, so the first chunk always reports; each report
                        // is a copy of the request, leaving the original unchanged.
                        lastProgress = System.currentTimeMillis();
                        broadcast("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Sent only after both streams are closed, so the file is complete when DOWNLOADED
            // arrives.
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // This also removes a partly written file when the copy fails midway.
            file.delete();
            broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcast(String result, Intent extras) {
        Intent intent = new Intent("com.calvaro.dance.monkey.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
