package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/**
 * The Audio226278 screen, opened from the home screen; its jobs are run by the same steps as the
 * Audio226280 screen's (see Audio226280Test).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226278Test {
    static final String FIRST = "Playlist 3, track 1";
    static final String SECOND = "Playlist 3, track 2";

    /**
     * Opens the screen with this title from the home screen's entry, as a user would, with the
     * services of Audio226286Test running for it.
     */
    static <T extends Activity> T open(Class<T> type, int titleResId) throws Exception {
        Activity home = AppStart.launch().get();
        Audio226286Test.services.clear();
        Audio226286Test.player = Audio226286Test.service(AudioService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(home, AudioService.class), Audio226286Test.player.onBind(null));
        ListView list = home.findViewById(R.id.dashboard_list);
        int position = AppStart.shownTexts(home).indexOf(home.getString(titleResId)) - 1;
        list.performItemClick(list.getChildAt(position), position, position);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        T screen = Robolectric.buildActivity(type, started).setup().get();
        Audio226286Test.idle();
        return screen;
    }

    /** The list shows both tracks; a tapped row plays, and the buttons and Stop drive the player. */
    static void controlsDriveThePlayer(Activity screen, String first, String second) throws Exception {
        assertTrue(AppStart.shownTexts(screen).containsAll(List.of(first, second)));
        Audio226286Test.tapRow(screen, second);
        assertEquals(AudioService.PlaybackState.Playing, Audio226286Test.player.getPlaybackState());
        assertEquals(second, Audio226286Test.text(screen, R.id.track_title));
        Audio226286Test.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, Audio226286Test.player.getPlaybackState());
        Audio226286Test.click(screen, R.id.play);
        Audio226286Test.click(screen, R.id.prev);
        assertEquals(first, Audio226286Test.text(screen, R.id.track_title));
        Audio226286Test.click(screen, R.id.next);
        assertEquals(second, Audio226286Test.player.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, Audio226286Test.player.getPlaybackState());
        shadowOf(screen).clickMenuItem(R.id.stop);
        Audio226286Test.idle();
        assertEquals(AudioService.PlaybackState.Stopped, Audio226286Test.player.getPlaybackState());
    }

    /** Shuffle and repeat taps are stored; Share sends the playing track, or the row's. */
    static void modesAreStoredAndShareSendsTheTrack(Activity screen, String first, String second)
            throws Exception {
        Audio226286Test.click(screen, R.id.indicator_shuffle);
        Audio226286Test.click(screen, R.id.indicator_repeat);
        SharedPreferences modes = screen.getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity",
                Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        Audio226286Test.tapRow(screen, first);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + first, sharedText());
        chooseFromRowMenu(screen, second, R.string.audio_context_menu_share);
        assertEquals("Listening to " + second, sharedText());
    }

    /** Track info shows the row's title and description; Set as ringtone makes it the ringtone. */
    static void rowMenuShowsTrackInfoAndSetsTheRingtone(Activity screen, String title, String description)
            throws Exception {
        chooseFromRowMenu(screen, title, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        if (description != null) {
            assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        }
        info.dismiss();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFromRowMenu(screen, title, R.string.audio_context_menu_ringtone);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(SetRingtoneService.class, started).create().handleIntent();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    /** Long-presses the row with this title and picks the context menu entry. */
    static void chooseFromRowMenu(Activity screen, String title, int entry) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().equals(title)) {
                rows.getChildAt(i).performLongClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(screen.getString(entry))) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String sharedText() {
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsTracksAndTheControlsDriveThePlayer() throws Exception {
        controlsDriveThePlayer(open(Audio226278.class, R.string.Audio226278_activity_title), FIRST, SECOND);
    }

    @Test
    public void modesAreStoredAndShareSendsTheTrack() throws Exception {
        modesAreStoredAndShareSendsTheTrack(open(Audio226278.class, R.string.Audio226278_activity_title), FIRST,
                SECOND);
    }

    @Test
    public void rowMenuShowsTrackInfoAndSetsTheRingtone() throws Exception {
        rowMenuShowsTrackInfoAndSetsTheRingtone(open(Audio226278.class, R.string.Audio226278_activity_title), FIRST,
                "The first spoken track of playlist 3.");
    }
}
