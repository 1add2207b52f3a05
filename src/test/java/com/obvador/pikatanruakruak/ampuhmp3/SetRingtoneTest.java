/*
 * Exercises the Voice row's ringtone menu entries under Robolectric. Each test long-presses the
 * second row and clicks the entry whose text matches a string resource. It then inspects what the
 * screen left behind: a started service intent, an activity started for a result, or a permission
 * request. The first test runs each started service itself; the second test follows the permission
 * path through to a refusal.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;

/**
 * A row's context menu on the Audio226286 screen sets the track as ringtone, notification or alarm
 * sound. The device part: external storage is mounted, and the system runs the service that the
 * screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private Audio226286 screen;

    @Before
    public void openScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Audio226286Test.open().get();
    }

    /** Long-presses the "Voice" row (the second) and picks the context menu entry with the given text. */
    private void chooseFromVoiceMenu(int entry) {
        // With the stub RecyclerView, child 0 is the LinearLayout that holds the rows, and its
        // child 1 is the second row.
        ViewGroup list = screen.findViewById(R.id.recycler);
        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performLongClick();
        // Runs the long press's queued work, so the menu dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // entry is a string resource id compared with each shown item's text. Every match is
            // clicked; with no match, nothing is clicked.
            if (menu.getItemAtPosition(i).toString().equals(screen.getString(entry))) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultSoundOfItsType() throws Exception {
        // Both permissions are granted up front, so no prompt or settings screen comes between the
        // click and the service start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The three arrays line up by index: for example, i = 2 pairs the alarm entry with
        // TYPE_ALARM and the IS_ALARM column.
        int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int i = 0; i < entries.length; i++) {
            chooseFromVoiceMenu(entries[i]);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Robolectric only records the started intent, so the test builds the service with it
            // and handles it synchronously before reading the result.
            Robolectric.buildIntentService(SetRingtoneService.class, started).create().handleIntent();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]);
            try (InputStream copy = screen.getContentResolver().openInputStream(sound);
                    InputStream track = screen.getAssets().open("voice.wav");
                    Cursor row = screen.getContentResolver().query(sound, new String[] { flags[i] }, null, null, null)) {
                // A byte-for-byte match with the asset shows the track itself became the default
                // sound.
                assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
                row.moveToFirst();
                assertEquals(1, row.getInt(0));
            }
        }
    }

    @Test
    public void grantedSettingsThenRefusedStorageLeaveTheAlarmSoundUnchanged() {
        ShadowAppOpsManager appOps = shadowOf(screen.getSystemService(AppOpsManager.class));
        // Setting the op to errored makes the app lack write-settings access, which sends the
        // screen down the explanation-dialog path.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        chooseFromVoiceMenu(R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result arrives, and the result code is RESULT_CANCELED. The
        // screen can therefore see the setting as granted only by checking it again.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Once it has write-settings access, the screen goes on to ask for storage; the next call
        // answers that request with a denial.
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // With storage refused, no service is started and the alarm sound stays unset.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }
}
