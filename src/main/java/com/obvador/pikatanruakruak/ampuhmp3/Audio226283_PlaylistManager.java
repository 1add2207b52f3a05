/*
 * Runs playlist load, expand, save and cancel requests as intents on a background worker thread,
 * and reports each outcome through broadcasts. The working playlist lives in a static field, so a
 * LOAD or EXPAND result becomes the source for a later EXPAND or SAVE and is readable through
 * getPlaylist. Each step writes its PlaylistStatus both to a field and to shared preferences, so
 * other components can poll it with getStatus and the isLoading, isSaving and isExpanding helpers.
 * A CANCEL is caught in onStartCommand on the main thread, which flags the instance and cancels
 * the current loader and expander while the worker may still be running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio226283_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read in onDestroy. broadcastError copies its name into the
     * STATUS extra, so it must be set before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save. onStartCommand and onDestroy cancel whichever one is
     * current, and both the main and worker threads touch it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set for each expand and kept afterwards, so the LOAD branch also ends as cancelled if the
     * last expander in this instance was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL and never cleared here, so every later LOAD or EXPAND handled by this same
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with callers of getPlaylist
     * and setPlaylist. LOAD and EXPAND replace it before broadcasting, and EXPAND and SAVE read
     * it.
     */
    private static Playlist currentPlaylist;

    public Audio226283_PlaylistManager() {
        super("Audio226283_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the loader was not cancelled and the source is young enough.
     * Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the read, so the age is measured from when the request started
                // rather than after a slow load.
                final long nowMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // When cancelled, no status is set and null is returned, so the status stays
                // LOADING for onHandleIntent to replace.
                if (!this.loader.isCancelled()) {
                    final long sourceAgeMillis = nowMillis - this.loader.lastModified;
                    // A maxAgeMillis of zero or less turns the age check off. Otherwise, with the
                    // default 86400000, a source last changed two hours earlier has age 7200000
                    // and counts as FRESH. One changed two days earlier has age 172800000 and is
                    // STALE. A timestamp later than nowMillis gives a negative age, which is also
                    // STALE.
                    if ((maxAgeMillis <= 0) || ((sourceAgeMillis >= 0) && (sourceAgeMillis <= maxAgeMillis))) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // Caught before IOException because it is a subclass of it, which lets a missing
                // file report NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value setStatus persisted, so it works from any context in the app even after this
     * service has been destroyed. UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // setStatus writes the enum name, so valueOf maps it back to the same constant.
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setPlaylist(final Playlist playlist) {
        Audio226283_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, null filename or empty filename skips straight to ERROR_SAVING below,
        // with an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so that a CANCEL arriving during the save can reach it
            // through onStartCommand.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
                // Returning here keeps the success path from falling through to the ERROR_SAVING
                // report below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is visible to getStatus as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS", this.status.name());
        // The filename and playlist id extras are added only when known, so receivers must allow
        // for either being absent.
        if (filename != null) {
            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so a caller checking either
        // one sees an expand as busy.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader holds the playlist being written, so it is left to
        // finish. A loader in any other state is cancelled, and so is the expander in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                this.loader.cancel();
            }
        }
        if (this.expander != null) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
        // requests run in the order they arrive.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // A cancelled loader ends the load here. Because
                    // loadPlaylist also skips reading in that state, playlist is null in that case
                    // anyway.
                    if (this.cancelled || ((this.loader != null)
                            && this.loader.isCancelled())
                            || ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent bintent = new Intent();
                            bintent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that a receiver calling getPlaylist
                            // already gets the new playlist. The FRESH status left by loadPlaylist
                            // is kept.
                            currentPlaylist = playlist;
                            bintent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(bintent);
                        }
                    } else {
                        final Intent bintent = new Intent();
                        bintent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra carries whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, letting receivers tell the reasons apart.
                        bintent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS", this.status.name());
                        bintent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(bintent);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so the tracks are rebuilt from the playlist
                // present when the expand starts. Without one there is nothing to expand and
                // ERROR_EXPANDING is reported.
                Playlist source = currentPlaylist;
                if (source != null) {
                    final String sourceId = source.id;
                    // An id of 0 is not a valid resource id, so getStringArray throws when an
                    // extra is missing, and the expand ends in ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off. A null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist;
                    // An earlier CANCEL stops the expand before any resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The new playlist keeps the source id and title, and the lines below
                            // copy its author, description and extra, so only the track list
                            // differs.
                            this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (this.expander != null) {
                                try {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    final Playlist.PlaylistBuilder builder = this.expander;
                                    builder.playlistTitle = source.title;
                                    builder.author = source.author;
                                    builder.description = source.description;
                                    builder.extra = source.extra;
                                    // The four resource arrays are passed in the same order their
                                    // ids were read from the intent: files, titles, descriptions,
                                    // track types.
                                    playlist = builder.addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                } catch (final Resources.NotFoundException e) {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked after build, because a CANCEL can arrive while addTracks or build is
                    // running.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourceId);
                    } else {
                        if (playlist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                final Intent bintent = new Intent();
                                bintent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED
                                // and a following SAVE both see the expanded playlist.
                                currentPlaylist = playlist;
                                bintent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.sendBroadcast(bintent);
                            }
                            // The save runs after the EXPANDED broadcast, and its own SAVING,
                            // SAVED or ERROR_SAVING status then replaces EXPANDED.
                            if (saveAfterExpanding) {
                                this.savePlaylist(playlist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, sourceId);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and reads the shared playlist. A SAVE before any
                // LOAD or EXPAND, with currentPlaylist still null, ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME");
                this.savePlaylist(currentPlaylist, filename);
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL can
        // reach a load, expand or save that the worker is still running.
        if ((intent != null) && ("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.cancel();
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The CANCEL intent is still passed to super below and reaches onHandleIntent, which
            // does nothing with it.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
