/*
 * Handles download requests one at a time on the IntentService worker thread: it skips existing
 * targets, rejects non-200 responses and listed MIME types, streams the body into a .part file and
 * renames it over the target. Cancels are caught on the main thread in onStartCommand, which
 * writes the volatile cancelledUri that the copy loop checks between reads. Every outcome goes out
 * as a broadcast from newBroadcast carrying the source URI.
 */
package com.peldano.raftaar;

import android.app.IntentService;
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
 * Downloads one file per request, FROM_URI to TO_PATH, through a temporary file that is renamed
 * once complete. A CANCEL with the same FROM_URI stops that download. Progress and results are
 * broadcast: DOWNLOADING, DOWNLOADED, CANCELLED and ERROR.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.peldano.raftaar.FileDownloader.action.CANCEL";

    /**
     * Used for both the connect and each read, so a stalled server ends the request after 15
     * seconds with an IOException.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    /**
     * The URI that a CANCEL asked to stop, set on the main thread.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL reaches the running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before super queues the intent, because the worker would only dequeue the
        // CANCEL after the running download ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.peldano.raftaar.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A dequeued CANCEL was already handled in onStartCommand, so there is nothing left to do
        // here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.peldano.raftaar.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.peldano.raftaar.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.peldano.raftaar.extra.AUTOPLAY", false);
        File target = new File(toPath);
        // An existing target counts as done unless OVERWRITE is set, so a repeated request only
        // rebroadcasts DOWNLOADED.
        if (target.exists() && !intent.getBooleanExtra("com.peldano.raftaar.extra.OVERWRITE", false)) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        // Writing to a sibling such as song.mp3.part keeps a half-written file from appearing at
        // toPath.
        File temp = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            String accept = intent.getStringExtra("com.peldano.raftaar.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Any status but 200, such as 404 or 206, is sent as an ERROR like "HTTP 404" and
                // nothing is written.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    broadcastError(fromUri, "HTTP " + connection.getResponseCode());
                    return;
                }
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable =
                        intent.getStringArrayListExtra("com.peldano.raftaar.extra.UNACCEPTABLE_MIME_TYPES");
                if (contentType != null && unacceptable != null) {
                    // Only the MIME part is compared, so "text/html; charset=utf-8" is checked as
                    // "text/html".
                    String mimeType = contentType.split(";")[0].trim();
                    if (unacceptable.contains(mimeType)) {
                        broadcastError(fromUri, "Unacceptable content type " + mimeType);
                        return;
                    }
                }

                Intent downloading = newBroadcast("com.peldano.raftaar.FileDownloader.broadcast.DOWNLOADING", fromUri);
                downloading.putExtra("com.peldano.raftaar.extra.TO_PATH", toPath);
                sendBroadcast(downloading);

                // Creates missing parent folders, which FileOutputStream would otherwise fail on.
                target.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked between buffer reads, so a cancel stops the copy within one 8 KB
                        // chunk or one read timeout.
                        if (fromUri.equals(cancelledUri)) {
                            break;
                        }
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }

            // A cancelled download leaves no file, and clearing cancelledUri lets a later request
            // for the same URI run to the end.
            if (fromUri.equals(cancelledUri)) {
                temp.delete();
                cancelledUri = null;
                sendBroadcast(newBroadcast("com.peldano.raftaar.FileDownloader.broadcast.CANCELLED", fromUri));
            } else if (temp.renameTo(target)) {
                broadcastDownloaded(fromUri, toPath, autoplay);
            } else {
                broadcastError(fromUri, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Any network or file failure, timeouts included, deletes the partial file before
            // reporting the exception message.
            temp.delete();
            broadcastError(fromUri, e.getMessage());
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent downloaded = newBroadcast("com.peldano.raftaar.FileDownloader.broadcast.DOWNLOADED", fromUri);
        downloaded.putExtra("com.peldano.raftaar.extra.TO_PATH", toPath);
        downloaded.putExtra("com.peldano.raftaar.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloaded);
    }

    private void broadcastError(String fromUri, String message) {
        Intent error = newBroadcast("com.peldano.raftaar.FileDownloader.broadcast.ERROR", fromUri);
        error.putExtra("com.peldano.raftaar.extra.ERROR_MESSAGE", message);
        sendBroadcast(error);
    }

    private Intent newBroadcast(String action, String fromUri) {
        Intent intent = new Intent(action);
        // Every broadcast carries the default category and FROM_URI, so each result names the
        // request it answers.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldano.raftaar.extra.FROM_URI", fromUri);
        return intent;
    }
}
