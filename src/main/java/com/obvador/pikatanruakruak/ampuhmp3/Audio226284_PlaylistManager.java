/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from each intent's action and reporting every outcome as a broadcast. Each
 * status change is stored both in a field and under "STATUS" in private shared preferences, so
 * other components can read it through the static getStatus helpers without binding. The resulting
 * playlist lives in a static field that load and expand replace and that expand and save read, so
 * an expand needs an earlier load or setCurrentPlaylist. A CANCEL intent is acted on in
 * onStartCommand, before it is queued, by flagging cancellation and cancelling the active loader
 * or builder.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio226284_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by static callers; a successful LOAD or EXPAND replaces it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides touch these fields.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Nothing in this class clears it once set, so any LOAD or EXPAND this instance handles
     * afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio226284_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio226284_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio226284_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager",
                        Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
           status = PlaylistStatus.valueOf(
                   prefs.getString(
                           "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these helpers re-reads the stored status, so they reflect the latest setStatus from
     * any instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress loading or building.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            loader.cancel();
        }
        if (builder != null) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent when the service is restarted after its process was
        // killed.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME");
            // 86400000 ms is 24 hours; loadPlaylist skips the age check when maxAge is 0 or
            // negative.
            long maxAge = intent.getLongExtra(
                    "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            // A null name is left out of the ERROR broadcast, because broadcastError adds only
            // non-null extras.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns null for every outcome
            // except FRESH.
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancelled loader or builder ends the load here, not as success.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, so a receiver that calls getCurrentPlaylist on this
                    // broadcast already sees the new playlist; the status stays FRESH.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(
                            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(playlistLoadedIntent);
                }
            } else {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left, for example STALE for an old file or
                // NOT_FOUND for a missing one.
                playlistNotLoadedIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS", status.name());
                playlistNotLoadedIntent.putExtra(
                        "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlistNotLoadedIntent);
            }
        } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist part = getCurrentPlaylist();
            // EXPAND builds on the current playlist, so it fails unless a load or
            // setCurrentPlaylist came first.
            if (part == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured early so the cancel and error broadcasts below can name the playlist even
            // when no new one is built.
            String playlistId = part.id;
            int filesResId = intent.getIntExtra(
                    "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(
                    "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(
                    "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(
                    "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // With a null filename this test passes and the extra is read, and savePlaylist then
            // reports ERROR_SAVING; only an empty name skips the save.
            if (!"".equals(filename)) {
                saveAfterExpanding =
                        intent.getBooleanExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }
            Playlist playlist = null;
            // Checked before any resources are read, so a CANCEL that arrived earlier stops the
            // expand without building anything.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, part.id);
                return;
            } else if (part != null) {
                Resources res = getResources();
                if (res != null) {
                    builder = new Playlist.PlaylistBuilder(
                            part.id, part.title);
                    if (builder != null) {
                        // Each resource id defaults to 0 when absent, and getStringArray throws
                        // Resources.NotFoundException for an id it cannot resolve; the expand then
                        // ends in ERROR_EXPANDING.
                        try {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the metadata of the part it grew from,
                            // and only its tracks come from the resource arrays.
                            builder.timestamp = part.timestamp;
                            builder.version = part.version;
                            builder.author = part.author;
                            builder.source = part.source;
                            playlist = builder.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                        } catch (Resources.NotFoundException e) {
                            // playlist stays null
                        }
                    }
                }
            }
            // Discard the result if expanding was cancelled.
            if ((builder != null) && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (playlist != null) {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    playlistExpandedIntent.putExtra(
                            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    sendBroadcast(playlistExpandedIntent);
                }
                if (saveAfterExpanding) {
                    // Status then moves from EXPANDED to SAVING, and then to SAVED or
                    // ERROR_SAVING, with a matching broadcast.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME");
            Playlist playlist = getCurrentPlaylist();
            // A null current playlist or a null or empty filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(playlist, filename);
        } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * The loader is kept in a field so onStartCommand and onDestroy can cancel it mid-load; a
     * cancelled load returns null without changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from the start of the request; with
                // maxAge 86400000 and a file last modified 25 hours earlier, age is 90000000,
                // which exceeds maxAge and gives STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // Nothing to do here.
                } else {
                    long age = now - loader.lastModified;
                    // A negative age, meaning a modification time later than now, also counts as
                    // stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone while
     * the status is SAVING.
     */
    private void savePlaylist(Playlist part, String filename) {
        if ((part == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(part);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            // Reached only when save returns without an IOException; a FileNotFoundException is an
            // IOException and also lands in the catch below.
            setStatus(PlaylistStatus.SAVED);
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(
                    "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(playlistSavedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so a CANCEL reaches a load or expand
     * already running in onHandleIntent; the CANCEL intent is still queued and then does nothing
     * there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancel();
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS comes from the field, so callers set the status first and the broadcast carries that
     * reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }
}
