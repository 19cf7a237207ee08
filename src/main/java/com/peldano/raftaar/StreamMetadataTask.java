/*
 * An AsyncTask that takes a stream URI and, in the background, requests /7.html on the same
 * scheme, host and port. It reads the whole body and parses it with ShoutcastMetadata.parse. On
 * the main thread the listener receives either the parsed status, or the stream URI with one of
 * the ERROR_ codes. streamUri and error are written in doInBackground and read in onPostExecute;
 * AsyncTask makes those writes visible to the main thread.
 */
package com.peldano.raftaar;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page, /7.html on the stream's host, off the main
 * thread.
 */
public class StreamMetadataTask extends TrackInfoTask<String, ShoutcastMetadata> {
    /**
     * The status page is not a status list.
     */
    static final int ERROR_BAD_HTML = -1;
    /**
     * The status page could not be read.
     */
    static final int ERROR_UNREADABLE = -3;

    /**
     * Used for both the connect timeout and the read timeout, so each wait for the server is
     * limited to ten seconds.
     */
    private static final int TIMEOUT_MILLISECS = 10000;

    /**
     * onError gets the stream URI whose status page failed, so it need not be asked again.
     */
    public interface Listener {
        void onMetadataLoaded(ShoutcastMetadata metadata);

        void onError(String html, int error);
    }

    private final Listener listener;
    /**
     * Kept from doInBackground so that onPostExecute can tell the listener which stream failed.
     */
    private String streamUri;
    /**
     * Stays 0 on success and is set to an ERROR_ code whenever doInBackground returns null.
     */
    private int error;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        // Only the first URI is used; any further parameters are ignored.
        streamUri = uris[0];
        Uri stream = Uri.parse(streamUri);
        try {
            // The stream's path is replaced while scheme, host and port are kept; a URI with no
            // port gives -1, which URL treats as the scheme's default port.
            URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // Shoutcast serves the page to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Cancelling stops the read loop early. A cancelled AsyncTask calls onCancelled
                // instead of onPostExecute, so the listener hears nothing in that case.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, n);
                }
                in.close();
                // The body is always decoded as UTF-8, whatever charset the server declares.
                ShoutcastMetadata metadata = ShoutcastMetadata.parse(out.toString("UTF-8"));
                // A page that was read but is not a status list is reported as ERROR_BAD_HTML,
                // which keeps it apart from a connection that failed.
                if (metadata == null) {
                    error = ERROR_BAD_HTML;
                }
                return metadata;
            } finally {
                // Runs after success, after a parse failure and after a read error, so the
                // connection is released before the catch below records the error.
                connection.disconnect();
            }
        } catch (IOException | IllegalArgumentException e) {
            error = ERROR_UNREADABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // A null result always means failure, and in that case error holds the code that
        // doInBackground set.
        if (metadata != null) {
            listener.onMetadataLoaded(metadata);
        } else {
            listener.onError(streamUri, error);
        }
    }
}
