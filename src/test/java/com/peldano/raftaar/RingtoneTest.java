/*
 * Sets tracks as ringtone, notification and alarm sounds from the screens' context menus, then
 * checks the result through RingtoneManager and the rows written to MediaStoreHost. Each test
 * registers a fresh MediaStoreHost, so defaultSound can map the default URI back to its inserted
 * row and file. Robolectric shadows set the storage and write-settings permissions, the phone type
 * and the storage state. That way the tests reach success, the permission requests, the
 * write-settings screen and the refusals.
 */
package com.peldano.raftaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Setting tracks as system sounds through SetRingtoneService, with the permission steps.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Host host = new Host();
    /**
     * Registered before the screen is built, so every media store call the screen makes reaches
     * this instance.
     */
    private final MediaStoreHost mediaStore = MediaStoreHost.register();
    private final Audio328767 screen = Robolectric.buildActivity(Audio328767.class).setup().get();

    {
        // Initializers run in textual order, so this follows the screen's creation; the refusals
        // test unmounts storage later to reach the no-storage case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Granted only where a test wants it; the Audio328770 test leaves it out at first to see the
     * request.
     */
    private void grantStorage() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Runs the host after selecting, so the service that sets the sound receives its intent before
     * the test checks.
     */
    private void select(int row, int group) {
        screen.onContextItemSelected(Host.contextItem(screen, row, group));
        host.run();
    }

    /**
     * The file that the system's default sound of the type points at.
     */
    private File defaultSound(int type) {
        // Parses the number after the last slash: a default ending in /3 reads rows.get(2),
        // matching MediaStoreHost.insert's numbering. An unset default gives the text "null", so
        // parseInt throws.
        String uri = String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        ContentValues row = mediaStore.rows.get(Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1)) - 1);
        return new File(row.getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void eachSoundTypeBecomesTheSystemDefault() {
        host.run();
        grantStorage();

        select(0, Audio328767.OPTIONS_MENU_GROUP_RINGTONES);
        // Row 0 as the ringtone is copied under its track's file name into the ringtones
        // directory, with the expected length.
        File ringtone = defaultSound(RingtoneManager.TYPE_RINGTONE);
        assertEquals("morning.wav", ringtone.getName());
        assertEquals(Environment.DIRECTORY_RINGTONES, ringtone.getParentFile().getName());
        assertEquals(16044, ringtone.length());

        select(1, Audio328767.OPTIONS_MENU_GROUP_NOTIFICATION_SOUNDS);
        assertEquals("evening.wav", defaultSound(RingtoneManager.TYPE_NOTIFICATION).getName());
        select(0, Audio328767.OPTIONS_MENU_GROUP_ALARM_SOUNDS);
        assertEquals(Environment.DIRECTORY_ALARMS,
                defaultSound(RingtoneManager.TYPE_ALARM).getParentFile().getName());
        // The alarm was the third insert, after the ringtone and the notification sound, so its
        // row is index 2 and carries IS_ALARM.
        assertTrue(mediaStore.rows.get(2).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
    }

    @Test
    public void screen328770AsksForStorageAndSetsTheSoundOnceGranted() {
        Audio328770 radio = Robolectric.buildActivity(Audio328770.class).setup().get();
        host.run();
        // Without storage permission the screen asks for it instead of setting the sound; the
        // grant is then delivered by hand through onRequestPermissionsResult.
        radio.onContextItemSelected(Host.contextItem(radio, 0, 2));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(radio).getLastRequestedPermission().requestedPermissions[0]);

        grantStorage();
        radio.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertEquals("intro.wav", defaultSound(RingtoneManager.TYPE_NOTIFICATION).getName());
    }

    @Test
    public void withoutWriteSettingsTheUserIsSentToGrantIt() {
        host.run();
        grantStorage();
        AppOpsManager appOps = (AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_DEFAULT leaves write-settings ungranted, so choosing a ringtone first shows a
        // dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);

        select(1, Audio328767.OPTIONS_MENU_GROUP_RINGTONES);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The dialog's positive button starts the system write-settings screen for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // With the mode now allowed, a RESULT_OK return completes the waiting request, and row 1
        // becomes the ringtone.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertEquals("evening.wav", defaultSound(RingtoneManager.TYPE_RINGTONE).getName());
    }

    @Test
    public void refusals() {
        host.run();
        grantStorage();
        // Row 3 is refused as an alarm because it is a live stream.
        select(3, Audio328767.OPTIONS_MENU_GROUP_ALARM_SOUNDS);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // Taken before the phone type changes, because afterwards row 0's menu no longer offers
        // ringtones and contextItem gives null.
        MenuItem ringtone = Host.contextItem(screen, 0, Audio328767.OPTIONS_MENU_GROUP_RINGTONES);
        TelephonyManager telephony = (TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device cannot use ringtones", ShadowToast.getTextOfLatestToast());
        assertNull(Host.contextItem(screen, 0, Audio328767.OPTIONS_MENU_GROUP_RINGTONES));

        // With storage unmounted the request ends with a toast before anything is inserted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(0, Audio328767.OPTIONS_MENU_GROUP_NOTIFICATION_SOUNDS);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertTrue(mediaStore.rows.isEmpty());
    }
}
