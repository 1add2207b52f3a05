package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Audio226281 screen ("Playlist 5"), opened from the home screen, through the steps that
 * Audio226283Test checks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226281Test {

    @Test
    public void opensListsItsTracksAndDrivesThePlayer() throws Exception {
        Audio226281 screen = Audio226283Test.open(Audio226281.class, R.string.Audio226281_activity_title);
        assertEquals("Playlist 5", screen.getTitle().toString());
        Audio226283Test.playerFollowsTheScreen(screen, "Playlist 5, track 1", "Playlist 5, track 2");
    }

    @Test
    public void storesModesSharesShowsTrackInfoAndSetsTheAlarmSound() throws Exception {
        Audio226281 screen = Audio226283Test.open(Audio226281.class, R.string.Audio226281_activity_title);
        Audio226283Test.modesShareTrackInfoAndAlarm(screen, "Playlist 5, track 1", "Playlist 5, track 2");
    }
}
