/*
 * Drives the Audio226286 screen against a real HTTP server. Each test starts radio_server.py as a
 * child Python process that serves a fresh temporary copy of the files, then opens the screen
 * through Audio226286Test's helpers. Actions are chosen as context-menu items: the item id carries
 * the row index and the group id selects the action (6 shows info, 12 downloads, 13 cancels, 19
 * deletes). Results are awaited by polling dialogs, AudioCacheService states or the broadcasts the
 * application recorded. Each test calls startServer before open(), and stopServer ends the process
 * after every test.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import static com.obvador.pikatanruakruak.ampuhmp3.Audio226286Test.open;
import static com.obvador.pikatanruakruak.ampuhmp3.Audio226286Test.service;
import static com.obvador.pikatanruakruak.ampuhmp3.Audio226286Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.obvador.pikatanruakruak.ampuhmp3.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Audio226286's remote tracks, served by stubs/server on the port that the shipped tracks name, and
 * Playlist 1's info on one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTracksTest {
    /**
     * Relative to the working directory of the test run. Tests only copy from it, so deleting or
     * adding files under folder leaves it unchanged.
     */
    private static final Path FILES = Paths.get("stubs/server/files");

    private Process server;
    /**
     * A new temporary root for each test, so a test may delete or add served files.
     */
    private Path folder;

    @Before
    public void serveACopyOfTheServerFiles() throws Exception {
        folder = Files.createTempDirectory("server");
        // Files.copy does not create parent directories, so list must exist before episode_one is
        // copied into it.
        Files.createDirectories(folder.resolve("list"));
        // Only track_one and episode_one are served at first; the refresh test copies in
        // episode_two later, so the listing grows.
        Files.copy(FILES.resolve("track_one.wav"), folder.resolve("track_one.wav"));
        Files.copy(FILES.resolve("list/episode_one.wav"), folder.resolve("list/episode_one.wav"));
        // The device part: shared storage, where the download cache lives, is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the server on the shipped tracks' port, sending files at rate bytes per second. */
    private void startServer(int rate) throws Exception {
        // Takes the highest port named by any track URL. Uri.getPort gives -1 for a URL without a
        // port, so such entries never win: ports -1 and 8000 give 8000. If no URL names a port,
        // the value stays 0.
        int port = 0;
        for (String track : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio226286_track_files)) {
            port = Math.max(port, Uri.parse(track).getPort());
        }
        server = new ProcessBuilder("python3", "stubs/server/radio_server.py", "--port", "" + port,
                "--files", folder.toString(), "--rate", "" + rate).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, and any other first line fails here. If
        // the process exits without output, readLine gives null and startsWith throws.
        assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("listening"));
    }

    @After
    public void stopServer() throws Exception {
        // server is null if the test failed before startServer. The refresh test also calls this
        // itself; the second call, on the ended process, returns at once.
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    /**
     * Returns the first adapter index whose title matches, or -1. The cast needs every item to be
     * an AudioItem.
     */
    private static int row(Audio226286 screen, String title) {
        PlaylistAdapter adapter = (PlaylistAdapter) screen.trackList.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (((AudioItem) adapter.getItem(i)).title.equals(title)) return i;
        }
        return -1;
    }

    private static String url(Audio226286 screen, String title) {
        return ((AudioItem) ((PlaylistAdapter) screen.trackList.getAdapter()).getItem(row(screen, title))).url;
    }

    /** Chooses a row's context-menu entry of that group. */
    private static void choose(Audio226286 screen, int group, String title) {
        // onContextItemSelected is called directly, so no long press happens and no menu is shown.
        RoboMenuItem item = new RoboMenuItem(row(screen, title));
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    @Test
    public void liveStreamInfoShowsStatusAndListeners() throws Exception {
        startServer(16000);
        Audio226286 screen = open().get();
        // The open stream makes the server count one listener while the app asks for the status.
        // Reading 64 bytes makes sure the request went through before the entry is chosen.
        try (InputStream listener = new URL(url(screen, "Radio")).openStream()) {
            listener.read(new byte[64]);
            choose(screen, 6, "Radio");
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 64 kbps"));
    }

    @Test
    public void remoteFileInfoShowsItsTitleAndDescription() throws Exception {
        startServer(16000);
        Audio226286 screen = open().get();
        choose(screen, 6, "Remote track");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Remote track", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A sound file on the server.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals("", ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
    }

    /**
     * Playlist 1 ships bundled tracks only: here its playlist manager loads a stored list that holds
     * the remote file, as it loads the stored list of a screen with remote tracks.
     */
    @Test
    public void playlist1sInfoOnARemoteFileShowsItsTags() throws Exception {
        startServer(16000);
        // Playlist 9's remote file.
        String url = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio226286_track_files)[4];
        Audio226286Test.tag(url);
        Activity screen = Audio226276Test.open().get();
        // The shipped playlist supplies only the id and title; the stored list replaces its items
        // with the one remote track.
        Playlist shipped = Audio226286Test.player.getPlaylist();
        new Playlist.PlaylistLoader(new Playlist(shipped.id, shipped.title, List.of(new AudioItem(url, "Remote track",
                "A sound file on the server.", AudioItem.Source.REMOTE)))).save(screen, "Audio226276_playlist.json");
        screen.startService(new Intent(Audio226276_PlaylistManager.ACTION_LOAD, null, screen, Audio226276_PlaylistManager.class)
                .putExtra(Audio226276_PlaylistManager.EXTRA_FILENAME, "Audio226276_playlist.json"));
        waitFor(() -> AppStart.shownTexts(screen).contains("Remote track"));
        Audio226286Test.chooseFromRowMenu(screen, "Remote track", "Track info");
        // The dialog texts come in this order: the title, the artist label, the tag values read
        // from the remote file, then the description.
        assertEquals(List.of("Remote track", screen.getString(R.string.artist), "Ampuh Band", "Sample Sounds", "2024",
                "A sound file on the server."), Audio226286Test.shownDialogTexts());
    }

    @Test
    public void remoteFilePlays() throws Exception {
        startServer(16000);
        Audio226286 screen = open().get();
        Audio226286Test.tapRow(screen, "Remote track");
        assertTrue(Audio226286Test.player.isPlaying());
        assertEquals(url(screen, "Remote track"), Audio226286Test.player.getCurrentItem().url);
    }

    @Test
    public void refreshExpandsTheListAndTheSavedListComesBack() throws Exception {
        startServer(16000);
        ActivityController<Audio226286> controller = open();
        waitFor(() -> row(controller.get(), "episode one") >= 0);
        // Episode two becomes a second file in the served list folder, so only a new fetch can
        // show it.
        Files.copy(FILES.resolve("list/episode_two.wav"), folder.resolve("list/episode_two.wav"));
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        waitFor(() -> row(controller.get(), "episode two") >= 0);
        // The screen is torn down and the server stopped, so the reopened screen cannot fetch.
        // Both episodes can then only come from the saved list.
        controller.pause().stop().destroy();
        stopServer();

        Audio226286 again = open().get();
        assertTrue(row(again, "episode one") >= 0 && row(again, "episode two") >= 0);
    }

    @Test
    public void downloadsCancelsAndDeletesACachedTrack() throws Exception {
        // The slow rate keeps the download running long enough to see DOWNLOADING and cancel it.
        // For example, a 40000-byte file takes ten seconds at 4000 bytes per second.
        startServer(4000);
        Audio226286 screen = open().get();
        AudioCacheService cache = loadedCache();
        String url = url(screen, "Remote track");

        choose(screen, 12, "Remote track");
        waitFor(() -> cache.getItemStatus(url) == CacheState.DOWNLOADING);
        choose(screen, 13, "Remote track");
        waitFor(() -> cache.getItemStatus(url) == CacheState.CANCELLED);
        assertFalse(cache.isCached(url) || new File(cache.getItemPath(url)).exists());

        choose(screen, 12, "Remote track");
        waitFor(() -> cache.isCached(url));
        // The length matches the source, so the whole file was written and no part is left from
        // the cancelled try.
        assertEquals(Files.size(FILES.resolve("track_one.wav")), new File(cache.getItemPath(url)).length());

        choose(screen, 19, "Remote track");
        waitFor(() -> !cache.isCached(url));
        assertFalse(new File(cache.getItemPath(url)).exists());
    }

    @Test
    public void aFailedDownloadIsReportedWithItsMessage() throws Exception {
        startServer(16000);
        Audio226286 screen = open().get();
        AudioCacheService cache = loadedCache();
        String url = url(screen, "Remote track");
        // The file is deleted after the screen has loaded, so the row is still shown but the
        // server answers its download with 404.
        Files.delete(folder.resolve("track_one.wav"));

        choose(screen, 12, "Remote track");
        waitFor(() -> cache.getItemStatus(url) == CacheState.ERROR);
        // broadcast() sees only intents already sent, so this idles first and then looks.
        Audio226286Test.idle();
        Intent error = broadcast(AudioCacheService.Broadcasts.ERROR);
        assertEquals(url, error.getStringExtra(AudioCacheService.Extras.FILE));
        assertEquals("Unable to download " + url + ": HTTP 404", error.getStringExtra(AudioCacheService.Extras.ERROR_MESSAGE));
    }

    @Test
    public void theCacheIndexIsSavedAndLoadedAgain() throws Exception {
        startServer(16000);
        ActivityController<Audio226286> controller = open();
        AudioCacheService cache = loadedCache();
        String url = url(controller.get(), "Remote track");
        choose(controller.get(), 12, "Remote track");
        waitFor(() -> cache.isCached(url));
        String path = cache.getItemPath(url);
        // The screen unbinds; the device destroys the service that no client holds.
        controller.pause().stop().destroy();
        // The wait below for AudioCacheSaver's SAVED broadcast keeps the next open from starting
        // before the index is written.
        cache.onDestroy();
        waitFor(() -> broadcast("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheSaver.broadcast.SAVED") != null);

        open();
        // The first screen's LOADED broadcast is still in the recorded list, so loadedCache would
        // return at once; this test waits on the entry itself instead.
        AudioCacheService loaded = service(AudioCacheService.class);
        waitFor(() -> loaded.isCached(url));
        assertEquals(path, loaded.getItemPath(url));
    }

    /** The cache service, once it has loaded the screen's cache file. */
    private static AudioCacheService loadedCache() throws Exception {
        // The recorded broadcasts last for the whole test, so a LOADED sent before this call also
        // counts.
        waitFor(() -> broadcast(AudioCacheService.Broadcasts.LOADED) != null);
        return service(AudioCacheService.class);
    }

    /** The first broadcast of that action that the app sent, or null. */
    private static Intent broadcast(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }
}
