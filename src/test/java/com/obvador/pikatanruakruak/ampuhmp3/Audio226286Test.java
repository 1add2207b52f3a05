package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio226286Test {

    static AudioService player;

    /**
     * Opens the screen from the home screen's entry, as a user would. The device part: the
     * player service runs, and a bind to it connects.
     */
    static ActivityController<Audio226286> open() throws Exception {
        Activity home = AppStart.launch().get();
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(home, AudioService.class), player.onBind(null));
        ListView list = home.findViewById(R.id.dashboard_list);
        int position = AppStart.shownTexts(home).indexOf(home.getString(R.string.Audio226286_activity_title)) - 1;
        list.performItemClick(list.getChildAt(position), position, position);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<Audio226286> screen = Robolectric.buildActivity(Audio226286.class, started).setup();
        idle();
        return screen;
    }

    /** Hands the intents that the app started to the player service, and runs the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensWithItsTitleAndListsItsTracks() throws Exception {
        Audio226286 screen = open().get();
        List<String> texts = AppStart.shownTexts(screen);
        System.out.println(texts);
        assertEquals("Playlist 9", screen.getTitle().toString());
        assertTrue(texts.containsAll(List.of("Chime", "A short rising chime.", "Voice", "A spoken greeting.", "Tone")));
    }
}
