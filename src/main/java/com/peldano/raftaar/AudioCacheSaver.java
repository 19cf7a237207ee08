/*
 * Saves an AudioCacheMap, sent as a parcelable extra, under the given file name in app-private
 * storage, then broadcasts SAVED or ERROR with FILENAME echoed. The map is written as UTF-8 JSON
 * from toJson, the form AudioCacheLoader reads back.
 */
package com.peldano.raftaar;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the download cache that an intent carries to the app's files folder and reports SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.peldano.raftaar.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.peldano.raftaar.extra.AUDIO_CACHE");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.peldano.raftaar.extra.FILENAME", fileName);
        try {
            // MODE_PRIVATE replaces any earlier file rather than appending, so each save holds the
            // full map.
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(cache.toJson().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            result.setAction("com.peldano.raftaar.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result.setAction("com.peldano.raftaar.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
