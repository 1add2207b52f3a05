package com.obvador.pikatanruakruak.ampuhmp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Audio226284 screen's jobs, run from the home screen on its shipped tracks by the steps of
 * Audio226276Test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226284Test {

    static ActivityController<Audio226284> open() throws Exception {
        ActivityController<Audio226284> screen = Audio226286Test.open(Audio226284.class, R.string.Audio226284_activity_title);
        Audio226286Test.idle();
        return screen;
    }

    @Test
    public void listsAndPlaysItsTracks() throws Exception {
        Audio226276Test.listsAndPlaysItsTracks(open().get(), "Playlist 8", "Playlist 8, track 1",
                "A spoken announcement of track 1, with its own artist, album and year.", "Playlist 8, track 2");
    }

    @Test
    public void rotatingAndReopeningKeepTheTrackAndThePlayer() throws Exception {
        Audio226276Test.rotatingAndReopeningKeepTheTrackAndThePlayer(Audio226284Test::open, "Playlist 8, track 2");
    }

    @Test
    public void storesShuffleAndRepeat() throws Exception {
        Audio226276Test.storesShuffleAndRepeat(Audio226284Test::open);
    }

    @Test
    public void sharesAndShowsTrackInfo() throws Exception {
        Audio226276Test.sharesAndShowsTrackInfo(open().get(), "Playlist 8, track 2",
                "A spoken announcement of track 2.");
    }

    @Test
    public void setsTheTrackAsRingtone() throws Exception {
        Audio226276Test.setsTheTrackAsRingtone(open().get(), "Playlist 8, track 1", "audio226284_1.ogg");
    }
}
