/*
 * Runs the shared job steps of Audio226276Test on the Audio226278 screen with Playlist 3 data. It
 * adds two track-info steps, which Audio226280Test calls with its own screen, track and file: one
 * for a tagged bundled file and one for a file that cannot be opened. Both steps read
 * Audio226286Test.player or its helpers, so the screen must already be open when they run.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The Audio226278 screen's jobs, run from the home screen on its shipped tracks by the steps of
 * Audio226276Test; its own track info steps serve Audio226280Test too.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226278Test {

    /**
     * Package-private so that other test classes can open this screen too; it idles before
     * returning.
     */
    static ActivityController<Audio226278> open() throws Exception {
        ActivityController<Audio226278> screen = Audio226286Test.open(Audio226278.class, R.string.Audio226278_activity_title);
        Audio226286Test.idle();
        return screen;
    }

    @Test
    public void listsAndPlaysItsTracks() throws Exception {
        // Playlist 3: track 1 with its description in the list, then track 2.
        Audio226276Test.listsAndPlaysItsTracks(open().get(), "Playlist 3", "Playlist 3, track 1",
                "The first spoken track of playlist 3.", "Playlist 3, track 2");
    }

    @Test
    public void rotatingAndReopeningKeepTheTrackAndThePlayer() throws Exception {
        Audio226276Test.rotatingAndReopeningKeepTheTrackAndThePlayer(Audio226278Test::open, "Playlist 3, track 2");
    }

    @Test
    public void storesShuffleAndRepeat() throws Exception {
        Audio226276Test.storesShuffleAndRepeat(Audio226278Test::open);
    }

    @Test
    public void sharesAndShowsTrackInfo() throws Exception {
        Audio226276Test.sharesAndShowsTrackInfo(open().get(), "Playlist 3, track 2",
                "The second spoken track of playlist 3.");
    }

    @Test
    public void setsTheTrackAsRingtone() throws Exception {
        Audio226276Test.setsTheTrackAsRingtone(open().get(), "Playlist 3, track 1", "audio226278_1.ogg");
    }

    /**
     * Tags the bundled file before choosing Track info. The dialog must then list the title, the
     * artist label, the three tag values Ampuh Band, Sample Sounds and 2024, and the description,
     * in that order and nothing more.
     */
    static void trackInfoShowsTheFilesTagsAndTheDescription(Activity screen, String track, String file,
            String description) throws Exception {
        Audio226286Test.tagBundledFile(file);
        Audio226286Test.chooseFromRowMenu(screen, track, "Track info");
        assertEquals(List.of(track, screen.getString(R.string.artist), "Ampuh Band", "Sample Sounds", "2024", description),
                Audio226286Test.shownDialogTexts());
    }

    /** A bundled track whose file cannot be opened: the list names a file that the app does not bundle. */
    static void trackInfoOfAFileThatCannotBeOpenedShowsTitleAndDescription(Activity screen, String track, String file,
            String description) throws Exception {
        // Looks up the item by its file on the shared player's playlist and points its url at
        // missing.ogg, leaving its title and description untouched; the dialog must then show only
        // those two texts.
        Playlist playlist = Audio226286Test.player.getPlaylist();
        playlist.getItem(playlist.indexOf(file)).url = "missing.ogg";
        Audio226286Test.chooseFromRowMenu(screen, track, "Track info");
        assertEquals(List.of(track, description), Audio226286Test.shownDialogTexts());
    }

    @Test
    public void trackInfoShowsTheFilesTagsAndTheDescription() throws Exception {
        // Track 2 of Playlist 3, whose bundled file is audio226278_2.ogg.
        trackInfoShowsTheFilesTagsAndTheDescription(open().get(), "Playlist 3, track 2", "audio226278_2.ogg",
                "The second spoken track of playlist 3.");
    }

    @Test
    public void trackInfoOfAFileThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        // The same track and file as above, but with the file's url replaced before the info is
        // read.
        trackInfoOfAFileThatCannotBeOpenedShowsTitleAndDescription(open().get(), "Playlist 3, track 2", "audio226278_2.ogg",
                "The second spoken track of playlist 3.");
    }
}
