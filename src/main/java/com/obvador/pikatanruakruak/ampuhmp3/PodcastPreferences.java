/*
 * Activity that hosts PodcastPreferencesFragment with a toolbar action bar whose up button closes
 * the screen. It tells AdLoader when it stops, and a static method reads the default play mode
 * preference.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Host Activity for the preference screens.
 */
public class PodcastPreferences extends AppCompatActivity {

    /**
     * Null when the layout has no toolbar view; in that case no support action bar is set from it.
     */
    protected Toolbar toolbar;

    /**
     * Returns the PlayerType stored in the DEFAULT_PLAY_MODE preference.
     *
     * @param context - Context object.
     * @return the stored PlayerType, STREAM when nothing is stored or no
     * preferences are available
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType playerType = PlayerType.STREAM;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            // The default only covers a missing key. A stored string that names no PlayerType
            // constant makes valueOf throw IllegalArgumentException.
            String modeString = preferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            playerType = PlayerType.valueOf(modeString);
        }

        return playerType;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.podcast_preferences_layout);

        // This runs on every onCreate, including recreation, so a restored fragment is replaced by
        // a new instance.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // After finish, the super call still runs and its result is returned.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // AdLoader is told only after the activity's own stop handling has finished.
        AdLoader.onActivityStopped(this);
    }


}
