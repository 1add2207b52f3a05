package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on a worker thread. Each step's status is
 * written to shared preferences so other components can poll it through the static helpers.
 */
public class Audio226277_PlaylistManager
    extends IntentService
{

    /**
     * Static, so the loaded or expanded playlist outlives this service instance and stays readable
     * through getPlaylist after the service stops.
     */
    private static Playlist playlist = null;
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile com.obvador.pikatanruakruak.ampuhmp3.Playlist.PlaylistBuilder expander;
    private volatile com.obvador.pikatanruakruak.ampuhmp3.Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audio226277_PlaylistManager()
    {
        super("Audio226277_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Returns null whenever the playlist was not read: stale, missing, failed, cancelled or
     * unreadable. The reason is left in status. A maxAge of zero or less turns off the staleness
     * check.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist1 = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long l2 = System.currentTimeMillis();
                loader.load(this, s);
                if (!loader.isCancelled())
                {
                    // A saved playlist older than the allowed age is reported as stale
                    long l1 = l2 - loader.lastModified;
                    // A negative age means the saved timestamp is in the future. That is treated
                    // as stale too, so a clock change cannot keep an old file alive.
                    if (l > 0L && (l1 < 0L || l1 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist1 = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist1;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. valueOf throws if the stored name no
     * longer matches an enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
        {
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }

    static void setPlaylist(Playlist playlist1)
    {
        playlist = playlist1;
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING plus an
     * error broadcast. A failed write does the same.
     */
    private void savePlaylist(Playlist playlist1, String s)
    {
label0:
        {
            if (playlist1 != null && s != null && !"".equals(s))
            {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist1);
                if (loader == null)
                {
                    break label0;
                }
                try
                {
                    loader.save(this, s);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", s);
                    sendBroadcast(intent);
                    return;
                }
                catch (IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
            return;
        }
    }

    /**
     * Uses commit rather than apply so the status is on disk before the next step. Other
     * components then read the current state through readStatus.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Both extras are optional. A null filename or playlist id is simply left out of the
     * broadcast.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
        {
            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", s);
        }
        if (s1 != null)
        {
            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID", s1);
        }
        sendBroadcast(intent);
    }

    /**
     * These read the persisted status, not the field. That lets them answer from any context even
     * while no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        // EXPANDING counts as saving as well, because an expand may be followed by a save.
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish so the file is not left half written. Only a load
        // is cancelled here.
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
        boolean flag = false;
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME");
                // The default maximum age is 0x5265c00 ms, which is 86,400,000 ms or 24 hours.
                long l = intent.getLongExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist loaded = loadPlaylist(filename, l);
                    // Any of the three cancel paths turns the result into CANCELLED_LOADING, even
                    // if loading finished.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (loaded != null)
                        {
                            if (loaded != null)
                            {
                                Intent intent1 = new Intent();
                                intent1.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent1.addCategory("android.intent.category.DEFAULT");
                                playlist = loaded;
                                intent1.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intent1);
                            }
                        } else
                        {
                            // On failure the status set by loadPlaylist, such as STALE or
                            // NOT_FOUND, goes out with the broadcast.
                            Intent intent1 = new Intent();
                            intent1.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            intent1.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS", status.name());
                            intent1.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent1);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = playlist;
                // Expanding needs a playlist already loaded or set. Without one it fails with no
                // id to report.
                if (current != null)
                {
                    String playlistId = current.id;
                    // Each resource id defaults to 0. getStringArray throws for an invalid id, and
                    // the expand then ends in ERROR_EXPANDING.
                    int i = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int i1 = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, not "", so the save flag can still be set.
                    // savePlaylist then rejects the null name.
                    if (!"".equals(s) && intent.getBooleanExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        flag = true;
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
                            // Only the id, title and metadata fields are copied from the current
                            // playlist. Its tracks are not carried over; the tracks come from the
                            // four resource arrays.
                            expander = new Playlist.PlaylistBuilder(current.id, current.title);
                            if (expander != null)
                            {
                                try
                                {
                                    String[] files = resources.getStringArray(i);
                                    String[] titles = resources.getStringArray(j);
                                    String[] descriptions = resources.getStringArray(k);
                                    String[] trackTypes = resources.getStringArray(i1);
                                    Playlist.PlaylistBuilder builder = expander;
                                    builder.ownerClassName = current.ownerClassName;
                                    builder.expandMode = current.expandMode;
                                    builder.shuffleMode = current.shuffleMode;
                                    builder.repeatMode = current.repeatMode;
                                    expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException notfoundexception)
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
                    // Checked after build because a cancel from onStartCommand can arrive while
                    // the tracks are being added.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null)
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers calling getPlaylist see it.
                            playlist = expanded;
                            intent1.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(intent1);
                        }
                        if (flag)
                        {
                            savePlaylist(expanded, s);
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
                savePlaylist(playlist, intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME"));
            } else
            {
                "com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // Cancel is handled here rather than in onHandleIntent. Requests are queued, so the flag
        // must be set before the running job finishes. The queued CANCEL intent itself does
        // nothing later.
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
        return super.onStartCommand(intent, i, j);
    }
}
