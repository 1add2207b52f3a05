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
 * An IntentService which loads, expands and saves the current Playlist.
 * <p/>
 * <p>The possible statuses are included in enum PlaylistStatus. The status is kept in shared
 * preferences and can be read with getStatus(ContextWrapper) (requires a ContextWrapper, such as a
 * Context, Activity, or Service).</p>
 * <p/>
 * <p>The results are broadcast with category DEFAULT (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED); failures are broadcast as ERROR together with the status.</p>
 * <p/>
 * <p>If Action CANCEL is sent while loading or expanding a Playlist, the work is cancelled and the
 * service stops.</p>
 */
public class Audio226282_PlaylistManager extends IntentService {

    /**
     * The Constant ACTION_LOAD.
     */
    private static final String ACTION_LOAD =
            "com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.action.LOAD";

    /**
     * The Constant ACTION_SAVE.
     */
    static final String ACTION_SAVE =
            "com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.action.SAVE";

    /**
     * The Constant ACTION_CANCEL.
     */
    static final String ACTION_CANCEL =
            "com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.action.CANCEL";

    /**
     * The Constant ACTION_EXPAND.
     */
    static final String ACTION_EXPAND =
            "com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.action.EXPAND";

    /**
     * The Constant EXTRA_PLAYLIST_EXPANDED_PLAYLIST_ID.
     */
    public static final String EXTRA_PLAYLIST_EXPANDED_PLAYLIST_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The Constant EXTRA_PLAYLIST_LOADED_FILENAME.
     */
    public static final String EXTRA_PLAYLIST_LOADED_FILENAME =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME";

    /**
     * The Constant EXTRA_PLAYLIST_SAVED_FILENAME.
     */
    public static final String EXTRA_PLAYLIST_SAVED_FILENAME =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME";

    /**
     * The Constant EXTRA_PLAYLIST_NOT_LOADED_STATUS.
     */
    public static final String EXTRA_PLAYLIST_NOT_LOADED_STATUS =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS";

    /**
     * The Constant EXTRA_NOT_EXPANDED_STATUS.
     */
    public static final String EXTRA_NOT_EXPANDED_STATUS =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS";

    /**
     * The Constant EXTRA_FILES_RES_ID.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The Constant EXTRA_TITLES_RES_ID.
     */
    static final String EXTRA_TITLES_RES_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The Constant EXTRA_DESCRIPTIONS_RES_ID.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The Constant EXTRA_TRACK_TYPES_RES_ID.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The Constant EXTRA_SAVE_AFTER_EXPANDING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The Constant EXTRA_MAX_AGE_MILLISECS. Default is 86,400,000 milliseconds, or 1 day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The Constant PLAYLIST_MANAGER. Shared preferences file.
     */
    private static final String PLAYLIST_MANAGER =
            "com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager";

    /**
     * The status of PlaylistManager.
     */
    private volatile PlaylistStatus status;

    /**
     * The loader for the working playlist, also used for saving.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The expander for the working playlist.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Flag that indicates that cancel has been called.
     */
    private volatile boolean cancelled;

    /**
     * The current playlist in use by the application.
     */
    private static Playlist currentPlaylist;

