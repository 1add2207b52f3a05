/*
 * Runs the shared job steps of Audio226276Test on the Audio226284 screen with Playlist 8 data. It
 * also drives the screen's playlist manager through a full LOAD and EXPAND: an empty saved list is
 * loaded and then filled from four array resources, and the result is read back through the
 * manager's current playlist. Finally it checks that track info shows after a rotation while the
 * list is loading.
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
 * The Audio226284 screen's jobs, run from the home screen on its shipped tracks by the steps of
 * Audio226276Test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226284Test {

    /**
     * Opens Audio226284 with its title resource and idles before returning.
     */
    static ActivityController<Audio226284> open() throws Exception {
        ActivityController<Audio226284> screen = Audio226286Test.open(Audio226284.class, R.string.Audio226284_activity_title);
        Audio226286Test.idle();
        return screen;
    }

    @Test
    public void listsAndPlaysItsTracks() throws Exception {
        // Playlist 8: track 1 with its description in the list, then track 2.
        Audio226276Test.listsAndPlaysItsTracks(open().get(), "Playlist 8", "Playlist 8, track 1",
                "A spoken announcement of track 1, with its own artist, album and year.", "Playlist 8, track 2");
    }

    @Test
    public void rotatingAndReopeningKeepTheTrackAndThePlayer() throws Exception {
        // Passes the opener itself, since this step opens the screen twice.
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

    /** The playlist manager loads a stored list and expands it into the screen's tracks. */
    @Test
    public void theManagerLoadsAndExpandsTheList() throws Exception {
        // Saves a Playlist with no tracks, so any titles found after EXPAND can only have come
        // from the array resources.
        new Playlist.PlaylistLoader(new Playlist("list", "Playlist 8", List.of())).save(RuntimeEnvironment.getApplication(), "Audio226284_playlist.json");
        // Each extra key below is this prefix followed by the extra's name.
        String extra = "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.";
        // LOAD names the saved file, and EXPAND gives the resource ids of the four arrays: files,
        // titles, descriptions and track types. The result must be PLAYLIST_LOADED,
        // PLAYLIST_EXPANDED, then ERROR_SAVING, in that order.
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "ERROR ERROR_SAVING"),
                Audio226286Test.managerBroadcasts(Audio226284_PlaylistManager.class,
                        new Intent("LOAD").putExtra(extra + "FILENAME", "Audio226284_playlist.json"),
                        new Intent("EXPAND").putExtra(extra + "FILES_RES_ID", R.array.Audio226284_track_files)
                                .putExtra(extra + "TITLES_RES_ID", R.array.Audio226284_track_titles)
                                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio226284_track_descriptions)
                                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio226284_track_types)));
        // Item 1, the second when counting from 0, must carry the second title, which shows that
        // EXPAND built the items from the arrays.
        assertEquals("Playlist 8, track 2", Audio226284_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }

    @Test
    public void rotatingWhileTrackInfoLoadsShowsIt() throws Exception {
        ActivityController<Audio226284> controller = open();
        // Marks the list as loading before the rotation step, so the info dialog is checked while
        // the list has not come back.
        Audio226276Test.loadingTheList(controller.get());
        Audio226276Test.rotatingWhileTrackInfoLoadsShowsIt(controller, "Playlist 8, track 2", "A spoken announcement of track 2.");
    }
}
