/*
 * Runs playlist work on the single worker thread of an IntentService: LOAD reads a saved playlist
 * from a file, EXPAND rebuilds the current playlist with tracks from string-array resources, and
 * SAVE writes the current playlist to a file. The result sits in a static field that outlives each
 * service instance and is read through getPlaylist. Each step's status is written to
 * SharedPreferences so other components can query it through readStatus and the is-methods.
 * Outcomes are announced by broadcasts. A CANCEL intent is caught in onStartCommand on the main
 * thread, because a queued intent is only handled after the running one finishes.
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

public class Audio226277_PlaylistManager
    extends IntentService
{

    /**
     * Shared by every instance of the service. It is set by a successful LOAD or EXPAND and by
     * setPlaylist, and it is the input to EXPAND and SAVE.
     */
    private static Playlist playlist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * It is never cleared, so once set, every later LOAD and EXPAND handled by this instance ends
     * as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The builder of the running expand and, below it, the loader of the running load or save.
     * Both are kept in fields so that onStartCommand and onDestroy can cancel them from the main
     * thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status. broadcastError reads it, so setStatus must run before
     * each broadcastError.
     */
    private volatile PlaylistStatus status;

    public Audio226277_PlaylistManager()
    {
        // Names the worker thread. The UNKNOWN status set here is not written to preferences, so
        // readStatus still returns whatever an earlier run stored, or UNKNOWN if nothing was
        // stored.
        super("Audio226277_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Returns the playlist only when the file was read, the load was not cancelled and the file is
     * fresh enough. In every other case it returns null and the status tells why. A cancelled load
     * leaves the status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Because now is taken before the load, the file's age is measured from when
                // loading began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled())
                {
                    // A saved playlist older than the allowed age is reported as stale
                    long age = now - loader.lastModified;
                    // A maxAgeMillis of zero or less turns the age check off. A negative age means
                    // the file's time is later than now, and that also counts as stale. Example
                    // with the one-day default: a file written 30 hours ago has an age of
                    // 108000000, which is over 86400000, so STALE is set and null is returned.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        loaded = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                // Any other read failure ends as ERROR_LOADING with a null result.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Reads the status last stored by setStatus from the same preferences file, or gives UNKNOWN
     * when none is stored. setStatus stores the enum name, so valueOf turns it back into that
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
    }

    /**
     * Saves toSave and reports SAVED with a PLAYLIST_SAVED broadcast. A null playlist, a null or
     * empty name, or an IOException all end in ERROR_SAVING and an ERROR broadcast that carries
     * the file name when there is one.
     */
    private void savePlaylist(Playlist toSave, String fileName)
    {
label0:
        {
            if (toSave != null && fileName != null && !"".equals(fileName))
            {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(toSave);
                if (loader == null)
                {
                    break label0;
                }
                try
                {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    // Returning here skips the shared error path below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
    }

    /**
     * Keeps the field and the preferences in step. commit writes before it returns, so the status
     * is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, and adds the file name and playlist
     * id only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and in isSaving it counts as saving too, so a caller
     * polling either method sees an expand in progress.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader in the middle of a save is left to finish, so only a load is cancelled here; a
        // running expand is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            loader.cancel();
        }
        if (expander != null)
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Only the EXPAND branch sets this, when it was asked to save the result.
        boolean saveAfterExpanding = false;
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME");
                // The default limit of 86400000 ms is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel marks wins over the load result, giving
                    // CANCELLED_LOADING even when a playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (loaded != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver that calls getPlaylist gets the new one.
                            playlist = loaded;
                            broadcast.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        } else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is still the one loadPlaylist set, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, which tells receivers why nothing
                            // loaded.
                            broadcast.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else
                {
                    // A null or empty file name is reported as a loading error without any file
                    // being opened.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = playlist;
                if (current != null)
                {
                    // Kept separately so the error broadcasts below can name the playlist being
                    // expanded.
                    String playlistId = current.id;
                    // Each resource id defaults to 0. getStringArray throws for an invalid id, and
                    // the expand then ends in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME");
                    // A null name passes this test too; if the expand succeeds, savePlaylist then
                    // reports ERROR_SAVING for it.
                    if (!"".equals(saveFileName) && intent.getBooleanExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder starts from the current playlist's id and title, then
                            // takes its owner class name and its expand, shuffle and repeat modes.
                            // The result keeps these and gets its tracks from the four arrays.
                            expander = new Playlist.PlaylistBuilder(current.id, current.title);
                            if (expander != null)
                            {
                                try
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistBuilder builder = expander;
                                    builder.ownerClassName = current.ownerClassName;
                                    builder.expandMode = current.expandMode;
                                    builder.shuffleMode = current.shuffleMode;
                                    builder.repeatMode = current.repeatMode;
                                    expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    expanded = null;
                                }
                            } else
                            {
                                expanded = null;
                            }
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                    // A cancel during the build wins over its result, so a cancelled expand
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = expanded;
                            broadcast.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expanded, saveFileName);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is held statically. With none held, this ends in
                // ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME"));
            } else
            {
                "com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy with an
        // earlier intent, so cancelling here reaches the running step instead of waiting in the
        // queue.
        if (intent != null && "com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.cancel();
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf runs onDestroy, which cancels once more.
            stopSelf();
        }
        // Every intent, CANCEL included, is still handed to IntentService; onHandleIntent takes no
        // action for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
