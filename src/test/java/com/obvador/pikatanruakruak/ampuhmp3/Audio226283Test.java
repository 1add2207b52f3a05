/*
 * Runs the shared job steps of Audio226276Test on the Audio226283 screen with Playlist 7 data and
 * adds three checks of its own. The first is that the info dialog names the chosen track even
 * while another track plays and files cannot be found. The second is that the elapsed time view
 * blinks only while paused, checked by advancing the main looper in fixed steps. The third is how
 * the playlist manager reports a failed EXPAND and a cancelled one.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Audio226283 screen's jobs, run from the home screen on its shipped tracks by the steps of
 * Audio226276Test, and the two slips mended in it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226283Test {

    /**
     * Opens Audio226283 with its title resource and idles before returning.
     */
    static ActivityController<Audio226283> open() throws Exception {
        ActivityController<Audio226283> screen = Audio226286Test.open(Audio226283.class, R.string.Audio226283_activity_title);
        Audio226286Test.idle();
        return screen;
    }

    @Test
    public void listsAndPlaysItsTracks() throws Exception {
        // Playlist 7: track 1 with its description in the list, then track 2.
        Audio226276Test.listsAndPlaysItsTracks(open().get(), "Playlist 7", "Playlist 7, track 1",
                "A spoken announcement of track 1, with its own artist, album and year.", "Playlist 7, track 2");
    }

    @Test
    public void rotatingAndReopeningKeepTheTrackAndThePlayer() throws Exception {
        Audio226276Test.rotatingAndReopeningKeepTheTrackAndThePlayer(Audio226283Test::open, "Playlist 7, track 2");
    }

    @Test
    public void storesShuffleAndRepeat() throws Exception {
        Audio226276Test.storesShuffleAndRepeat(Audio226283Test::open);
    }

    @Test
    public void sharesAndShowsTrackInfo() throws Exception {
        Audio226276Test.sharesAndShowsTrackInfo(open().get(), "Playlist 7, track 2",
                "A spoken announcement of track 2.");
    }

    @Test
    public void setsTheTrackAsRingtone() throws Exception {
        Audio226276Test.setsTheTrackAsRingtone(open().get(), "Playlist 7, track 1", "audio226283_1.ogg");
    }

    /** A track whose file can't be opened shows its own title and description in the info dialog. */
    @Test
    public void trackInfoOfAnUnreadableTrackShowsThatTrack() throws Exception {
        Audio226283 screen = open().get();
        // Track 1 plays before the folder of the player's playlist is set to missing, so the info
        // is asked for a track other than the one playing, and its file cannot be found.
        Audio226286Test.tapRow(screen, "Playlist 7, track 1");
        Audio226286Test.player.getPlaylist().folder = "missing";
        Audio226286Test.chooseFromRowMenu(screen, "Playlist 7, track 2", screen.getString(R.string.audio_context_menu_track_info));
        // Reads the title and description views of the latest dialog, so the check is that the
        // dialog names track 2 and not the playing track 1.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Playlist 7, track 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A spoken announcement of track 2.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    /** The elapsed time blinks while paused and stays shown while playing. */
    @Test
    public void elapsedTimeBlinksOnlyWhilePaused() throws Exception {
        Audio226283 screen = open().get();
        View time = screen.findViewById(R.id.time_current);
        Audio226286Test.tapRow(screen, "Playlist 7, track 1");
        Audio226286Test.click(screen, R.id.pause);
        // Over four steps of 300 ms, 1200 ms in all, hidden records whether the view was ever not
        // visible; one hidden moment is enough, since the step at which it blinks off is not
        // pinned down.
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            hidden |= time.getVisibility() != View.VISIBLE;
        }
        assertTrue(hidden);
        Audio226286Test.click(screen, R.id.play);
        // After play, the view must be visible at each of the four 300 ms steps.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    /**
     * The playlist manager reports an expand without its track lists as an error, and an expand
     * after a cancel once, as cancelled.
     */
    @Test
    public void theManagerReportsAFailedAndACancelledExpandOnce() throws Exception {
        // The screen is opened but its controller is not kept; the manager is driven directly
        // after this.
        open();
        // Sets an empty Playlist 7 as the manager's list, so EXPAND has no track lists to work
        // with.
        Audio226283_PlaylistManager.setPlaylist(new Playlist("list", "Playlist 7", List.of()));
        // A lone EXPAND must give ERROR_EXPANDING followed by ERROR_SAVING.
        assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"),
                Audio226286Test.managerBroadcasts(Audio226283_PlaylistManager.class, new Intent("EXPAND")));
        // CANCEL followed by EXPAND in one call must give CANCELLED_EXPANDING once, then
        // ERROR_SAVING, and no ERROR_EXPANDING.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING", "ERROR ERROR_SAVING"), Audio226286Test.managerBroadcasts(
                Audio226283_PlaylistManager.class, new Intent("CANCEL"), new Intent("EXPAND")));
    }
}
