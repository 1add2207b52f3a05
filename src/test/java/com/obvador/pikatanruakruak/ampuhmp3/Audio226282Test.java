/*
 * Runs the shared job steps of Audio226276Test on the Audio226282 screen with Playlist 6 data,
 * opening a new screen for each step and passing this class's opener where a step opens the screen
 * twice.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Audio226282 screen's jobs, run from the home screen on its shipped tracks by the steps of
 * Audio226276Test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226282Test {

    /**
     * Opens Audio226282 with its title resource and idles before returning.
     */
    static ActivityController<Audio226282> open() throws Exception {
        ActivityController<Audio226282> screen = Audio226286Test.open(Audio226282.class, R.string.Audio226282_activity_title);
        Audio226286Test.idle();
        return screen;
    }

    @Test
    public void listsAndPlaysItsTracks() throws Exception {
        // Playlist 6: track 1 with its description in the list, then track 2.
        Audio226276Test.listsAndPlaysItsTracks(open().get(), "Playlist 6", "Playlist 6, track 1",
                "A spoken announcement of track 1.", "Playlist 6, track 2");
    }

    @Test
    public void rotatingAndReopeningKeepTheTrackAndThePlayer() throws Exception {
        // Passes the opener itself, since this step opens the screen twice.
        Audio226276Test.rotatingAndReopeningKeepTheTrackAndThePlayer(Audio226282Test::open, "Playlist 6, track 2");
    }

    @Test
    public void storesShuffleAndRepeat() throws Exception {
        Audio226276Test.storesShuffleAndRepeat(Audio226282Test::open);
    }

    @Test
    public void sharesAndShowsTrackInfo() throws Exception {
        Audio226276Test.sharesAndShowsTrackInfo(open().get(), "Playlist 6, track 2",
                "A spoken announcement of track 2.");
    }

    @Test
    public void setsTheTrackAsRingtone() throws Exception {
        // The ringtone's bytes must match the bundled audio226282_track1.ogg asset.
        Audio226276Test.setsTheTrackAsRingtone(open().get(), "Playlist 6, track 1", "audio226282_track1.ogg");
    }
}
