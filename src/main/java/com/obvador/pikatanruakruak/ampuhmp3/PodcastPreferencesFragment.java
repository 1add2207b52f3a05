/*
 * Fragment that loads the podcast preference screen from its XML resource once the base fragment
 * is created.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.os.Bundle;

/**
 * The preferences that PodcastPreferences shows, from R.xml.podcast_preferences.
 */
public class PodcastPreferencesFragment extends AndromoPreferencesFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_preferences);
	}
}
