/*
 * Robolectric tests that drive the Audio226286 playback screen as a user would, by opening it from
 * the home screen list, tapping rows, pressing buttons and menu entries, and then checking both
 * the views and the AudioService state. The static helpers play the part of the device. `service`
 * keeps one instance per service class, `open` routes bind calls to those instances, and `idle`
 * hands started-service intents to them and runs the main looper. `waitFor` repeats `idle` with
 * real sleeps, because track lists and track info arrive from background work. Playback time moves
 * only with the looper clock, through `tapRow`, `click` and `playToEnd`.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio226286Test {

    /**
     * The AudioService that the latest `open` bound to the screen; tests read playback state and
     * position from it directly, and each `open` call sets it again.
     */
    static AudioService player;
    /**
     * Service instances keyed by class name, shared across tests and dropped by `service` once
     * they belong to an earlier test's application.
     */
    static final Map<String, Service> services = new HashMap<>();
    /**
     * Class names of services that `idle` delivered a start intent to; `open` keeps only these
     * when the previous screen goes away.
     */
    static final Set<String> startedServices = new HashSet<>();
    /** The screen's bind to the cache service, which Robolectric also lists as a started service. */
    static final Intent CACHE_BIND = new Intent().setClassName(
            AudioCacheService.class.getPackage().getName(), AudioCacheService.class.getName());

    /**
     * Opens the screen from the home screen's entry, as a user would. The device part: the
     * services that the screen binds run, and a bind to them connects.
     */
    static ActivityController<Audio226286> open() throws Exception {
        ActivityController<Audio226286> screen = open(Audio226286.class, R.string.Audio226286_activity_title);
        waitForTracks(screen);
        return screen;
    }

    /** Opens the audio screen of that class, whose home screen entry has that title. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, int title) throws Exception {
        // Each call launches a fresh home screen, so the entry click below always starts from the
        // dashboard.
        Activity home = AppStart.launch().get();
        // A service that was only bound ended when the screen went; a started one runs on.
        services.keySet().retainAll(startedServices);
        // Looked up before the bind is registered, so the screen and the test end up holding the
        // same AudioService object.
        player = service(AudioService.class);
        // Makes bindService for AudioService connect to this instance's binder instead of a
        // service Robolectric would create on its own.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(home, AudioService.class), player.onBind(null));
        // The cache service is registered by its exact intent; `idle` then skips that intent, so
        // the bind is not mistaken for a start.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                CACHE_BIND, new ComponentName(home, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        ListView list = home.findViewById(R.id.dashboard_list);
        // The row position is taken as one less than the title's index among the shown texts; for
        // example, a title at index 3 clicks row 2.
        int position = AppStart.shownTexts(home).indexOf(home.getString(title)) - 1;
        list.performItemClick(list.getChildAt(position), position, position);
        // The click only records the intent; the screen is then built from that intent, and setup
        // runs it through create, start and resume.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(type, started).setup();
    }

    /** A list with remote tracks comes from the playlist manager, in the background. */
    static void waitForTracks(ActivityController<Audio226286> screen) throws Exception {
        // A null adapter and an empty adapter both count as not ready, so the wait ends only once
        // at least one track row exists.
        waitFor(() -> screen.get().trackList.getAdapter() != null && screen.get().trackList.getAdapter().getItemCount() > 0);
    }

    /** The running service of that class; like Android, one instance per class and app run. */
    static <T extends Service> T service(Class<T> type) {
        // Robolectric gives each test a new application, so a stored service whose application
        // differs comes from an earlier test; all services and the started set are then rebuilt.
        if (services.values().stream().anyMatch(service -> service.getApplication() != RuntimeEnvironment.getApplication())) {
            services.clear();
            startedServices.clear();
        }
        // The first request for a class creates the service and runs its onCreate; later requests
        // return that same object until the next reset.
        return type.cast(services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type).create().get()));
    }

    /** Hands the intents that the app started to their services, and runs the main looper. */
    static void idle() {
        // Pending main-thread work runs first, so any startService calls it makes are queued
        // before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent as it returns it, so the loop hands every
        // started intent over once and stops at null.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.filterEquals(CACHE_BIND)) continue;
            startedServices.add(intent.getComponent().getClassName());
            try {
                // Every delivery uses flags 0 and start id 1.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Work posted by onStartCommand runs before the next intent is read, and any service
            // it starts is picked up by the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the app, its services and their background work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // The condition is checked before each round, with a 10000 ms wall-clock deadline and 20
        // ms sleeps that give background threads time between looper runs.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /**
     * Starts the playlist manager with these requests, then with a SAVE without a file name, whose
     * error comes once the manager has handled them all; what its broadcasts said meanwhile, one
     * "BROADCAST STATUS" each.
     */
    static List<String> managerBroadcasts(Class<? extends Service> manager, Intent... requests) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manager's simple name becomes part of every action, with underscores turned into
        // dots; for example, a class named A_B gives the prefix
        // "com.obvador.pikatanruakruak.ampuhmp3.A.B.".
        String prefix = "com.obvador.pikatanruakruak.ampuhmp3." + manager.getSimpleName().replace('_', '.') + ".";
        // Broadcasts sent before this call are left out by reading only from this index on.
        int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        for (Intent request : requests) {
            // Each request's short action is expanded in place, so "ADD" becomes the prefix plus
            // "action.ADD", and the request is addressed to the manager.
            app.startService(request.setAction(prefix + "action." + request.getAction()).setClass(app, manager));
        }
        app.startService(new Intent(prefix + "action.SAVE", null, app, manager));
        List<String> said = new ArrayList<>();
        waitFor(() -> {
            // The list is rebuilt on every poll, because all broadcasts since `before` are read
            // again each time.
            said.clear();
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().subList(before,
                    shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size())) {
                if (sent.getAction().startsWith(prefix)) {
                    // The prefix and "broadcast." are cut off and the STATUS extra is appended;
                    // for example, "…broadcast.ERROR" with status ERROR_SAVING gives "ERROR
                    // ERROR_SAVING", and a missing status gives just "ERROR".
                    said.add((sent.getAction().substring(prefix.length() + "broadcast.".length()) + " "
                            + sent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS")).replace(" null", ""));
                }
            }
            return said.contains("ERROR ERROR_SAVING");
        });
        return said;
    }

    @Test
    public void opensWithItsTitleAndListsItsTracks() throws Exception {
        Audio226286 screen = open().get();
        List<String> texts = AppStart.shownTexts(screen);
        System.out.println(texts);
        // The action bar shows the playlist's own title, not the dashboard entry text used to open
        // it.
        assertEquals("Playlist 9", screen.getTitle().toString());
        assertTrue(texts.containsAll(List.of("Chime", "A short rising chime.", "Voice", "A spoken greeting.", "Tone")));
    }

    /** Taps the row of the track with this title. */
    static void tapRow(Activity screen, String title) throws Exception {
        // The rows are taken to be the children of the recycler's first child, as `rowTitles` and
        // `pickFromRowMenu` also assume.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Every row with a matching title is clicked, so duplicate titles would start more
            // than one request.
            if (((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().equals(title)) {
                rows.getChildAt(i).performClick();
            }
        }
        // `idle` delivers the play request to the service, and the extra clock time lets the
        // player finish preparing and start playing.
        idle();
        ShadowLooper.idleMainLooper(AppStart.PREPARATION_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheControlsFollowThePlayer() throws Exception {
        Audio226286 screen = open().get();
        tapRow(screen, "Voice");
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Voice", player.getCurrentTitle());
        assertEquals("Voice", text(screen, R.id.track_title));
        // The total time comes from the track's 30 s duration, shown as minutes and seconds.
        assertEquals("0:30", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Only the looper clock moves, so the position and its display advance by about 2.5 s of
        // simulated playback.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(screen, R.id.time_current));
        // The seek bar counts milliseconds, and the delta of 500 accepts any progress from 1500 to
        // 2500.
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 500);
    }

    static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        idle();
        ShadowLooper.idleMainLooper(AppStart.PREPARATION_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** Lets the playing track run to its end, and the next one, if any, get ready. */
    static void playToEnd() {
        ShadowLooper.idleMainLooper(AppStart.TRACK_DURATION_MS, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(AppStart.PREPARATION_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    @Test
    public void theButtonsTheMenuAndTheSeekBarDriveThePlayer() throws Exception {
        Audio226286 screen = open().get();
        tapRow(screen, "Chime");
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Chime", player.getCurrentTitle());
        click(screen, R.id.next);
        assertEquals("Voice", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Chime", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag to 15000 ms would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        idle();
        assertEquals(15000, player.getPosition(), 100);
        assertEquals("0:15", text(screen, R.id.time_current));

        // Stop is reached only through the options menu, and it also clears the shown title and
        // brings back the play button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatAndShuffleModesSay() throws Exception {
        Audio226286 screen = open().get();
        int tracks = screen.trackList.getAdapter().getItemCount();
        // The last row's title is read from the adapter, so this test does not depend on how many
        // tracks the list has.
        String last = ((AudioItem) ((PlaylistAdapter) screen.trackList.getAdapter()).getItem(tracks - 1)).title;
        tapRow(screen, "Chime");
        playToEnd();
        assertEquals("repeat off: the next track", "Voice", player.getCurrentTitle());
        tapRow(screen, last);
        playToEnd();
        assertEquals("repeat off: the last track ends the list", AudioService.PlaybackState.Stopped,
                player.getPlaybackState());

        // Each tap on the repeat indicator moves one mode on: from off to one track, and on the
        // second tap below to all.
        click(screen, R.id.indicator_repeat);
        tapRow(screen, "Voice");
        playToEnd();
        assertEquals("repeat one", "Voice", player.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());

        click(screen, R.id.indicator_repeat);
        tapRow(screen, last);
        playToEnd();
        assertEquals("repeat all: the first track after the last", "Chime", player.getCurrentTitle());

        click(screen, R.id.indicator_shuffle);
        // The pass starts with the track that is already playing, so tracks minus one more endings
        // complete it.
        java.util.Set<String> played = new java.util.HashSet<>(List.of(player.getCurrentTitle()));
        for (int i = 0; i < tracks - 1; i++) {
            playToEnd();
            played.add(player.getCurrentTitle());
        }
        // The set reaches the track count only if no track repeats within the pass.
        assertEquals("shuffle: one pass plays each track once", tracks, played.size());

        click(screen, R.id.indicator_shuffle);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // With shuffle and repeat off, playing from Chime must follow the rows top to bottom until
        // the player stops, which holds only if Chime is the first row.
        assertEquals("shuffle off: the rows in order", rowTitles(screen), playedFrom(screen, "Chime"));
    }

    /** The titles of the list's rows, top to bottom. */
    static List<String> rowTitles(Activity screen) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Taps the row of the track with this title and lets each track end; what played until the player stopped. */
    static List<String> playedFrom(Activity screen, String title) throws Exception {
        tapRow(screen, title);
        List<String> played = new ArrayList<>();
        // At most 20 titles are collected, so a mode that never stops cannot loop forever; each
        // title is recorded before its track is played out.
        for (int i = 0; i < 20 && player.getPlaybackState() != AudioService.PlaybackState.Stopped; i++) {
            played.add(player.getCurrentTitle());
            playToEnd();
        }
        return played;
    }

    /** With repeat off, a shuffled list plays each track once from the tapped last row; the rows' order would stop there. */
    static void playsEachTrackOnceInShuffledOrder(Activity screen) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        List<String> rows = rowTitles(screen);
        // Starting from the last row matters: in row order with repeat off, playback would stop
        // after a single track.
        List<String> played = playedFrom(screen, rows.get(rows.size() - 1));
        assertEquals(played.toString(), rows.size(), played.size());
        // Together with the equal size checked above, equal sets mean each row's track played
        // exactly once.
        assertEquals(new HashSet<>(rows), new HashSet<>(played));
    }

    /** Long-presses the row of the track with this title and chooses the context menu entry. */
    static void chooseFromRowMenu(Activity screen, String title, String entry) throws Exception {
        pickFromRowMenu(screen, title, entry);
        idle();
    }

    /** Chooses the row's context menu entry, and lets nothing that it starts finish yet. */
    static void pickFromRowMenu(Activity screen, String title, String entry) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().equals(title)) {
                // A fresh context menu is filled by the row itself, as a long press would fill it,
                // and the entry is handed straight to the screen's context-item handler.
                ContextMenuBuilder menu = new ContextMenuBuilder(screen);
                rows.getChildAt(i).createContextMenu(menu);
                for (int j = 0; j < menu.size(); j++) {
                    if (menu.getItem(j).getTitle().equals(entry)) {
                        screen.onContextItemSelected(menu.getItem(j));
                    }
                }
            }
        }
    }

    static String sharedText() {
        // The share intent is taken as the next started activity, so this must be called right
        // after the share action; reading it also removes it.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleAndRepeatAreStoredAndStillInForceWhenTheScreenOpensAgain() throws Exception {
        ActivityController<Audio226286> controller = open();
        Audio226286 screen = controller.get();
        click(screen, R.id.indicator_shuffle);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // The modes are stored in this private preferences file, with SHUFFLE and ONE_TRACK as
        // their stored values.
        SharedPreferences state = screen.getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity",
                Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", state.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", state.getString("REPEAT_MODE", null));
        // The first screen is fully destroyed, so the second screen can learn the modes only from
        // storage or from the running service.
        controller.pause().stop().destroy();

        screen = open().get();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The shuffle indicator counts as on when it carries the same tint as the play button.
        assertEquals("shuffle shows on", ((ImageView) screen.findViewById(R.id.play)).getColorFilter(),
                shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tapRow(screen, "Tone");
        // With repeat one and shuffle both on, repeat one wins: Tone plays again after it ends.
        playToEnd();
        assertEquals("Tone", player.getCurrentTitle());
        playsEachTrackOnceInShuffledOrder(screen);
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenTrack() throws Exception {
        Audio226286 screen = open().get();
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing played yet, share sends the app's name.
        assertEquals("Listening to Ampuh MP3", sharedText());
        tapRow(screen, "Voice");
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Voice", sharedText());
        // The row menu shares that row's track, even while another track is playing.
        chooseFromRowMenu(screen, "Tone", "Share");
        assertEquals("Listening to Tone", sharedText());
    }

    @Test
    public void trackInfoShowsTheFilesOwnTagsOrJustTitleAndDescription() throws Exception {
        // Tags must be registered before the screen reads the file, so this runs before `open`.
        tagBundledFile("chime.ogg");
        Audio226286 screen = open().get();

        chooseFromRowMenu(screen, "Chime", "Track info");
        // A progress dialog comes first, while the tags load in the background.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        List<String> shown = shownDialogTexts();
        assertTrue(shown.toString(), shown.containsAll(List.of("Chime", "Ampuh Band", "Sample Sounds", "2024",
                "A short rising chime.")));
        ShadowDialog.getLatestDialog().dismiss();

        chooseFromRowMenu(screen, "Voice", "Track info");
        shown = shownDialogTexts();
        assertTrue(shown.toString(), shown.containsAll(List.of("Voice", "A spoken greeting.")));
        // Voice has no tags registered, so the artist heading stays hidden.
        assertTrue(shown.toString(), !shown.contains(screen.getString(R.string.artist)));
    }

    /** The device part: the media framework reads these tags from the file of that data source. */
    static void tag(String dataSource) {
        // Robolectric's retriever returns these values only for a data source whose key is exactly
        // this string.
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ampuh Band");
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Sounds");
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    /** Tags the bundled file, whose data source is the opened file at the asset's offset. */
    static void tagBundledFile(String file) throws Exception {
        // This makes Robolectric key any file-descriptor data source as "path@offset", so the
        // app's retriever finds the tags stored under the same form below.
        DataSource.setFileDescriptorTransform((fd, offset) -> openedFile(fd) + "@" + offset);
        try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(file)) {
            // The bundled file opened here has the same path and start offset as when the app
            // opens it.
            tag(openedFile(asset.getFileDescriptor()) + "@" + asset.getStartOffset());
        }
    }

    /** Waits for the track info dialog and returns the texts that it shows. */
    static List<String> shownDialogTexts() throws InterruptedException {
        // Waits up to 100 rounds of 20 ms for an AlertDialog that holds the title view; after that
        // it goes on and reads whatever dialog is latest.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> texts = new ArrayList<>();
        for (int id : new int[] { R.id.title_text, R.id.artist_heading, R.id.artist_text, R.id.album_text,
                R.id.year_text, R.id.description_text }) {
            TextView view = ShadowDialog.getLatestDialog().findViewById(id);
            // Hidden views are left out, so absent tags and their headings do not appear in the
            // result.
            if (view.getVisibility() == View.VISIBLE) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    private static String openedFile(FileDescriptor fd) {
        try {
            // The descriptor's private number is read by reflection and turned into a path through
            // /proc/self/fd; where that fails, the descriptor's toString is used instead.
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
        } catch (Exception e) {
            return fd.toString();
        }
    }

    @Test
    public void rotatingAndReopeningKeepTheListTheTrackAndThePlayer() throws Exception {
        ActivityController<Audio226286> controller = open();
        tapRow(controller.get(), "Voice");
        // A copy of the current configuration with landscape orientation; the configuration change
        // recreates the screen, so the list is waited for again.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        waitForTracks(controller);
        Audio226286 screen = controller.get();
        assertTrue(AppStart.shownTexts(screen).containsAll(List.of("Voice", "Chime", "Tone")));
        assertEquals("Voice", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());

        click(screen, R.id.pause);
        // The track is paused before the screen goes, so the reopened screen has to show the
        // service's paused state.
        controller.pause().stop().destroy();
        screen = open().get();
        assertEquals("Voice", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        // Voice is the second row, and the reopened list marks it as activated.
        assertTrue("the current track's row is marked", rows.getChildAt(1).isActivated());
        click(screen, R.id.play);
        assertEquals("Voice", player.getCurrentTitle());
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
    }

    @Test
    public void rotatingWhileTrackInfoLoadsShowsIt() throws Exception {
        // The shared check in Audio226276Test runs on this screen, using Voice's title and
        // description.
        Audio226276Test.rotatingWhileTrackInfoLoadsShowsIt(open(), "Voice", "A spoken greeting.");
    }

    @Test
    public void upGoesBackToTheHomeScreen() throws Exception {
        Audio226286 screen = open().get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Dashboard000.class.getName(), up.getComponent().getClassName());
        // Up reopens the dashboard with FLAG_ACTIVITY_CLEAR_TOP, and the playback screen finishes.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
