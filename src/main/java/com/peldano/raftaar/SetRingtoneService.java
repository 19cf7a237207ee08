/*
 * Runs once per intent on the IntentService worker thread. It reads an AudioItem, an optional
 * asset folder and a RingtoneManager type from the extras, then copies the item's bytes into the
 * public folder for that type. The copy is registered with MediaStore and set as the default sound
 * of that type. The outcome is broadcast with the default category: either the RINGTONE_SET
 * action, or the ERROR action with the exception's message. An IOException or RuntimeException at
 * any step stops the work and sends the error broadcast instead.
 */
package com.peldano.raftaar;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store as that kind of sound and makes it the system's default one. Reports RINGTONE_SET or
 * ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.peldano.raftaar.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.peldano.raftaar.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE; any type other than alarm or notification is
        // also copied to the Ringtones folder below.
        int type = intent.getIntExtra("com.peldano.raftaar.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File soundFolder = Environment.getExternalStoragePublicDirectory(directory);
            soundFolder.mkdirs();
            // The copy takes the last segment of the item's URI as its name, and FileOutputStream
            // truncates an existing file, so two items with the same last segment end up as one
            // file.
            String fileName = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(soundFolder, fileName);

            // Asset items are read from the app's assets, under the folder extra when it is set:
            // folder "sounds" with uri "a.mp3" opens "sounds/a.mp3". All other items are read from
            // their URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            // Both streams are closed in finally blocks, output before input, so neither stays
            // open when a read or write throws; the exception still reaches the catch below.
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only a name ending in lower-case ".mp3" is typed audio/mpeg; every other name,
            // including ".MP3", is registered as audio/x-wav.
            values.put(MediaStore.MediaColumns.MIME_TYPE, fileName.endsWith(".mp3") ? "audio/mpeg" : "audio/x-wav");
            // For the three known types exactly one of these flags is true; for example,
            // TYPE_ALARM sets only IS_ALARM. An unknown type leaves all three false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // The content URI is picked from the file's path, so the row is added to the audio
            // table of the volume that holds the copy.
            Uri soundUri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null row URI means the insert failed; raising an IOException sends that case to
            // the same error broadcast.
            if (soundUri == null) {
                throw new IOException("The media store did not take " + file);
            }
            // Runs only after a successful insert, because the default must name the new media row
            // rather than the file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            Intent result = new Intent("com.peldano.raftaar.SetRingtoneService.RINGTONE_SET");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(result);
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent("com.peldano.raftaar.SetRingtoneService.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            // String.valueOf turns an exception without a message into the text "null", so the
            // extra is always present.
            error.putExtra("com.peldano.raftaar.SetRingtoneService.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            sendBroadcast(error);
        }
    }
}
