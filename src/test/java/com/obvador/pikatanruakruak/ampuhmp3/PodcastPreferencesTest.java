/*
 * A Robolectric test of the podcast preferences screen, reached the way a user reaches it: from
 * the audio screen's options menu, using the activity intent that the menu started. It opens the
 * first preference's choice dialog and picks the first choice. It then checks the value stored in
 * default shared preferences against what getDefaultPlayMode returns. Finally, up finishes the
 * screen.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeChosenOnTheScreenIsTheDefaultPlayMode() throws Exception {
        Audio226286 audio = Audio226286Test.open().get();
        shadowOf(audio).clickMenuItem(R.id.options_menu_preferences);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        // The looper is idled so the preference fragment is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Preferences", screen.getActionBar().getTitle().toString());
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // Clicking position 0 of the preference screen opens the dialog of its first preference,
        // the play-mode list.
        fragment.getPreferenceScreen().onItemClick(null, null, 0, 0);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first choice's label is "Stream", and "STREAM" is the value stored for it.
        assertEquals("Stream", choices.getAdapter().getItem(0).toString());
        choices.performItemClick(null, 0, 0);
        // The looper is idled so the choice is written before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(screen).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        // The up menu item is passed straight to the screen's options handler.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
