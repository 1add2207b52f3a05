/*
 * Runs one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, binds
 * to AudioService for playback and to AudioCacheService for per-track download records, and keeps
 * the controls in step with both. Playback events come back as broadcasts, which
 * AudioServiceReceiver turns into seek bar, title and play/pause updates. PlaylistManagerReceiver
 * swaps in playlists that Audio226276_PlaylistManager loads or expands, handed over through that
 * manager's static current-playlist slot. Shuffle and repeat modes live in shared preferences and
 * are copied onto the local and service playlists whenever they change. Bindings and receivers are
 * set up in onStart and released in onStop, so the service fields can be null and are checked
 * before most uses.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click, row-click and context-menu listener for the controls and the
 * PlaylistAdapter, so rows report taps and long-presses back by index and the buttons by view id.
 */
public class Audio226276
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so it is shared by every instance of this screen and outlives recreation.
     */
    private static boolean                    firstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static ParentActivityChecker      parentActivityChecker = new ParentActivityChecker();

    /**
     * Reconciles the cache service's per-URL records with the playlist and the player. It clears
     * cached flags for files that are gone or when caching is off, resumes queued downloads when
     * auto download is on, and moves the PLAYING, STREAMING and PAUSED marks to the track the
     * service is really on. doInBackground returns whether any record changed, and onPostExecute
     * uses that to decide whether to redraw the list. The activity field must be set before
     * execute, because doInBackground dereferences it without a null check.
     */
    final class UpdateCacheTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Each branch below assigns it; it turns true as soon as any record is rewritten.
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to compare, so the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once, so every row in this pass is judged by the same
                // values even if they change mid-loop.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The service's current item only counts when the service plays this same
                    // playlist; a different list leaves no row marked as current.
                    boolean currentItemInPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in for "no current track", so matches below is
                    // false for every row instead of needing a null check.
                    AudioItem currentTrack = (currentItemInPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    changed = false;
                    // The loop also ends when the task is cancelled, for example from onStop. A
                    // cancelled AsyncTask does not call onPostExecute, so partial changes are not
                    // redrawn.
                    for (int i = 0; i < numItems && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null rows are skipped and never touch the cache records.
                        if (item != null)
                        {
                            String uriString = item.url;
                            boolean isCurrentTrack = (item.matches(currentTrack));
                            if (activity.audioCacheService.containsItem(uriString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                // A record marked cached is cleared when caching is off or its
                                // file is missing. Example: caching on, file deleted gives cached
                                // && !(true && false), which is true, so the flag is reset and
                                // changed becomes true.
                                if (cacheItem.cached && !(cachingEnabled && activity.cachedFileExists(uriString)))
                                {
                                    activity.audioCacheService.setItemCached(uriString, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart only for remote items that are not live
                                // streams, and only when auto download is on. A queued record gets
                                // no restart and no state reset in this pass.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.source.isLive())
                                        activity.audioCacheService.downloadAudio(item.url, false, false);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!currentItemInPlaylist || !isCurrentTrack))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track, or whose playlist the service isn't
                                    // playing, is reset to STOPPED. That leaves at most the
                                    // current row shown as active.
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's own state then sets the current row's mark: STREAMING
                            // or PLAYING while playing, PAUSED while paused. When it is neither,
                            // nothing is written for that row here.
                            if (currentItemInPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only stale cached flags are cleared; the playing and
                    // paused marks are left as they are.
                    int numItems = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < numItems && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uriString = item.url;
                            if (activity.audioCacheService.containsItem(uriString) &&
                                    activity.audioCacheService.getItem(uriString).cached &&
                                    !(cachingEnabled && activity.cachedFileExists(uriString)))
                            {
                                activity.audioCacheService.setItemCached(uriString, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
                changed = false;
            // The task uses raw AsyncTask types, so the flag travels as a boxed Object and is cast
            // back in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed, the task wasn't cancelled and the
            // view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Owning screen. doInBackground reads its fields from the worker thread, so it must be
         * assigned before execute.
         */
        Audio226276 activity;
    }

    /**
     * Listens for the RINGTONE_SET and ERROR actions named after SetRingtoneService, the service
     * setAudioAs starts. It is registered in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Non-null only between onStart and onStop. The null check in onStart keeps it from being
     * registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Applies results from Audio226276_PlaylistManager. A loaded or expanded playlist replaces the
     * local one but keeps the user's shuffle and repeat modes. A missing saved copy triggers a
     * fresh expansion, and an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Measured before the playlist field is replaced. The service counts as playing
                // this screen's list when it has no list or holds the same one, and only then is
                // it switched to the new object.
                boolean audioServiceIsPlayingPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The modes come from preferences, not from the incoming playlist, so a reload
                // never undoes what the user chose.
                Playlist.RepeatMode _repeatMode = getRepeatMode();
                Playlist.ShuffleMode _shuffleMode = getShuffleMode();

                // The manager hands the list over through its static slot rather than in the
                // intent. Null means nothing usable arrived, and the screen keeps its old list.
                final Playlist _playlist = Audio226276_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null)
                {
                    playlist = _playlist;
                    playlist.repeatMode = _repeatMode;
                    playlist.shuffleMode = _shuffleMode;
                    // Merged before refreshList, so the service keeps its current track and state
                    // when it already plays a list with this identity.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved again, so the stored copy carries the modes just applied to it.
                    savePlaylist();
                    if (audioServiceIsPlayingPlaylist)
                    {
                        // Every handover of the playlist to the service in this screen also resets
                        // trackIndex to 0.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();
                    // A paused session gets its blinking time back after the list and controls are
                    // rebuilt.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This is the same handover as for a load, but nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding. The spinner
                // stops even when no playlist arrived.
                boolean audioServiceIsPlayingPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode _repeatMode = getRepeatMode();
                Playlist.ShuffleMode _shuffleMode = getShuffleMode();

                final Playlist _playlist = Audio226276_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null)
                {
                    playlist = _playlist;
                    playlist.repeatMode = _repeatMode;
                    playlist.shuffleMode = _shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioServiceIsPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy exists, so the list is rebuilt from the resource arrays, and that
                // reply comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus constant name. Enum.valueOf throws on
                // any other name, so senders must use those names.
                String errorType = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS");
                if (errorType != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorType);
                    switch (status)
                    {
                        // Only an expansion failure needs handling here: it ends the spinner that
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service plays this
     * screen's playlist. Events about another playlist are ignored, so they never overwrite this
     * screen's title or seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingPlaylist())
            {
                if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.STATE");
                    intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);

                    // The state extra must be present and name a PlaybackState constant;
                    // Enum.valueOf throws on null or on an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state)
                    {
                        // While a track prepares, the title comes from the service, the pause
                        // button shows, and the time reads 0:00 until the first position arrives.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows the play button and starts the blinking time; Playing and
                        // Preparing stop the blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        // onStop clears seekBar, so it is looked up again before being reset to
                        // the start.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked only when it holds real text, so the no-track
                            // placeholder stays visible after a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws all rows, so the row marks follow the service's
                    // new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The same value becomes both the seek bar progress and the formatted
                        // time. It shares units with getDuration, which updatePlaybackUi uses as
                        // the bar's max.
                        int newPosition = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // A missing or empty text falls back to the no-track string, so the title line
                    // is never left blank here.
                    String nowPlayingText = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        // While stopped with a real title showing, incoming text becomes an empty
                        // title. This matches the blanking in the Stopped case, so a stop doesn't
                        // bring the old title back.
                        boolean blankTitle = (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)));
                        if (blankTitle)
                        {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR".equals(action))
                {
                    // Errors replace the title line; a broadcast without a message leaves the
                    // title as it is.
                    String message = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * -1 means not yet resolved; onCreate fills it once, and the share fallbacks use it to get the
     * app name.
     */
    int                                       appNameResId = -1;
    /**
     * Set from the toolbar swatch and used as the background of the music controls.
     */
    private int                               toolbarColor;
    /**
     * A ringtone request carried across permission prompts. The type is 1, 2 or 3 for ringtone,
     * notification or alarm, and it is also the permission request code. The index is the playlist
     * row, and both are -1 when nothing is pending.
     */
    private int                               pendingType = -1, pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType                        playerType = PlayerType.STREAM;
    /**
     * The list the adapter shows. After onServiceConnected adopts the service's list it can be the
     * same object, so changes made here then reach playback directly.
     */
    private Playlist                          playlist;
    /**
     * Assigned by playerConnection, and null until the first connection and again after onDestroy.
     */
    private AudioService                      audioService;
    private AudioServiceReceiver              audioServiceReceiver;
    private PlaylistManagerReceiver           playlistManagerReceiver;
    /**
     * Assigned by cacheConnection and cleared in onStop. While it is null, the context-menu cache
     * actions fall back to starting the service with intents.
     */
    private AudioCacheService                 audioCacheService;
    /**
     * Cancelled and dropped in onStop, so a stopped screen gets no list redraw from it.
     */
    private UpdateCacheTask                   cacheUpdateTask;
    /**
     * Created once and reused by showToast, so quick mode changes replace the message on one toast
     * instead of queuing several.
     */
    private Toast                             toast = null;
    private MetadataLoader                    metadataLoader;
    /**
     * Both start at the same fallback value and are replaced in applyThemeColors. The active color
     * tints enabled controls, and the inactive one tints shuffle and repeat when they are off.
     */
    private int                               activeColor = -536870913, inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; cacheBound follows
     * the cache connection the same way.
     */
    private boolean                           serviceBound = false, cacheBound;
    /**
     * True from bindService until onStop, so onStart and playTrack don't bind a second time while
     * a connection is still pending.
     */
    private boolean                           serviceRequested = false;
    /**
     * Each flag gates both its context menu entry and the handler for that entry in
     * onContextItemSelected.
     */
    private boolean                           allowRingtone = true, allowNotification = true, allowAlarm = true, allowShare = true;
    /**
     * Decides whether the share item is pinned to the toolbar or removed from the menu.
     */
    private boolean                           showShareAction = true;
    /**
     * Flipped on each blink tick. The tick shows the time when it is true and hides it when false,
     * so the visibility alternates.
     */
    private boolean                           blinkOn = false;
    /**
     * playlistExpandable means the manager builds and stores the list from the resource arrays.
     * needsReload asks for track 0 to play once both the list and the service are ready.
     */
    private boolean                           playlistExpandable, needsReload;
    /**
     * Set when the instance is retained over a configuration change and cleared again by onPause.
     */
    private boolean                           retainingInstance;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted
     * through it run there and may touch dialogs.
     */
    private final Handler                     handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int                               lastRotation = -1;

    protected RecyclerView                    recyclerView;
    protected LinearLayoutManager             layoutManager;

    /**
     * The toolbar refresh entry; it is null before the menu is built and when needRefresh removed
     * the entry.
     */
    private MenuItem                          refreshItem;

    private SeekBar                           seekBar;
    private TextView                          currentTimeView;
    private TextView                          totalTimeView;
    private TextView                          titleView;
    private ImageButton                       playButton;
    private ImageButton                       pauseButton;

    /**
     * The last text given to setTrackTitle. It is kept even when the view is gone, so comparisons
     * with the no-track string and state saving still work.
     */
    private String                            statusText;
    /**
     * Content of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View                              trackInfoView;
    /**
     * True while dialog 2 is up. OK and cancel clear it, and onSaveInstanceState carries it across
     * recreation.
     */
    boolean                                   showingTrackInfo;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it, and the description step
     * applies it after layout.
     */
    int                                       trackInfoScrollY;
    /**
     * Text for each info row. A null or empty value hides that row's heading, divider and text.
     */
    String                                    trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
    String                                    trackInfoDescription;
    /**
     * The item whose info is being fetched. While it is non-null the progress dialog 3 is meant to
     * show, and it survives recreation as a parcelable.
     */
    AudioItem                                 pendingTrackInfoItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or onDestroy can stop it.
     */
    TrackInfoTask                             trackInfoTask;
    /**
     * isNewSource compares URLs against it; it is saved under its own key across recreation.
     */
    volatile String                           lastBadHtml;

    /**
     * refreshPending means the refresh animation was asked for before the menu item existed.
     * needRefresh means the menu keeps a refresh entry because the list is expandable.
     */
    private boolean                           refreshPending, needRefresh;

    // Makes the current time text blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Ticks that arrive before the view is found do nothing, and blinkOn isn't toggled for
            // them either.
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service about once a second while it plays, moving the seek bar and the elapsed
     * time. It reposts itself only while isPlaying is true, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar then gets -1 as its progress,
                    // and the time shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio226276.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Joins the lower-cased word with "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 (M) no runtime grant exists for writing system settings, so the answer is
     * true. From M on, the user must allow it in the system screen that requestWriteSettings
     * opens.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Builds the share text "title (artist, album, year)" from the parts that are present, adding
     * the uri when the item allows sharing it. Example: title "Song", artist "A", year "2001"
     * gives "Song (A, 2001)"; an item with no title falls back to its uri, all wrapped in the
     * listening_to string. With neither, or a null item, the text is empty.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text;
        if (item != null)
        {
            text = item.title;
            if (text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parts are joined with ", " in the order artist, album, year. Example: no artist,
                // album "B", year "1999" gives "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = text + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear)
                        details = details + year;
                    text = details + ")";
                }
                // For a remote item the URL follows after a space, e.g. "Song (B, 1999) <url>";
                // local items carry no URL.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.url;
                }
            }
            else
            {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                    text = item.url;
                else
                    text = "";
            }
        }
        else
            text = "";
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Needs external storage write access before it hands a track to setAudioAs. With the grant it
     * sets the sound at once. Without it, the system asks, after a rationale dialog if one is
     * wanted, with the type as request code so onRequestPermissionsResult knows which sound to
     * set. The pending values are stored first, so the dialog and the permission result can both
     * find them.
     */
    private void requestStorageAndSet(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        boolean haveStoragePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!haveStoragePermission)
        {
            boolean needStoragePermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needStoragePermissionRationale)
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read here, not type, because the dialog answer
                                // comes after this method has returned.
                                ActivityCompat.requestPermissions(Audio226276.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button, and any other button id, drops the pending
                                // request.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else
        {
            // Types 1, 2 and 3 match the context menu groups for ringtone, notification and alarm;
            // other values set nothing.
            switch (type)
            {
                case 1:
                    setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request is finished, so nothing stays pending.
            pendingType = pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read this screen's saved JSON copy. maxAgeMillisecs limits how
     * old that copy may be, and the reply is handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.action.LOAD", null, this, Audio226276_PlaylistManager.class);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", "Audio226276_playlist.json");
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the info fields for a stream. With real metadata, the title gets the stream's own
     * title after a blank line, and the status text lists online state, listeners, peak, maximum
     * and bitrate, one per line. With null or empty metadata only the item title is used. Artist,
     * album and year are set empty, so their rows hide, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        // StreamMetadata.empty() is compared by identity and serves as the marker of a lookup that
        // found nothing.
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup and opens dialog 2 on the main thread. The task and pending item are cleared
     * before posting, so a screen recreated meanwhile won't restart the lookup. The posted step
     * removes the progress dialog before the info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removed rather than dismissed, so a later showDialog(3) builds a new
                    // progress dialog.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    // Fresh info starts at the top; a saved offset applies only when the screen is
                    // restored.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A stream whose status page gave nothing is not queried again.
                    if (isNewSource(item.url) && (metadata == null || metadata == StreamMetadata.empty()))
                        lastBadHtml = item.url;
                }
            });
    }

    /**
     * The track info has arrived, so the lookup is over: the task and its item are dropped.
     */
    void clearTrackInfoRequest()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * New track info starts scrolled to the top; onPrepareDialog shows the fields.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so that the next one is laid out afresh.
     */
    void prepareInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * SHUFFLE changes only the tint and keeps the button's current image. SEQUENTIAL and any other
     * mode also reset the image to the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists, the indicator and preferences. The local list is
     * reshuffled when shuffle turns on. The service's list is reshuffled only when its order
     * differs from the local one afterwards, so when both are one object it is not shuffled twice.
     * With no local list, the service's list is shuffled alone.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE in the shared AudioActivity preferences, which getShuffleMode
        // reads back. commit writes synchronously, so the next read sees it.
        SharedPreferences sharedPreferences = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null and shows no toast; the toolbar button passes a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF both use the plain repeat icon
     * and differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Tells the service first, then updates the local list, the indicator and preferences. Storing
     * the mode under REPEAT_MODE makes getRepeatMode return it on the next call.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one listener, so callers tell them apart by the button id. Back presses
     * and outside taps go to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * When both views exist, exactly one of play and pause is visible. Pause shows only while
     * playing and while the service holds this screen's playlist, so playback of another list
     * leaves play showing. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = (playing && isPlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the cache service for the file path of this URL and checks the disk. It returns false
     * without a bound service or with a null or empty URL.
     */
    private boolean cachedFileExists(String uriString)
    {
        return audioCacheService != null && uriString != null && uriString.length() > 0 &&
                new File(audioCacheService.getItemPath(uriString)).exists();
    }

    /**
     * False for null and for the URL whose lookup last failed. lastBadHtml starts null, so every
     * URL counts as new until one lookup fails.
     */
    private boolean isNewSource(String uriString)
    {
        return uriString != null && !uriString.equals(lastBadHtml);
    }

    /**
     * Sends the user to the system write-settings screen for this package. The result comes back
     * as request code 50 in onActivityResult, which resumes the storage step with the saved type
     * and index.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvador.pikatanruakruak.ampuhmp3"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track it is currently on.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareCompare();
                // When the service already holds exactly the local list, no index is remapped. A
                // service list with a different identity is left alone, and the method returns
                // without any handover.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's own index is trusted only while it still points at the item
                    // the service is on. Otherwise the item is looked up in the new list, first as
                    // an item, then by URL. Example: a track that moved from row 3 to row 5 after
                    // an expand yields index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.url);
                        }
                        else
                            index = -1;
                    }
                    // A miss (-1) leaves the new list's current index as it came from the manager.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The play state is copied even when no remapping was needed, so the new list
                // reports the same state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist at all, so a first list is handed over
            // in that case too.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * One Toast is created lazily and reused; setText replaces its message, and null or empty
     * messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no explicit color, so the active color becomes the primary text color of the
     * toolbar theme; if that theme attribute doesn't resolve, the previous active color stays. The
     * inactive color is the theme's secondary text color derived from the active one, or equals it
     * without a theme. Buttons, title and times get the active color. Shuffle and repeat start
     * inactive until their indicators are updated.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
        }
        else
            activeColor = color;
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid row, not a live stream, and for
     * ringtones a phone radio. Each failure is reported in a long toast, most of them naming the
     * sound type. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAudioAs(int index, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if (item != null)
                {
                    if (item.source.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up once and cached; without it the text is dropped.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Marks the row as current, hands this playlist to the service and asks it to play the given
     * index. The adapter must have that row and the service must be bound, otherwise only the
     * local current index changes. titleView is cleared so that updatePlaybackUi fetches the title
     * from the service again.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound)
            {
                serviceRequested = true;
                // The play intent doubles as the bind intent; serviceRequested stops onStart from
                // binding a second time before the connection arrives.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * The view is looked up once and cached; the blink timer and stopBlinking use the same field.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws, so
     * callers pass only these three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * statusText is updated even when the view can't be found, so later checks and state saving
     * see the newest title.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Publishes a playlist built only from id, modes and owner through the manager's static slot.
     * It then asks the manager to fill it from the four resource arrays and save the result to the
     * JSON file. The spinner starts now and stops when PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio226276_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio226276/playlist_706532_633959_226276";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio226276_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio226276_track_files);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio226276_track_titles);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio226276_track_descriptions);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio226276_track_types);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", "Audio226276_playlist.json");
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the row that savePosition stored. With a reload pending and both list and service
     * present, track 0 plays when the service is stopped, or when it is paused on another
     * playlist.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio226276));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (needsReload && playlist != null && audioService != null)
            {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                    playTrack(0);
                // Cleared even when nothing was played, so the reload is tried only once.
                needsReload = false;
            }
        }
    }

    /**
     * Preferences win, and a missing key yields OFF. The playlist, service and OFF fallbacks apply
     * only if the preferences can't be opened. Enum.valueOf throws if the stored name isn't a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, plus the play state and current index, in this
     * activity's own preferences, unlike the modes, which go to the shared file. Nothing is
     * written before a layout manager exists.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible; 0 is stored instead so the restore is
            // always a valid position.
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The check that the receiver, the play/pause buttons and the seek bar use to decide whether
     * the service's playback belongs to this screen.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Leaves the time visible even if the last tick hid it; without a view the timer isn't
     * stopped.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Before the menu is built the request is only remembered in refreshPending, and
     * onCreateOptionsMenu replays it once the refresh item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    /**
     * The pending flag is cleared in both cases, so a later menu build doesn't restart the
     * animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.a(refreshItem);
        refreshPending = false;
    }

    /**
     * Rebinds the seek bar to the service's current track. The max comes from the duration, and
     * progress and times from the position, with 0:00 when either is -1. It starts the one-second
     * poller while playing and installs a listener that seeks only on user drags. If the service
     * is unbound or on another list, the bar is disabled.
     */
    private void updatePlaybackUi()
    {
        // Looked up every time, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is applied only when titleView was cleared, as playTrack
                    // and onStop do, so a title set otherwise isn't overwritten.
                    if (titleView == null)
                        setTrackTitle(audioService.getCurrentTitle());
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // Starts the poll loop; progressUpdater keeps reposting itself only while the
                    // service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Checked again at drag time, because the service may have switched
                        // playlists after the listener was set. The time label follows the thumb
                        // either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * The slot is set before startService, so the SAVE request finds this list in it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.action.SAVE", null, this, Audio226276_PlaylistManager.class);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", "Audio226276_playlist.json");
        Audio226276_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indices are ignored; any other row starts playing.
        if (index >= 0)
        {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id is the row, so onContextItemSelected
     * can read both. Group 6 opens info, 1 sets a ringtone (only with a phone radio), 2 a
     * notification sound, 3 an alarm, and 4 shares. A null item still gets the sound and share
     * entries under a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (allowRingtone && isTelephonyAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (allowNotification)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (allowAlarm)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (allowShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio226276_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Reads the class names of possible parent screens from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentActivityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. If writing is now
     * allowed and a request is pending, the storage step resumes; otherwise the pending request is
     * dropped. Every code is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingIndex != -1)
                        requestStorageAndSet(pendingType, pendingIndex);
                }
                else
                    pendingType = pendingIndex = -1;
            }
            break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes taps on the control buttons. Play hands this playlist to the service and plays its
     * current index, or 0 without a list. Prev and next go to the service when it plays this list;
     * otherwise they only move the local current row and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles from the stored mode rather than from the button's look, so the button
                // and the menu stay in agreement.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id is the row from the context menu. Every known
     * group returns true even if its checks blocked the action, and unknown groups go to the
     * superclass. An item id of -1 skips all of this.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1)
        {
            switch (menuItem.getGroupId())
            {
                // For each sound type, write-settings access is checked first. With it the flow
                // goes on to the storage step; without it the user is sent to grant it, and the
                // type and row are kept pending.
                case 1:
                    if (allowRingtone)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSet(1, itemId);
                            break;
                        }
                        requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (allowNotification)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSet(2, itemId);
                            break;
                        }
                        requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (allowAlarm)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSet(3, itemId);
                            break;
                        }
                        requestWriteSettings(3, itemId);
                    }
                    break;
                case 4:
                    if (allowShare)
                    {
                        // The share text comes from buildNowPlayingText, falling back to the
                        // listening_to string with the app name when that is empty.
                        Intent shareIntent;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            audioItem.source.isLive();
                            // Stored before showDialog(3), because onPrepareDialog reads it to
                            // start the matching lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a remote, non-live track with autoplay. The bound cache service is
                // called directly when present; otherwise an intent starts that service with the
                // URL and the autoplay flag.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
                        {
                            if (audioCacheService != null)
                                audioCacheService.downloadAudio(audioItem.url, false, true);
                            else
                            {
                                Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same download as group 11 but without autoplay.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadAudio(audioItem.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.url);
                    }
                    break;
                // Groups 14 and 15 both just play the row.
                case 14:
                {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15:
                {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause applies only to the row the service is on in this same playlist; other
                // rows are ignored.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Stop has the same condition as pause: only the current row of the playlist the
                // service is playing.
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the current row the service seeks to 0. With the cache service bound, the
                // row's cached size is reset to 0. The list redraws whenever either happened.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean listChanged;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUrl(itemId), 0);
                            listChanged = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUrl(itemId), 0);
                            listChanged = true;
                        }
                        else
                            listChanged = false;
                        if (listChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file, through the bound service or, without one, by an intent
                // that starts it.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteAudio(audioItem.url);
                                break;
                            }
                            Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else
            handled = super.onContextItemSelected(menuItem);
        return handled;
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores the saved track-info
     * and refresh state, then obtains a playlist. Expandable lists are requested from the
     * manager's saved copy, and others are built at once from the resource arrays. If the manager
     * is already busy no new request is made, and the spinner resumes when it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio226276_activity_title);

        // The controls layout is inflated from a stub; an inflated id of NO_ID keeps the layout's
        // own ids so play, pause and the rest can be found below.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsInflated = musicControlsStub.inflate();
            if (musicControlsInflated == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes don't alter the RecyclerView's own size, so it can skip relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // True when track info was being shown or fetched before the activity was recreated.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as in progress when a lookup item was saved, or otherwise when the
            // dialog was showing.
            restoringTrackInfo = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;
        needsReload = false;

        if (!Audio226276_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio226276_track_types, R.array.Audio226276_track_files);
            if (playlistExpandable)
            {
                // A saved copy up to one day old (86400000 ms) is accepted normally; 0 is passed
                // while track info is shown or restored.
                long maxAgeMillisecs = ((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
                needRefresh = true;
                startPlaylistLoad(maxAgeMillisecs);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio226276/playlist_706532_633959_226276";
                Playlist.PlaylistBuilder tracksBuilder = builder.addResources(this, R.array.Audio226276_track_files, R.array.Audio226276_track_titles, R.array.Audio226276_track_descriptions, R.array.Audio226276_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else
        {
            // On first creation the flags come from the resources; after recreation the values
            // restored above are kept.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio226276_track_types, R.array.Audio226276_track_files);
            if (Audio226276_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 means theme colors, used until onToolbarSwatchReady supplies an accent.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in the inflated view, and OK or cancel clears showingTrackInfo.
     * Dialog 3 is an indeterminate spinner; cancelling it stops a running lookup and removes the
     * dialog, so the next one is built new.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Without a running task, the cancel leaves the pending item and the
                        // dialog record as they are.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is either pinned as an always-shown action or removed. The refresh item stays only
     * when needRefresh, and an animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any lookup, stops the blink timer and drops the service reference; the binding
     * itself was released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The blink of a paused track ends with the screen.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        audioService = null;
    }

    /**
     * The shuffle items leave handled false, so the superclass also sees them after the mode
     * changes. The repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // The list position is saved before the rebuild, so refreshList can scroll back to it.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Prefers the service's current title and URL; otherwise it builds text from the local
            // current row. If both give nothing, the app name is used.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String currentTitle = audioService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, currentTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        return ((handled) ? true : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and play state each time the screen leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each optional field shows its heading, divider and text only when non-empty.
     * For dialog 3 it starts the lookup for the pending item. Live streams get a metadata fetch
     * unless their last lookup failed, local assets are opened from the assets folder, and other
     * items go through the remote task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                View prefix = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (prefix != null)
                        prefix.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (prefix != null)
                        prefix.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                prefix = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (prefix != null)
                        prefix.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (prefix != null)
                        prefix.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                prefix = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (prefix != null)
                        prefix.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (prefix != null)
                        prefix.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                prefix = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (prefix != null)
                        prefix.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (prefix != null)
                        prefix.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                prefix = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (prefix != null)
                        prefix.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posted so that the scroll happens after the new description is laid out
                        // and the view knows its height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (prefix != null)
                        prefix.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A stream whose last lookup failed goes straight to the info dialog with
                    // empty metadata, without a second fetch.
                    if (isNewSource(item.url))
                    {
                        pendingTrackInfoItem = item;
                        Audio226276_MetadataCallback listener = new Audio226276_MetadataCallback(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    }
                    else
                        showTrackInfo(item, StreamMetadata.empty());
                }
                else
                {
                    pendingTrackInfoItem = item;
                    Audio226276_TrackInfoCallback listener = new Audio226276_TrackInfoCallback(this, item);
                    if (item.isLocalAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetName = item.url;
                            String dir = playlist != null ? playlist.folder : null;
                            // Asset names are relative to the playlist folder when it is set.
                            // Example: folder "tracks" and url "a.mp3" open "tracks/a.mp3".
                            if (dir != null && !"".equals(dir))
                                assetName = dir + "/" + assetName;
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // When the asset can't be opened, the lookup is abandoned and the
                            // dialog shows the item without metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                    }
                                });
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            }
            else if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
        }
    }

    /**
     * Each time the menu opens, the submenu entries that match the stored modes are checked; an
     * unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStorageAndSet and pick the sound type, and the row comes from
     * pendingIndex. A denied or empty result sets nothing. The pending values are cleared whatever
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = pendingIndex = -1;
    }

    /**
     * Only for expandable lists: after a last expansion the list is rebuilt, and after a save the
     * copy is reloaded if it is up to a day old. Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio226276_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // onPause sets this back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, title and refresh flags under the keys onCreate reads back. The
     * scroll offset is read from the live view only while the info dialog shows; otherwise the key
     * is absent and onCreate gets 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless it is bound or pending, binds the cache service, registers the three
     * receivers once, and refreshes the controls. Playback details appear only after
     * onServiceConnected, so this first updatePlaybackUi may find no service and disable the seek
     * bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceRequested)
        {
            serviceRequested = true;
            Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service keeps this screen's download records in its own cache file.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226276.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, releases both bindings and all receivers, and drops the cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio226276_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding, also of a bind still pending, resets serviceRequested so the next onStart
        // binds again.
        if (serviceBound || serviceRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next start looks them up again and updatePlaybackUi fetches the title
        // from the service.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A primary color of -1 leaves the controls' background unchanged. The accent always goes to
     * applyThemeColors, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorAccent)
    {
        if (colorPrimary != -1)
        {
            toolbarColor = colorPrimary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(colorAccent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * On connect it updates the UI, then reconciles playlists. An empty service gets this list. A
     * service holding the same playlist wins, and this screen adopts that object so both share one
     * list and its current index. A service on another playlist keeps it, and a pending reload
     * then plays track 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A session that was already paused resumes the blinking time display.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist sessionPlaylist = audioService.getPlaylist();
                if (sessionPlaylist == null || sessionPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(sessionPlaylist))
                {
                    playlist = sessionPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(sessionPlaylist);
                }

                if (needsReload)
                {
                    playTrack(0);
                    needsReload = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Names this screen's cache file right after connecting, before other code can use
     * audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheFileName("Audio226276_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * True when the device has a phone radio, or when no TelephonyManager is returned. The
     * ringtone menu entry and setAudioAs both depend on it.
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
}
