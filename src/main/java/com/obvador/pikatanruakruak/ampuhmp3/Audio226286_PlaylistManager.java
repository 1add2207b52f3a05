/*
 * Load, expand and save requests run one at a time on the IntentService worker. Cancel requests
 * are handled at once on the main thread in onStartCommand. Each step stores its status through
 * setStatus, in memory and in preferences, before it broadcasts a result built by newBroadcast. An
 * expand reads its seed from currentPlaylist and may go straight on to a save. A save writes
 * whatever currentPlaylist or the new expansion holds. The loader and builder fields hold the work
 * under way so that cancel and onDestroy can stop it.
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

/**
 * IntentService that loads, expands and saves the Audio226286 screen's playlist on one worker
 * thread, one intent at a time, and reports each outcome by broadcast. The playlist itself goes
 * both ways through the static current playlist; the status is kept in the manager's own
 * preferences, so that the screen can read it while no manager runs.
 */
public class Audio226286_PlaylistManager extends IntentService {
    /**
     * Names the preferences file that holds the status, and prefixes every action and broadcast
     * name.
     */
    private static final String PREFS_NAME = "com.obvador.pikatanruakruak.ampuhmp3.Audio226286.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
    public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
    public static final String EXTRA_FILENAME = "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries a PlaylistStatus name, which a receiver can turn back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long by load; without it a saved playlist may be at most 86400000 ms, one day,
     * old.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";

    /** Written only from the worker thread, and by the screen before it asks to expand or save. */
    private static Playlist currentPlaylist = null;

    /**
     * These four fields are volatile because onStartCommand and onDestroy read or write them on
     * the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder builder = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never reset, so any load or expand that this instance finishes after a cancel reports as
     * cancelled.
     */
    private volatile boolean cancelled;

    public Audio226286_PlaylistManager() {
        super("Audio226286_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The status that the manager last stored; UNKNOWN when it has stored none.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // The preferences are read on each call, so the result follows the last commit from
        // setStatus, even across service instances.
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
        // name.
        return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand builds the
        // playlist and may then save it.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, before the intent is queued, so the flag and the cancel calls
        // reach work that the worker is already doing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancel();
            }
            if (builder != null) {
                builder.cancel();
            }
            // stopSelf ends the service, which leads to onDestroy.
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent matches no action for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save under way is left to finish, so the file is not cut short.
        if (loader != null && status != PlaylistStatus.SAVING) {
            // The same loader field also holds the loader that save creates, so only the status
            // tells a save from a load here.
            loader.cancel();
        }
        if (builder != null) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_LOAD.equals(action)) {
            load(intent.getStringExtra(EXTRA_FILENAME), intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L));
        } else if (ACTION_EXPAND.equals(action)) {
            expand(intent);
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds now, so the screen must set it first.
            save(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    /**
     * Reads the saved playlist when it is no older than maxAgeMillisecs (0: any age). Without a
     * usable file PLAYLIST_NOT_LOADED goes out with the status, and the screen then expands.
     */
    private void load(String fileName, long maxAgeMillisecs) {
        // LOADING is stored before any checks, so isLoading is already true while the file is
        // read.
        setStatus(PlaylistStatus.LOADING);
        if (fileName == null || fileName.length() == 0) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fileName, null);
            return;
        }
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // now is taken before the read, so the time spent reading is not added to the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            long age = now - loader.lastModified;
            // With maxAge 86400000, a file modified 90000000 ms ago is STALE. A lastModified in
            // the future gives a negative age, which is STALE too. A maxAge of 0 or less skips the
            // check.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                // getPlaylist may return null, and that counts as ERROR_LOADING.
                playlist = loader.getPlaylist(this);
                setStatus(playlist != null ? PlaylistStatus.FRESH : PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // file reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Cancellation overrides any status set above, even FRESH, and the playlist that was read
        // is dropped.
        if (cancelled || loader.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
        } else if (playlist != null) {
            // currentPlaylist changes only on success, so a failed load keeps the previous
            // playlist.
            currentPlaylist = playlist;
            sendBroadcast(newBroadcast(BROADCAST_PLAYLIST_LOADED).putExtra(EXTRA_FILENAME, fileName));
        } else {
            // This broadcast covers STALE, NOT_FOUND and ERROR_LOADING, and EXTRA_STATUS tells the
            // screen which one it was.
            sendBroadcast(newBroadcast(BROADCAST_PLAYLIST_NOT_LOADED).putExtra(EXTRA_STATUS, status.name())
                    .putExtra(EXTRA_FILENAME, fileName));
        }
    }

    /**
     * Builds the playlist that the current one, the seed, names from the four resource arrays of
     * the intent, then saves it when asked.
     */
    private void expand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        // The seed is read once, so a setCurrentPlaylist during the build does not change this
        // expansion.
        Playlist seed = currentPlaylist;
        if (seed == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        Resources res = getResources();
        // The builder copies the seed's id, title, owner class and three modes; only the tracks
        // come from the resources.
        builder = new Playlist.PlaylistBuilder(seed.id, seed.title);
        builder.ownerClassName = seed.ownerClassName;
        builder.expandMode = seed.expandMode;
        builder.shuffleMode = seed.shuffleMode;
        builder.repeatMode = seed.repeatMode;
        Playlist playlist;
        try {
            // A missing extra gives resource id 0, which getStringArray rejects with
            // NotFoundException, reported as ERROR_EXPANDING.
            playlist = builder.addTracks(res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
                    res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
                    res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
                    res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0))).build();
        } catch (Resources.NotFoundException e) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, seed.id);
            return;
        }
        // This check comes after build, so a cancel during building throws the result away and
        // currentPlaylist stays the seed.
        if (cancelled || builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, seed.id);
            return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        currentPlaylist = playlist;
        sendBroadcast(newBroadcast(BROADCAST_PLAYLIST_EXPANDED).putExtra(EXTRA_PLAYLIST_ID, playlist.id));
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The save runs in the same intent, after EXPANDED has been broadcast, and only when
        // EXTRA_SAVE_AFTER_EXPANDING is true.
        if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            save(playlist, fileName);
        }
    }

    private void save(Playlist playlist, String fileName) {
        // SAVING is stored before the loader below is created, so onDestroy leaves that loader
        // running.
        setStatus(PlaylistStatus.SAVING);
        if (playlist != null && fileName != null && fileName.length() > 0) {
            // The loader wraps the playlist and is kept in the field, so onDestroy can see it.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendBroadcast(newBroadcast(BROADCAST_PLAYLIST_SAVED).putExtra(EXTRA_FILENAME, fileName));
                return;
            } catch (IOException e) {
                // Reported below.
            }
        }
        // Reached for a null playlist, a null or empty file name, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes at once, so a getStatus right after this returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREF_STATUS, status.name()).commit();
    }

    private void broadcastError(String fileName, String playlistId) {
        // status is the value that setStatus stored just before, so each error broadcast names the
        // state that failed.
        Intent error = newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            error.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(error);
    }

    private Intent newBroadcast(String action) {
        // setPackage keeps the broadcast within this app. Intent matching requires every category
        // of the intent in the filter, so receivers must list CATEGORY_DEFAULT.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }
}
