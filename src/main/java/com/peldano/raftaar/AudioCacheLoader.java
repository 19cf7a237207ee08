/*
 * Loads a saved AudioCacheMap by file name on the IntentService worker thread and reports it by
 * broadcast. The request's FILENAME extra is echoed in the reply, so a receiver can tell which
 * cache came back. The reply is LOADED with an AUDIO_CACHE extra, or ERROR when reading or parsing
 * fails.
 */
package com.peldano.raftaar;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved download cache from the app's files folder and hands it back in a LOADED
 * broadcast. A file that is not there yet gives an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.peldano.raftaar.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.peldano.raftaar.extra.FILENAME", fileName);
        try {
            AudioCacheMap cache = new AudioCacheMap();
            File file = getFileStreamPath(fileName);
            // A missing file is not an error: the empty map made above is sent as LOADED.
            if (file.exists()) {
                InputStream in = openFileInput(fileName);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The whole file is gathered in 8 KB chunks before decoding, so a multi-byte
                    // UTF-8 character split across chunks still decodes right.
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    cache = AudioCacheMap.fromJson(out.toString("UTF-8"));
                } finally {
                    in.close();
                }
            }
            result.setAction("com.peldano.raftaar.AudioCacheLoader.broadcast.LOADED");
            result.putExtra("com.peldano.raftaar.extra.AUDIO_CACHE", cache);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result.setAction("com.peldano.raftaar.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
