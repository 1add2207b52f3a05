/*
 * Drives a music screen through what a user does with it: listing, playing, seeking and stopping
 * tracks, surviving a rotation and a reopen, storing shuffle and repeat, sharing, showing track
 * info and setting a ringtone. The job methods are static and take either a screen or a Callable
 * that opens one, plus the titles and texts to expect, so each sibling test class passes its own
 * opener and playlist data. Playback checks read Audio226286Test.player, the player shared by all
 * steps, and screen checks read the views. Order matters inside each step: a row is tapped before
 * any button is checked, and seeking and stopping come only after a track plays.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Audio226276 screen's jobs, run from the home screen as a user would on its shipped tracks.
 * The job methods take the screen, so that Audio226277Test runs them on its copy of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226276Test {

    /**
     * Opens the screen through Audio226286Test.open with the resource id of its title, then calls
     * Audio226286Test.idle before handing back the controller; the sibling classes' openers repeat
     * these two steps for their own screen.
     */
    static ActivityController<Audio226276> open() throws Exception {
        ActivityController<Audio226276> screen = Audio226286Test.open(Audio226276.class, R.string.Audio226276_activity_title);
        Audio226286Test.idle();
        return screen;
    }

    /**
     * The first check uses containsAll, so the order of the shown texts and any extra texts do not
     * matter. Later checks go prev from second to first and next back to second, so first and
     * second must be neighbouring rows in that order.
     */
    static void listsAndPlaysItsTracks(Activity screen, String title, String first, String firstText, String second) throws Exception {
        assertEquals(title, screen.getTitle().toString());
        assertTrue(AppStart.shownTexts(screen).containsAll(List.of(first, firstText, second)));
        // Read once the screen is open; every playback state check below goes to this same object.
        AudioService player = Audio226286Test.player;
        Audio226286Test.tapRow(screen, second);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals(second, Audio226286Test.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Audio226286Test.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        Audio226286Test.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        // Prev is checked on the player's current title, while next is checked on the screen's
        // track title view.
        Audio226286Test.click(screen, R.id.prev);
        assertEquals(first, player.getCurrentTitle());
        Audio226286Test.click(screen, R.id.next);
        assertEquals(second, Audio226286Test.text(screen, R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true and progress 15000, as a drag
        // to 15 seconds would; with a tolerance of 100, any position from 14900 to 15100 passes.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        Audio226286Test.idle();
        assertEquals(15000, player.getPosition(), 100);
        // Stop is a menu item, not a button, so it is chosen through the activity shadow, and the
        // looper is idled before the state is read.
        shadowOf(screen).clickMenuItem(R.id.stop);
        Audio226286Test.idle();
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
    }

    /**
     * Takes an opener instead of a screen because it opens twice: once to tap the track and
     * rotate, and again after that first controller has been paused, stopped and destroyed. The
     * reopened screen must show the same track with play visible and the player paused, so the
     * player's state has to outlive the destroyed activity.
     */
    static void rotatingAndReopeningKeepTheTrackAndThePlayer(Callable<? extends ActivityController<? extends Activity>> open,
            String track) throws Exception {
        ActivityController<? extends Activity> controller = open.call();
        Audio226286Test.tapRow(controller.get(), track);
        // Copies the current configuration so that only the orientation changes; the configuration
        // change may recreate the activity, which is why every check after it calls
        // controller.get() again.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        Audio226286Test.idle();
        assertTrue(AppStart.shownTexts(controller.get()).contains(track));
        assertEquals(track, Audio226286Test.text(controller.get(), R.id.track_title));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
        assertEquals(AudioService.PlaybackState.Playing, Audio226286Test.player.getPlaybackState());
        Audio226286Test.click(controller.get(), R.id.pause);
        // Pausing before the teardown lets the reopened screen be checked for the paused state,
        // with play visible rather than pause.
        controller.pause().stop().destroy();
        Activity screen = open.call().get();
        assertEquals(track, Audio226286Test.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(AudioService.PlaybackState.Paused, Audio226286Test.player.getPlaybackState());
    }

    /**
     * One shuffle click and two repeat clicks must leave repeat at ALL_TRACKS. Turning shuffle off
     * from the menu must then store SEQUENTIAL under PLAYLIST_MODE and ALL_TRACKS under
     * REPEAT_MODE.
     */
    static void storesShuffleAndRepeat(Callable<? extends ActivityController<? extends Activity>> open) throws Exception {
        ActivityController<? extends Activity> controller = open.call();
        Activity screen = controller.get();
        Audio226286Test.click(screen, R.id.indicator_shuffle);
        Audio226286Test.click(screen, R.id.indicator_repeat);
        Audio226286Test.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio226286Test.player.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // The file name is the AudioActivity class name for every screen that runs this step, not
        // the screen's own class name.
        android.content.SharedPreferences modes = screen.getSharedPreferences(
                "com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

        // With repeat and shuffle both off, playing from the first row must visit the rows exactly
        // in list order.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        List<String> rows = Audio226286Test.rowTitles(screen);
        assertEquals("shuffle off: the rows in order", rows, Audio226286Test.playedFrom(screen, rows.get(0)));
        // Shuffle is switched on and the activity destroyed before reopening, so the
        // shuffled-order check runs on a new screen whose shuffle mode has to come from what was
        // stored.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        Audio226286Test.playsEachTrackOnceInShuffledOrder(open.call().get());
    }

    /**
     * The shared text must be "Listening to " followed by the title. The info dialog's texts are
     * compared as a whole list, so any extra line such as a tag makes the check fail.
     */
    static void sharesAndShowsTrackInfo(Activity screen, String track, String description) throws Exception {
        Audio226286Test.chooseFromRowMenu(screen, track, "Share");
        assertEquals("Listening to " + track, Audio226286Test.sharedText());
        Audio226286Test.chooseFromRowMenu(screen, track, "Track info");
        assertEquals(List.of(track, description), Audio226286Test.shownDialogTexts());
    }

    /**
     * Rotating while a bundled track's info is read shows that info, also while the screen's list
     * has not come back from its playlist manager.
     */
    static void rotatingWhileTrackInfoLoadsShowsIt(ActivityController<? extends Activity> controller, String track,
            String description) throws Exception {
        // The rotation follows the menu choice directly, with no idle between them.
        Audio226286Test.pickFromRowMenu(controller.get(), track, "Track info");
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The device part: Android shows the progress dialog (3) that was showing again.
        controller.get().showDialog(3);
        assertEquals(List.of(track, description), Audio226286Test.shownDialogTexts());
    }

    /** Tells the screen that its playlist manager is loading its list, as for a list with remote tracks. */
    static void loadingTheList(Activity screen) {
        // The preferences name is the screen's own class name plus ".PlaylistManager", so each
        // screen has its own file; commit writes it synchronously, so the value is in place before
        // the next step.
        screen.getSharedPreferences(screen.getClass().getName() + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
    }

    /**
     * External storage is mounted and both permissions granted before the menu item is chosen by
     * its string resource. waitFor is given the condition that a default ringtone URI exists, and
     * the bytes behind that URI must equal the bundled asset.
     */
    static void setsTheTrackAsRingtone(Activity screen, String track, String file) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio226286Test.chooseFromRowMenu(screen, track, screen.getString(R.string.audio_context_menu_ringtone));
        Audio226286Test.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);
        // Both streams close even when the comparison fails; each is read whole, so the comparison
        // covers length as well as content.
        try (InputStream copy = screen.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
                InputStream asset = screen.getAssets().open(file)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void listsAndPlaysItsTracks() throws Exception {
        // Playlist 1: Morning Bell is first, with its description shown in the list, and Evening
        // Chime second.
        listsAndPlaysItsTracks(open().get(), "Playlist 1", "Morning Bell", "A spoken morning bell.", "Evening Chime");
    }

    @Test
    public void rotatingAndReopeningKeepTheTrackAndThePlayer() throws Exception {
        // Passes the opener itself, since this step opens the screen twice.
        rotatingAndReopeningKeepTheTrackAndThePlayer(Audio226276Test::open, "Evening Chime");
    }

    @Test
    public void storesShuffleAndRepeat() throws Exception {
        storesShuffleAndRepeat(Audio226276Test::open);
    }

    @Test
    public void sharesAndShowsTrackInfo() throws Exception {
        // Evening Chime is expected to show only its title and this description.
        sharesAndShowsTrackInfo(open().get(), "Evening Chime", "A spoken evening chime.");
    }

    @Test
    public void setsTheTrackAsRingtone() throws Exception {
        // The ringtone's bytes must match the bundled morning_bell.ogg asset.
        setsTheTrackAsRingtone(open().get(), "Morning Bell", "morning_bell.ogg");
    }
}
