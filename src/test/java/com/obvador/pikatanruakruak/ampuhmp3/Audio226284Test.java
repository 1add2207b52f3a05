package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Audio226284 screen ("Playlist 8"), opened from the home screen, does the jobs that
 * Audio226283Test checks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226284Test {

    @Test
    public void opensListsItsTracksAndDrivesThePlayer() throws Exception {
        Audio226284 screen = Audio226283Test.open(Audio226284.class, R.string.Audio226284_activity_title);
        assertEquals("Playlist 8", screen.getTitle().toString());
        Audio226283Test.playerFollowsTheScreen(screen, "Playlist 8, track 1", "Playlist 8, track 2");
    }

    @Test
    public void storesModesSharesShowsTrackInfoAndSetsTheAlarmSound() throws Exception {
        Audio226284 screen = Audio226283Test.open(Audio226284.class, R.string.Audio226284_activity_title);
        Audio226283Test.modesShareTrackInfoAndAlarm(screen, "Playlist 8, track 1", "Playlist 8, track 2");
    }
}
