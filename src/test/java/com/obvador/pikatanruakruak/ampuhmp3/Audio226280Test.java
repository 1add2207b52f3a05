package com.obvador.pikatanruakruak.ampuhmp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Audio226280 screen, opened from the home screen, runs its jobs by Audio226278Test's steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226280Test {
    static final String FIRST = "Playlist 4, track 1";
    static final String SECOND = "Playlist 4, track 2";

    static Audio226280 open() throws Exception {
        return Audio226278Test.open(Audio226280.class, R.string.Audio226280_activity_title);
    }

    @Test
    public void listsItsTracksAndTheControlsDriveThePlayer() throws Exception {
        Audio226278Test.controlsDriveThePlayer(open(), FIRST, SECOND);
    }

    @Test
    public void modesAreStoredAndShareSendsTheTrack() throws Exception {
        Audio226278Test.modesAreStoredAndShareSendsTheTrack(open(), FIRST, SECOND);
    }

    /** Its info for a bundled track is the track's own tags; these tracks have none. */
    @Test
    public void rowMenuShowsTrackInfoAndSetsTheRingtone() throws Exception {
        Audio226278Test.rowMenuShowsTrackInfoAndSetsTheRingtone(open(), SECOND, null);
    }
}
