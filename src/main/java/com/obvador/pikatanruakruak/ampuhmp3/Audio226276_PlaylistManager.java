/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each result through broadcasts. The loaded or expanded playlist lives in a
 * static field shared by every instance. Each status change is written to private shared
 * preferences, so the static getters can report progress without a reference to the service. An
 * expand reads the current playlist, so it needs a prior load or setCurrentPlaylist, and a save
 * writes whatever playlist is current. Cancel requests arrive through onStartCommand on the main
 * thread, which is why the loader, builder and cancelled flag are volatile.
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

public class Audio226276_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the instance that set it; the worker thread and callers of the static
     * accessors share it without synchronization.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Replaced by loadPlaylistFile and savePlaylist, and read on the main thread by onStartCommand
     * and onDestroy to cancel work in flight.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder builder = null;
    /**
     * In-memory copy of the last value given to setStatus; broadcasts read this copy for
     * EXTRA_STATUS, while the static getters read the preferences copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never reset, so every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio226276_PlaylistManager() {
        super("Audio226276_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio226276_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    /**
     * Reads the value persisted by setStatus and returns UNKNOWN when nothing has been stored yet;
     * Enum.valueOf throws if the stored string names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * Each of these helpers reads preferences afresh, so it reflects the last committed status
     * even after the service is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is the writer set up in savePlaylist, so it is
        // left to finish; in any other state the loader is cancelled, and a builder is cancelled
        // in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                loader.cancel();
            }
        }
        if (builder != null) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty path skips loading and reports ERROR_LOADING, passing on
                // whatever path came in.
                if (filePath != null && !"".equals(filePath)) {
                    Playlist loadedPlaylist = loadPlaylistFile(filePath, maxAgeMillisecs);
                    // Cancellation is checked after loading returns and wins over the result, so
                    // even a fully loaded playlist is dropped.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    }
                    else if (loadedPlaylist != null) {
                        final Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only on success; the status stays FRESH
                        // as set in loadPlaylistFile.
                        currentPlaylist = loadedPlaylist;
                        loadedBroadcast.putExtra(EXTRA_FILENAME, filePath);
                        sendBroadcast(loadedBroadcast);
                    }
                    else {
                        // Here loadPlaylistFile has set a status such as STALE, NOT_FOUND or
                        // ERROR_LOADING, and receivers tell the reason from EXTRA_STATUS.
                        final Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                        notLoadedBroadcast.putExtra(EXTRA_FILENAME, filePath);
                        sendBroadcast(notLoadedBroadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a concurrent setCurrentPlaylist cannot swap the
                // playlist in the middle of the expand.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing extra gives 0, which is not a valid resource id: getStringArray
                    // throws Resources.NotFoundException, and the expand ends in ERROR_EXPANDING.
                    final int filenamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int mimetypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with no filename extra, filePath is null, !"".equals(null) is true,
                    // so save can still be true; savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filePath)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false));
                    Playlist expandedPlaylist = null;
                    // Checked before any resource is read, so a cancel that is already pending
                    // avoids building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field rather than a local, so that onStartCommand can
                            // cancel it while addTracks runs.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (builder != null) {
                                try {
                                    final String[] filenames = res.getStringArray(filenamesId);
                                    final String[] titles = res.getStringArray(titlesId);
                                    final String[] descriptions = res.getStringArray(descriptionsId);
                                    final String[] mimetypes = res.getStringArray(mimetypesId);
                                    // Metadata is copied from the old playlist so the expanded one
                                    // keeps its id, title, owner, expand, shuffle and repeat modes.
                                    builder.ownerClassName = playlist.ownerClassName;
                                    builder.expandMode = playlist.expandMode;
                                    builder.shuffleMode = playlist.shuffleMode;
                                    builder.repeatMode = playlist.repeatMode;
                                    expandedPlaylist = builder.addTracks(filenames,
                                            titles, descriptions, mimetypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // expandedPlaylist stays null
                                }
                            }
                        }
                    }
                    // Checked before the result, so a cancelled build reports CANCELLED_EXPANDING
                    // even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // On any failure the old playlist stays current.
                        currentPlaylist = expandedPlaylist;
                        expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(expandedBroadcast);
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first, then SAVED or an error, and the status moves on to SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filePath);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist or a null or empty path, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filePath);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load completes uncancelled and the file is recent enough;
     * otherwise it returns null and the status tells why. After a cancel the status stays LOADING
     * until the caller sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylistFile(String filePath, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward its
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filePath);
                if (!loader.isCancelled()) {
                    final long age = now - loader.lastModified;
                    // Example: with the default maxAge of 86400000 and a file modified 90000000 ms
                    // ago, age exceeds maxAge, so the result is STALE and no playlist. A negative
                    // age, meaning a timestamp in the future, is also stale, and a maxAge of zero
                    // or less turns the check off.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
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
     * Sends SAVED on success; a null playlist, a null or empty path, or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist,
            String filePath) {
        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field while the status is SAVING keeps onDestroy from
            // cancelling the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                final Intent savedBroadcast = new Intent();
                savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                savedBroadcast.putExtra(EXTRA_FILENAME, filePath);
                sendBroadcast(savedBroadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * The field is updated first, then commit writes the preference synchronously on the calling
     * thread, so getStatus sees the new value before the following broadcast goes out.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("STATUS", status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status before calling this; the
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
        final Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorBroadcast);
    }

    /**
     * Action strings for intents that start this service; any other action is ignored by
     * onHandleIntent.
     */
    public static final String ACTION_LOAD =
            "com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE =
            "com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.action.SAVE";
    /**
     * Extra keys shared by request intents and the broadcasts sent back.
     */
    public static final String EXTRA_FILENAME =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT so that receivers filtering on that
     * category match.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.ERROR";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancel();
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the builder as well.
                stopSelf();
            }
        }
        // Passing every intent on, CANCEL included, queues it for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
