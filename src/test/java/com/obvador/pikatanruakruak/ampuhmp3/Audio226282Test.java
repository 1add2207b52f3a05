package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Audio226282 screen ("Playlist 6"), opened from the home screen, through the steps that
 * Audio226283Test checks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226282Test {

    @Test
    public void opensListsItsTracksAndDrivesThePlayer() throws Exception {
        Audio226282 screen = Audio226283Test.open(Audio226282.class, R.string.Audio226282_activity_title);
        assertEquals("Playlist 6", screen.getTitle().toString());
        Audio226283Test.playerFollowsTheScreen(screen, "Playlist 6, track 1", "Playlist 6, track 2");
    }

    @Test
    public void storesModesSharesShowsTrackInfoAndSetsTheAlarmSound() throws Exception {
        Audio226282 screen = Audio226283Test.open(Audio226282.class, R.string.Audio226282_activity_title);
        Audio226283Test.modesShareTrackInfoAndAlarm(screen, "Playlist 6, track 1", "Playlist 6, track 2");
    }
}
