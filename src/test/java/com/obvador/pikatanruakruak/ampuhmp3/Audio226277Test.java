/*
 * Runs the shared job steps of Audio226276Test on the Audio226277 screen with Playlist 2 data
 * (River Song, then Night Train), each test passing either a freshly opened screen or this class's
 * opener. It also checks that track info still shows after a rotation while the screen's list is
 * loading.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The Audio226277 screen's jobs, run from the home screen on its shipped tracks, as
 * Audio226276Test runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226277Test {

    /**
     * Opens Audio226277 with its title resource and idles before returning; unlike the sibling
     * openers, this one is private.
     */
    private static ActivityController<Audio226277> open() throws Exception {
        ActivityController<Audio226277> screen = Audio226286Test.open(Audio226277.class, R.string.Audio226277_activity_title);
        Audio226286Test.idle();
        return screen;
    }

    @Test
    public void listsAndPlaysItsTracks() throws Exception {
        Audio226276Test.listsAndPlaysItsTracks(open().get(), "Playlist 2", "River Song", "A spoken river song.", "Night Train");
    }

    @Test
    public void rotatingAndReopeningKeepTheTrackAndThePlayer() throws Exception {
        // Passes the opener itself, since this step opens the screen twice.
        Audio226276Test.rotatingAndReopeningKeepTheTrackAndThePlayer(Audio226277Test::open, "Night Train");
    }

    @Test
    public void storesShuffleAndRepeat() throws Exception {
        Audio226276Test.storesShuffleAndRepeat(Audio226277Test::open);
    }

    @Test
    public void sharesAndShowsTrackInfo() throws Exception {
        Audio226276Test.sharesAndShowsTrackInfo(open().get(), "Night Train", "A spoken night train.");
    }

    @Test
    public void setsTheTrackAsRingtone() throws Exception {
        Audio226276Test.setsTheTrackAsRingtone(open().get(), "River Song", "river_song.ogg");
    }

    @Test
    public void rotatingWhileTrackInfoLoadsShowsIt() throws Exception {
        ActivityController<Audio226277> controller = open();
        // Marks the list as loading before the rotation step, so the info dialog is checked while
        // the list has not come back.
        Audio226276Test.loadingTheList(controller.get());
        Audio226276Test.rotatingWhileTrackInfoLoadsShowsIt(controller, "Night Train", "A spoken night train.");
    }
}
