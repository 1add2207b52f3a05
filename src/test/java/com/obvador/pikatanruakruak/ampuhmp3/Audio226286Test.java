package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio226286Test {

    static AudioService player;
    static final Map<String, Service> services = new HashMap<>();
    /** The screen's bind to the cache service, which Robolectric also lists as a started service. */
    static final Intent CACHE_BIND = new Intent().setClassName(
            AudioCacheService.class.getPackage().getName(), AudioCacheService.class.getName());

    /**
     * Opens the screen from the home screen's entry, as a user would. The device part: the
     * services that the screen binds run, and a bind to them connects.
     */
    static ActivityController<Audio226286> open() throws Exception {
        Activity home = AppStart.launch().get();
        services.clear();
        player = service(AudioService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(home, AudioService.class), player.onBind(null));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                CACHE_BIND, new ComponentName(home, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        ListView list = home.findViewById(R.id.dashboard_list);
        int position = AppStart.shownTexts(home).indexOf(home.getString(R.string.Audio226286_activity_title)) - 1;
        list.performItemClick(list.getChildAt(position), position, position);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<Audio226286> screen = Robolectric.buildActivity(Audio226286.class, started).setup();
        // A list with remote tracks comes from the playlist manager, in the background.
        waitFor(() -> screen.get().trackList.getAdapter() != null && screen.get().trackList.getAdapter().getItemCount() > 0);
        return screen;
    }

    /** The running service of that class; like Android, one instance per class. */
    static <T extends Service> T service(Class<T> type) {
        return type.cast(services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type).create().get()));
    }

    /** Hands the intents that the app started to their services, and runs the main looper. */
    static void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.filterEquals(CACHE_BIND)) continue;
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .onStartCommand(intent, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the app, its services and their background work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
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
