package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.util.List;

/**
 * The Audio226276 screen's jobs, run from the home screen as a user would on its shipped tracks.
 * The job methods take the screen, so that Audio226277Test runs them on its copy of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226276Test {

    /**
     * Opens the screen with this title from the home screen. The device part, as in
     * Audio226286Test: the player and the cache service run, and a bind to them connects.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> type, int title) throws Exception {
        Activity home = AppStart.launch().get();
        Audio226286Test.player = Robolectric.buildService(AudioService.class).create().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindService(new ComponentName(home, AudioService.class),
                Audio226286Test.player.onBind(null));
        app.setComponentNameAndServiceForBindServiceForIntent(new Intent(home, AudioCacheService.class),
                new ComponentName(home, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        ListView list = home.findViewById(R.id.dashboard_list);
        int position = AppStart.shownTexts(home).indexOf(home.getString(title)) - 1;
        list.performItemClick(list.getChildAt(position), position, position);
        ActivityController<T> screen = Robolectric.buildActivity(type, app.getNextStartedActivity()).setup();
        Audio226286Test.idle();
        return screen;
    }

    /** Long-presses the row of that track and picks the context menu entry with that text. */
    static void chooseFromMenu(Activity screen, String track, int entry) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().equals(track)) {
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

    static void listsAndPlaysItsTracks(Activity screen, String title, String first, String firstText, String second) {
        assertEquals(title, screen.getTitle().toString());
        assertTrue(AppStart.shownTexts(screen).containsAll(List.of(first, firstText, second)));
        AudioService player = Audio226286Test.player;
        Audio226286Test.tapRow(screen, second);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals(second, Audio226286Test.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Audio226286Test.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        Audio226286Test.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        Audio226286Test.click(screen, R.id.prev);
        assertEquals(first, player.getCurrentTitle());
        Audio226286Test.click(screen, R.id.next);
        assertEquals(second, Audio226286Test.text(screen, R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        Audio226286Test.idle();
        assertEquals(15000, player.getPosition(), 100);
        shadowOf(screen).clickMenuItem(R.id.stop);
        Audio226286Test.idle();
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
    }

    static void rotatingKeepsTheListAndThePlayer(ActivityController<? extends Activity> controller, String track) {
        Audio226286Test.tapRow(controller.get(), track);
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        Audio226286Test.idle();
        assertTrue(AppStart.shownTexts(controller.get()).contains(track));
        assertEquals(track, Audio226286Test.text(controller.get(), R.id.track_title));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
        assertEquals(AudioService.PlaybackState.Playing, Audio226286Test.player.getPlaybackState());
    }

    static void storesShuffleAndRepeat(Activity screen) {
        Audio226286Test.click(screen, R.id.indicator_shuffle);
        Audio226286Test.click(screen, R.id.indicator_repeat);
        Audio226286Test.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio226286Test.player.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        android.content.SharedPreferences modes = screen.getSharedPreferences(
                "com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
    }

    static void sharesAndShowsTrackInfo(Activity screen, String track, String description) throws Exception {
        chooseFromMenu(screen, track, R.string.audio_context_menu_share);
        assertEquals("Listening to " + track, Audio226286Test.sharedText());
        chooseFromMenu(screen, track, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        for (long end = System.currentTimeMillis() + 10000; info.findViewById(R.id.title_text) == null; ) {
            assertTrue("no track info", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            info = ShadowDialog.getLatestDialog();
        }
        assertEquals(track, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    static void setsTheTrackAsRingtone(Activity screen, String track, String file) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFromMenu(screen, track, R.string.audio_context_menu_ringtone);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(SetRingtoneService.class, started).create().handleIntent();
        try (InputStream copy = screen.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
                InputStream asset = screen.getAssets().open(file)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void listsAndPlaysItsTracks() throws Exception {
        listsAndPlaysItsTracks(open(Audio226276.class, R.string.Audio226276_activity_title).get(),
                "Playlist 1", "Morning Bell", "A spoken morning bell.", "Evening Chime");
    }

    @Test
    public void rotatingKeepsTheListAndThePlayer() throws Exception {
        rotatingKeepsTheListAndThePlayer(open(Audio226276.class, R.string.Audio226276_activity_title), "Evening Chime");
    }

    @Test
    public void storesShuffleAndRepeat() throws Exception {
        storesShuffleAndRepeat(open(Audio226276.class, R.string.Audio226276_activity_title).get());
    }

    @Test
    public void sharesAndShowsTrackInfo() throws Exception {
        sharesAndShowsTrackInfo(open(Audio226276.class, R.string.Audio226276_activity_title).get(),
                "Evening Chime", "A spoken evening chime.");
    }

    @Test
    public void setsTheTrackAsRingtone() throws Exception {
        setsTheTrackAsRingtone(open(Audio226276.class, R.string.Audio226276_activity_title).get(),
                "Morning Bell", "morning_bell.ogg");
    }
}
