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
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Audio226283 screen ("Playlist 7"), opened from the home screen. Its jobs are checked by the
 * steps below, which Audio226284Test runs on its screen too.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226283Test {

    /** Opens the screen of this title from the home screen's entry, as Audio226286Test.open does. */
    static <T extends Activity> T open(Class<T> type, int titleResId) throws Exception {
        Activity home = AppStart.launch().get();
        Audio226286Test.services.keySet().retainAll(Audio226286Test.startedServices);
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

    /** Long-presses the row at this index and picks the context menu entry with this text. */
    static void chooseFromRowMenu(Activity screen, int row, int entryResId) {
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(screen.getString(entryResId))) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list, a tapped row, the buttons, the seek bar and the stop menu item drive the player. */
    static void playerFollowsTheScreen(Activity screen, String first, String second) throws Exception {
        assertTrue(AppStart.shownTexts(screen).containsAll(List.of(first, second)));
        AudioService player = Audio226286Test.player;
        Audio226286Test.tapRow(screen, first);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals(first, Audio226286Test.text(screen, R.id.track_title));
        assertEquals("0:30", Audio226286Test.text(screen, R.id.time_total));
        Audio226286Test.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        Audio226286Test.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        Audio226286Test.click(screen, R.id.next);
        assertEquals(second, Audio226286Test.text(screen, R.id.track_title));
        Audio226286Test.click(screen, R.id.prev);
        assertEquals(first, player.getCurrentTitle());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        Audio226286Test.idle();
        assertEquals(15000, player.getPosition(), 100);
        assertEquals("0:15", Audio226286Test.text(screen, R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.stop);
        Audio226286Test.idle();
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
    }

    /**
     * Shuffle and repeat are stored; share sends the text the screen builds; track info shows the
     * track's title and description; the ringtone service makes the track the alarm sound.
     */
    static void modesShareTrackInfoAndAlarm(Activity screen, String first, String second) throws Exception {
        android.content.SharedPreferences modes = screen.getSharedPreferences(
                "com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", Context.MODE_PRIVATE);
        Audio226286Test.click(screen, R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        Audio226286Test.click(screen, R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));

        Audio226286Test.tapRow(screen, first);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + first, share.getStringExtra(Intent.EXTRA_TEXT));
        chooseFromRowMenu(screen, 1, R.string.audio_context_menu_share);
        share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Listening to " + second, share.getStringExtra(Intent.EXTRA_TEXT));

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        chooseFromRowMenu(screen, 1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(second, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(SetRingtoneService.class, started).create().handleIntent();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void opensListsItsTracksAndDrivesThePlayer() throws Exception {
        Audio226283 screen = open(Audio226283.class, R.string.Audio226283_activity_title);
        assertEquals("Playlist 7", screen.getTitle().toString());
        playerFollowsTheScreen(screen, "Playlist 7, track 1", "Playlist 7, track 2");
    }

    @Test
    public void storesModesSharesShowsTrackInfoAndSetsTheAlarmSound() throws Exception {
        Audio226283 screen = open(Audio226283.class, R.string.Audio226283_activity_title);
        modesShareTrackInfoAndAlarm(screen, "Playlist 7, track 1", "Playlist 7, track 2");
    }

    /** A track whose file can't be opened shows its own title and description in the info dialog. */
    @Test
    public void trackInfoOfAnUnreadableTrackShowsThatTrack() throws Exception {
        Audio226283 screen = open(Audio226283.class, R.string.Audio226283_activity_title);
        Audio226286Test.tapRow(screen, "Playlist 7, track 1");
        Audio226286Test.player.getPlaylist().folder = "missing";
        chooseFromRowMenu(screen, 1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Playlist 7, track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A spoken announcement of track 2.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    /** The elapsed time blinks while paused and stays shown while playing. */
    @Test
    public void elapsedTimeBlinksOnlyWhilePaused() throws Exception {
        Audio226283 screen = open(Audio226283.class, R.string.Audio226283_activity_title);
        View time = screen.findViewById(R.id.time_current);
        Audio226286Test.tapRow(screen, "Playlist 7, track 1");
        Audio226286Test.click(screen, R.id.pause);
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            hidden |= time.getVisibility() != View.VISIBLE;
        }
        assertTrue(hidden);
        Audio226286Test.click(screen, R.id.play);
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }
}
