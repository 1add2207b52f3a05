package com.obvador.pikatanruakruak.ampuhmp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Audio226277 screen's jobs, run from the home screen on its shipped tracks, as
 * Audio226276Test runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226277Test {

    private static Audio226277 open() throws Exception {
        return Audio226276Test.open(Audio226277.class, R.string.Audio226277_activity_title);
    }

    @Test
    public void listsAndPlaysItsTracks() throws Exception {
        Audio226276Test.listsAndPlaysItsTracks(open(), "Playlist 2", "River Song", "A spoken river song.", "Night Train");
    }

    @Test
    public void storesShuffleAndRepeat() throws Exception {
        Audio226276Test.storesShuffleAndRepeat(open());
    }

    @Test
    public void sharesAndShowsTrackInfo() throws Exception {
        Audio226276Test.sharesAndShowsTrackInfo(open(), "Night Train", "A spoken night train.");
    }

    @Test
    public void setsTheTrackAsRingtone() throws Exception {
        Audio226276Test.setsTheTrackAsRingtone(open(), "River Song", "river_song.ogg");
    }
}
