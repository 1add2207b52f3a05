/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through broadcasts. A load reads a playlist file and rejects it when it is
 * older than a maximum age. An expand rebuilds the current playlist with tracks taken from
 * string-array resources and can save it afterwards, and a save writes the current playlist to a
 * file. The resulting playlist is kept in a static field that callers read through
 * getCurrentPlaylist, and each setStatus call also writes the status to shared preferences so
 * static helpers can query progress from any context. Cancel requests are acted on as they arrive
 * rather than being queued behind running work.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio226280_PlaylistManager extends IntentService {

    /* Identifiers for intents we'll be listening to */
    static final String ACTION_LOAD = "com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.action.SAVE";
    /**
     * A cancel request is handled in onStartCommand; when the same intent later reaches
     * onHandleIntent nothing more happens.
     */
    static final String ACTION_CANCEL = "com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.action.CANCEL";
    /**
     * Extra keys read from request intents; the filename, status and playlist id keys are also
     * attached to outgoing broadcasts.
     */
    static final String EXTRA_FILENAME = "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long in milliseconds; zero or a negative value turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS";

    //Identifiers for intents we'll be broadcasting
    static final String BROADCAST_PLAYLIST_LOADED = "com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finishes without a playlist, carrying the status that explains why.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for invalid requests, cancellations and failed saves or expands, with the status name
     * and, where known, the filename or playlist id.
     */
    static final String BROADCAST_ERROR = "com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.ERROR";

    //Shared preferences holding the last status
    static final String PREFERENCES_NAME = "com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum's name, so getStatus can rebuild it with
     * valueOf.
     */
    static final String PREFERENCES_STATUS = "STATUS";

    //The singleton for the currently loaded/expanded Playlist
    private static Playlist currentPlaylist = null;

    //The current loading/expanding/saving status of this service
    private volatile PlaylistStatus status;

    /**
     * These fields, like status and cancelled, are volatile because the worker thread assigns them
     * while onStartCommand and onDestroy read and cancel them on the main thread. loader holds
     * whichever loader last ran, whether for loading or saving.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile Playlist.PlaylistLoader loader = null;

    /* Has the user requested cancellation? */
    private volatile boolean cancelled;

    /**
     * The name passed to the superclass names the worker thread. The UNKNOWN status set here is
     * held only in memory, since shared preferences are written only through setStatus.
     */
    public Audio226280_PlaylistManager() {
        super("Audio226280_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the playlist from the last successful load or expand, or whatever setCurrentPlaylist
     * stored, and null before any of these. The field is static, so it outlives service instances.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio226280_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /* Saves the Playlist to a file */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips writing and falls through to the
        // ERROR_SAVING path below, as does an IOException from the loader.
        if ((playlist != null) && (filename!= null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is shared with loading; onDestroy relies on the SAVING status to
            // leave this saver uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is recorded before the broadcast, so a receiver calling isSaving already
                // sees the save as finished.
                setStatus(PlaylistStatus.SAVED);
                //Broadcast a message to any activities listening for this event
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //Save error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, and it is then left out of the broadcast.
        broadcastError(filename, null);
    }

    /* Loads the specified playlist */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns a playlist only when the loader finishes uncancelled with at least one item and,
        // if maxAge is positive, the file is fresh; otherwise it returns null and leaves the
        // reason in status.
        Playlist result;
        result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading starts, so the age is measured from the moment
                // this request began reading.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                /* The loader may have been canceled and not have any items in it */
                if (!loader.isCancelled() && !loader.isEmpty()) {
                    //check file isn't too old
                    long thenDiff = now - loader.lastModified;
                    // A negative difference means the file is dated after now, and that is treated
                    // as stale too. Example: with maxAge 86,400,000 and a file modified 25 hours
                    // ago, thenDiff is 90,000,000, which exceeds maxAge, so the result stays null
                    // with status STALE.
                    if ((maxAge > 0) && ((thenDiff < 0) || (thenDiff > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isEmpty()) {
                    // A cancelled loader that still holds items sets no status here, leaving
                    // LOADING. The caller checks cancellation itself and reports CANCELLED_LOADING
                    // in both cases.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before the broader IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /* Returns the status of the Playlist Manager */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result;
        result = PlaylistStatus.UNKNOWN;
        // Reads the status last stored by setStatus, so it works from any context even after the
        // service instance is gone; with nothing stored it returns UNKNOWN.
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(Audio226280_PlaylistManager.PREFERENCES_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(Audio226280_PlaylistManager.PREFERENCES_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /* Sets a new status and preserves it as a shared preference */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory copy feeds broadcastError, the not-loaded broadcast and onDestroy, while
        // the preference copy feeds the static query helpers.
        status = newStatus;
        //Preserve this status
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio226280_PlaylistManager.PREFERENCES_STATUS, newStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * The status field supplies the reason, so callers set the failing status first, and each call
     * site here does so.
     */
    private void broadcastError(String filename, String playlistId) {
        //Broadcast failure to any activities listening for this event
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the persisted status rather than the live field, so it answers for a caller that holds
     * no reference to the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here, and isSaving counts it as saving as well.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the saver, which is left to finish. Any other
        // pending or running loader is cancelled, and so is any pending or running expander.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.cancel();
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // Each request runs to completion on the worker thread before the next queued intent
            // is handled, so status, loader and expander serve one request at a time.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
                // day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60*1000);
                Playlist playlist = null;
                if ((filename== null) || "".equals(filename)) {
                    //Load error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the null result, so a cancelled load is
                    // reported as CANCELLED_LOADING through BROADCAST_ERROR rather than as not
                    // loaded. The expander test also matches a cancelled expander left over from
                    // an earlier expand in this instance.
                    if (cancelled
                            || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        //playlist could not be loaded (no file or corrupt file)
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, also for a file without tracks.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            //Broadcast a message to any activities listening for this event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one. The status
                            // stays FRESH, as loadPlaylist set it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already loaded; with none, the request ends in
                // ERROR_EXPANDING with no playlist id.
                Playlist current = currentPlaylist;
                String cancelledPlaylistId = null;
                boolean saveAfter;
                Playlist newPlaylist;
                newPlaylist = null;
                if (current != null) {
                    cancelledPlaylistId = current.id;
                    // A missing resource id defaults to 0, which getStringArray will reject with
                    // an exception; the expand then ends in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename= intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards requires both the flag and a filename other than the empty
                    // string.
                    saveAfter = (!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived earlier stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(current.id,
                                    current.title);
                            if (expander != null) {
                                try {
                                    // All four arrays are read before any metadata is copied, so a
                                    // missing resource aborts before the builder is changed beyond
                                    // construction.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = current.description;
                                    expander.category = current.category;
                                    expander.author = current.author;
                                    expander.copyright = current.copyright;
                                    newPlaylist = expander.addTracks(files, titles, descriptions,
                                            trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // newPlaylist stays null
                                }
                            }
                        }
                    }
                    // Cancellation outranks a built playlist, so a cancel that lands after build
                    // still discards the result. The broadcast uses the id captured before
                    // expanding.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cancelledPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            //Broadcast a message to any activities listening for this event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here too the shared playlist is swapped before the broadcast is
                            // sent, and the broadcast carries only the new playlist id.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs within the same request, moving the status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, cancelledPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. A null current playlist makes
                // savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //no-op
                //CANCEL actions are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* We want to take action on the CANCEL command as soon as possible, even if 1
        or more other operations are running in the service Handler thread, so
        intercept them here and act on them immediately. */
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread as each intent arrives, even while onHandleIntent is
            // busy on the worker thread. The flag stays set for the rest of this service instance,
            // and stopSelf stops the service, which leads to onDestroy.
            cancelled = true;
            if (loader != null) {
                loader.cancel();
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
