package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeChosenOnTheScreenIsTheDefaultPlayMode() {
        PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Preferences", screen.getActionBar().getTitle().toString());
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        System.out.println(java.util.Arrays.toString(playMode.getEntries()));
        playMode.setValue(playMode.getEntryValues()[0].toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
