/*
 * Runs the shared job steps of Audio226276Test and the track-info steps of Audio226278Test on the
 * Audio226280 screen with Playlist 4 data. It then drives the screen's playlist manager directly:
 * an empty list is saved to a file, and a LOAD of that file must be reported as a failure. The
 * manager test does not open the screen and depends only on the saved file and on the broadcasts
 * that Audio226286Test.managerBroadcasts collects.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The Audio226280 screen's jobs, run from the home screen on its shipped tracks by the steps of
 * Audio226276Test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226280Test {

    /**
     * Opens Audio226280 with its title resource and idles before returning.
     */
    static ActivityController<Audio226280> open() throws Exception {
        ActivityController<Audio226280> screen = Audio226286Test.open(Audio226280.class, R.string.Audio226280_activity_title);
        Audio226286Test.idle();
        return screen;
    }

    @Test
    public void listsAndPlaysItsTracks() throws Exception {
        // Playlist 4: track 1 with its description in the list, then track 2.
        Audio226276Test.listsAndPlaysItsTracks(open().get(), "Playlist 4", "Playlist 4, track 1",
                "The first spoken track of playlist 4.", "Playlist 4, track 2");
    }

    @Test
    public void rotatingAndReopeningKeepTheTrackAndThePlayer() throws Exception {
        Audio226276Test.rotatingAndReopeningKeepTheTrackAndThePlayer(Audio226280Test::open, "Playlist 4, track 2");
    }

    @Test
    public void storesShuffleAndRepeat() throws Exception {
        Audio226276Test.storesShuffleAndRepeat(Audio226280Test::open);
    }

    @Test
    public void sharesAndShowsTrackInfo() throws Exception {
        Audio226276Test.sharesAndShowsTrackInfo(open().get(), "Playlist 4, track 2",
                "The second spoken track of playlist 4.");
    }

    @Test
    public void setsTheTrackAsRingtone() throws Exception {
        Audio226276Test.setsTheTrackAsRingtone(open().get(), "Playlist 4, track 1", "audio226280_1.ogg");
    }

    @Test
    public void trackInfoShowsTheFilesTagsAndTheDescription() throws Exception {
        // Tags audio226280_2.ogg and expects the tags and the description in the info dialog of
        // track 2.
        Audio226278Test.trackInfoShowsTheFilesTagsAndTheDescription(open().get(), "Playlist 4, track 2", "audio226280_2.ogg",
                "The second spoken track of playlist 4.");
    }

    @Test
    public void trackInfoOfAFileThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        // Points track 2's file at one that does not exist and expects only its title and
        // description.
        Audio226278Test.trackInfoOfAFileThatCannotBeOpenedShowsTitleAndDescription(open().get(), "Playlist 4, track 2",
                "audio226280_2.ogg", "The second spoken track of playlist 4.");
    }

    /** A stored list without tracks is reported as not loaded, with the reason, and no load stays under way. */
    @Test
    public void aStoredListWithoutTracksIsNotLoaded() throws Exception {
        // Saves a Playlist with no tracks into Audio226280_playlist.json, so the manager's LOAD
        // reads a list that is empty.
        new Playlist.PlaylistLoader(new Playlist("list", "Playlist 4", List.of())).save(RuntimeEnvironment.getApplication(), "Audio226280_playlist.json");
        // The LOAD intent names the saved file through EXTRA_FILENAME. The result must be exactly
        // PLAYLIST_NOT_LOADED with ERROR_LOADING, then ERROR with ERROR_SAVING, in that order, and
        // no other broadcast.
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_SAVING"),
                Audio226286Test.managerBroadcasts(Audio226280_PlaylistManager.class, new Intent("LOAD")
                        .putExtra(Audio226280_PlaylistManager.EXTRA_FILENAME, "Audio226280_playlist.json")));
    }
}
