package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio226286Test {

    static AudioService player;

    /**
     * Opens the screen from the home screen's entry, as a user would. The device part: the
     * player service runs, and a bind to it connects.
     */
    static ActivityController<Audio226286> open() throws Exception {
        Activity home = AppStart.launch().get();
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(home, AudioService.class), player.onBind(null));
        ListView list = home.findViewById(R.id.dashboard_list);
        int position = AppStart.shownTexts(home).indexOf(home.getString(R.string.Audio226286_activity_title)) - 1;
        list.performItemClick(list.getChildAt(position), position, position);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<Audio226286> screen = Robolectric.buildActivity(Audio226286.class, started).setup();
        idle();
        return screen;
    }

    /** Hands the intents that the app started to the player service, and runs the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensWithItsTitleAndListsItsTracks() throws Exception {
        Audio226286 screen = open().get();
        List<String> texts = AppStart.shownTexts(screen);
        System.out.println(texts);
        assertEquals("Playlist 9", screen.getTitle().toString());
        assertTrue(texts.containsAll(List.of("Chime", "A short rising chime.", "Voice", "A spoken greeting.", "Tone")));
    }

    /** Taps the row of the track with this title. */
    static void tapRow(Activity screen, String title) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().equals(title)) {
                rows.getChildAt(i).performClick();
            }
        }
        idle();
        ShadowLooper.idleMainLooper(AppStart.PREPARATION_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheControlsFollowThePlayer() throws Exception {
        Audio226286 screen = open().get();
        tapRow(screen, "Voice");
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Voice", player.getCurrentTitle());
        assertEquals("Voice", text(screen, R.id.track_title));
        assertEquals("0:30", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 500);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
        ShadowLooper.idleMainLooper(AppStart.PREPARATION_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** Lets the playing track run to its end, and the next one, if any, get ready. */
    static void playToEnd() {
        ShadowLooper.idleMainLooper(AppStart.TRACK_DURATION_MS, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(AppStart.PREPARATION_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    @Test
    public void theButtonsTheMenuAndTheSeekBarDriveThePlayer() throws Exception {
        Audio226286 screen = open().get();
        tapRow(screen, "Chime");
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Chime", player.getCurrentTitle());
        click(screen, R.id.next);
        assertEquals("Voice", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Chime", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        idle();
        assertEquals(15000, player.getPosition(), 100);
        assertEquals("0:15", text(screen, R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatAndShuffleModesSay() throws Exception {
        Audio226286 screen = open().get();
        tapRow(screen, "Chime");
        playToEnd();
        assertEquals("repeat off: the next track", "Voice", player.getCurrentTitle());
        tapRow(screen, "Tone");
        playToEnd();
        assertEquals("repeat off: the last track ends the list", AudioService.PlaybackState.Stopped,
                player.getPlaybackState());

        click(screen, R.id.indicator_repeat);
        tapRow(screen, "Voice");
        playToEnd();
        assertEquals("repeat one", "Voice", player.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());

        click(screen, R.id.indicator_repeat);
        tapRow(screen, "Tone");
        playToEnd();
        assertEquals("repeat all: the first track after the last", "Chime", player.getCurrentTitle());

        click(screen, R.id.indicator_shuffle);
        java.util.Set<String> played = new java.util.HashSet<>(List.of(player.getCurrentTitle()));
        for (int i = 0; i < 2; i++) {
            playToEnd();
            played.add(player.getCurrentTitle());
        }
        assertEquals("shuffle: one pass plays each track once", 3, played.size());
    }
}