    /**
     * Instantiates a new audio226282_ playlist manager.
     */
    public Audio226282_PlaylistManager() {
        // The name passed to super names the worker thread; status starts as UNKNOWN in memory
        // only, and nothing is written to preferences until setStatus runs.
        super("Audio226282_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Gets the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives a service instance; loading and expanding replace it, and
        // ACTION_SAVE writes whatever it holds at that moment.
        return currentPlaylist;
    }

    /**
     * Loads the Playlist, and builds, making sure that the loaded Playlist is not too old.
     *
     * @param playlistName the playlist name
     * @param maxAge       the max age
     * @return the playlist
     */
    private Playlist loadPlaylist(final String playlistName, final long maxAge) {
        // Stays null unless the file loads, is not cancelled or failed, and is young enough;
        // callers treat null as "not loaded" and read the reason from status.
        Playlist retVal = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before loading, so a slow load does not make the file look older
                // than it is.
                final long now = System.currentTimeMillis();
                loader.load(this, playlistName);
                if (!loader.isCancelled()) {
                    // Example: now 1,000,000 and lastModified 900,000 give elapsed 100,000, which
                    // is fresh under the one-day default of 86,400,000.
                    final long elapsed = now - loader.lastModified;
                    // don't use stale files
                    if ((maxAge <= 0L) || ((elapsed >= 0L) && (elapsed <= maxAge))) {
                        // A maxAge of zero or less turns the age check off; a negative elapsed
                        // (modified time in the future) counts as stale unless the check is off.
                        retVal = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException fnf) {
                // Must stay before the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retVal;
    }

    /**
     * Gets the PlaylistStatus.
     *
     * @param ctx the context starting the PlaylistManager
     * @return the PlaylistStatus
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        String sPlaylistStatus;

        // Reads the value setStatus commits, so other components can see the status without being
        // bound to the service.
        prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            sPlaylistStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text no longer names a
            // PlaylistStatus constant.
            retVal = PlaylistStatus.valueOf(sPlaylistStatus);
        }

        return retVal;
    }

    /**
     * Checks if is expanding.
     *
     * @param ctx the ctx
     * @return true, if is expanding
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if is loading.
     *
     * @param ctx the ctx
     * @return true, if is loading
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand may
        // end with a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks if is saving.
     *
     * @param ctx the ctx
     * @return true, if is saving
     */
    static boolean isSaving(final ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            loader.cancel();
        }
        if (expander != null) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        String sFilename;
        String sPlaylistId;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        Intent newIntent;
        Playlist newPlaylist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the extras are checked, so readers see LOADING even when
                // the filename turns out to be missing.
                setStatus(PlaylistStatus.LOADING);
                sFilename = intent.getStringExtra(
                        Audio226282_PlaylistManager.EXTRA_PLAYLIST_LOADED_FILENAME);
                // Default max age is 86,400,000 ms, one day; pass zero or a negative value to
                // accept a file of any age.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((sFilename != null) && (!"".equals(sFilename))) {
                    newPlaylist = loadPlaylist(sFilename, maxAgeMillis);

                    // A cancel can arrive through onStartCommand while loadPlaylist runs, so the
                    // flag and the loader state are both checked before reporting success.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) &&
                            ((expander == null) || (!expander.isCancelled()))) {
                        if (newPlaylist != null) {
                            newIntent = new Intent();
                            newIntent.setAction(
                                    "com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;
                            // EXTRA_PLAYLIST_SAVED_FILENAME and EXTRA_PLAYLIST_LOADED_FILENAME
                            // hold the same key string, so receivers read either name.
                            newIntent.putExtra(EXTRA_PLAYLIST_SAVED_FILENAME, sFilename);

                            sendBroadcast(newIntent);
                        } else {
                            newIntent = new Intent();
                            newIntent.setAction(
                                    "com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING)
                            // tells receivers why the load failed.
                            newIntent.putExtra(EXTRA_PLAYLIST_NOT_LOADED_STATUS, status.name());

                            newIntent.putExtra(Audio226282_PlaylistManager.EXTRA_PLAYLIST_LOADED_FILENAME, sFilename);

                            sendBroadcast(newIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sFilename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                newPlaylist = null;
                boolean saveAfterExpanding = false;
                // A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
                // mid-expand.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    sPlaylistId = oldPlaylist.id;
                    // A missing resource id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException; the expand then ends in ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    sFilename =
                            intent.getStringExtra(Audio226282_PlaylistManager.EXTRA_PLAYLIST_LOADED_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    saveAfterExpanding =
                            (!"".equals(sFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander =
                                    new Playlist.PlaylistBuilder(oldPlaylist.id,
                                                                 oldPlaylist.title);
                            if (expander != null) {
                                try {
                                    files = res.getStringArray(filesResId);
                                    titles = res.getStringArray(titlesResId);
                                    descriptions = res.getStringArray(descriptionsResId);
                                    trackTypes = res.getStringArray(trackTypesResId);
                                    // The new builder inherits the directories of the current playlist
                                    // so the expanded entries resolve against the same locations.
                                    expander.folder = oldPlaylist.folder;
                                    expander.descriptionDir = oldPlaylist.descriptionDir;
                                    expander.imageDir = oldPlaylist.imageDir;
                                    expander.typeDir = oldPlaylist.typeDir;
                                    newPlaylist =
                                            expander.addTracks(files,
                                                                 titles, descriptions, trackTypes).build();
                                } catch (final Resources.NotFoundException nfe) {
                                    // newPlaylist stays null
                                }
                            }
                        }
                    }
                    // Checked after building, because a cancel from onStartCommand marks the
                    // expander while addTracks or build is running.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            newIntent = new Intent();
                            newIntent.setAction(
                                    "com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_EXPANDED_PLAYLIST_ID,
                                               newPlaylist.id);

                            sendBroadcast(newIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, sFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        Audio226282_PlaylistManager.EXTRA_PLAYLIST_SAVED_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // ignore here, cancelling is done in onStartCommand
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // Runs on the main thread, not the worker thread, which is why cancelled, loader and
            // expander are volatile.
            cancelled = true;
            if (loader != null) {
                loader.cancel();
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, so onHandleIntent sees it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Save playlist to a file.
     *
     * @param playlist      the playlist object
     * @param fileToWriteTo the file name to write playlist to
     */
    private void savePlaylist(final Playlist playlist, final String fileToWriteTo) {
        if ((playlist != null) && (fileToWriteTo != null) && (!"".equals(fileToWriteTo))) {
            setStatus(PlaylistStatus.SAVING);
            // Saving goes through a loader wrapping the playlist; it replaces the field, so
            // onDestroy then sees this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileToWriteTo);
                setStatus(PlaylistStatus.SAVED);

                final Intent intent = new Intent();
                intent.setAction(
                        "com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PLAYLIST_SAVED_FILENAME, fileToWriteTo);

                sendBroadcast(intent);
                // Returns early so the error status and broadcast below run only when the
                // arguments are invalid or saving throws.
                return;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileToWriteTo, null);
    }

    /**
     * Sets the status and stores it in the shared preferences.
     *
     * @param status the new status
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus called from another component sees the
                // new value immediately.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast error.
     *
     * @param filename   the filename
     * @param playlistId the playlist id
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_NOT_EXPANDED_STATUS shares its key with EXTRA_PLAYLIST_NOT_LOADED_STATUS, so every
        // error carries the status under one key.
        intent.putExtra(EXTRA_NOT_EXPANDED_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio226282_PlaylistManager.EXTRA_PLAYLIST_LOADED_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio226282_PlaylistManager.EXTRA_PLAYLIST_EXPANDED_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }
}
