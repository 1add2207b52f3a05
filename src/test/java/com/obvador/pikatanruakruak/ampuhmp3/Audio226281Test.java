/*
 * Runs the shared job steps of Audio226276Test on the Audio226281 screen with Playlist 5 data,
 * opening a new screen for each step and passing this class's opener where a step opens the screen
 * twice.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Audio226281 screen's jobs, run from the home screen on its shipped tracks by the steps of
 * Audio226276Test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226281Test {

    /**
     * Opens Audio226281 with its title resource and idles before returning.
     */
    static ActivityController<Audio226281> open() throws Exception {
        ActivityController<Audio226281> screen = Audio226286Test.open(Audio226281.class, R.string.Audio226281_activity_title);
        Audio226286Test.idle();
        return screen;
    }

    @Test
    public void listsAndPlaysItsTracks() throws Exception {
        // Playlist 5: track 1 with its description in the list, then track 2.
        Audio226276Test.listsAndPlaysItsTracks(open().get(), "Playlist 5", "Playlist 5, track 1",
                "A spoken announcement of track 1.", "Playlist 5, track 2");
    }

    @Test
    public void rotatingAndReopeningKeepTheTrackAndThePlayer() throws Exception {
        // Passes the opener itself, since this step opens the screen twice.
        Audio226276Test.rotatingAndReopeningKeepTheTrackAndThePlayer(Audio226281Test::open, "Playlist 5, track 2");
    }

    @Test
    public void storesShuffleAndRepeat() throws Exception {
        Audio226276Test.storesShuffleAndRepeat(Audio226281Test::open);
    }

    @Test
    public void sharesAndShowsTrackInfo() throws Exception {
        Audio226276Test.sharesAndShowsTrackInfo(open().get(), "Playlist 5, track 2",
                "A spoken announcement of track 2.");
    }

    @Test
    public void setsTheTrackAsRingtone() throws Exception {
        // The ringtone's bytes must match the bundled audio226281_track1.ogg asset.
        Audio226276Test.setsTheTrackAsRingtone(open().get(), "Playlist 5, track 1", "audio226281_track1.ogg");
    }
}
