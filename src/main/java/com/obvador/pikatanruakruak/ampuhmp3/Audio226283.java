/*
 * Drives an audio playlist screen: a list of tracks with play, pause, seek, previous, next,
 * shuffle and repeat controls, backed by a bound playback service (AudioService), a bound download
 * cache service (AudioCacheService) and a playlist manager service that loads, expands and saves
 * the track list. onCreate builds the playlist from resource arrays or asks the manager to load
 * it. onStart binds both services and registers three broadcast receivers, and onStop saves state,
 * unbinds and unregisters them, so receivers and bindings are live only between those two calls.
 * The playlist field is the shared hub: connection callbacks, manager broadcasts and menu actions
 * replace or update it and hand it to the playback service, while isServicePlayingPlaylist decides
 * whether playback broadcasts and controls apply to it. Track details go from a context menu item
 * to progress dialog 3, whose preparation starts a fetch task whose result fills the fields that
 * dialog 2 shows.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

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
 * The activity is its own listener for control button clicks, list row clicks and list row context
 * menus, so onClick, onItemClick and onCreateItemContextMenu all work on the same playlist field
 * and service references.
 */
public class Audio226283
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Named preferences file that holds only the REPEAT_MODE and PLAYLIST_MODE keys; the list
     * scroll index and current track are written to getPreferences instead, which is a different
     * file.
     */
    private static final String SHARED_PREF_NAME = "com.obvador.pikatanruakruak.ampuhmp3.AudioActivity";
    /**
     * These constants serve three roles at once: group ids of context menu items, values switched
     * on in onContextItemSelected, and request codes for the storage permission request that
     * onRequestPermissionsResult dispatches on. onCreateItemContextMenu adds groups 1 to 4 and 6;
     * the other groups are handled in onContextItemSelected but are not added there.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 11;
    private static final int CONTEXT_MENU_QUEUE_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_NEXT_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_END_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_TRACK = 19;
    /**
     * Sentinel for pendingRequestCode and pendingItemIndex; onActivityResult resumes a ringtone
     * request only when neither of them holds this value.
     */
    private static final int PERMISSION_INVALID = -1;
    /**
     * Request code for the system write-settings screen started with startActivityForResult; it
     * differs from the codes 1 to 3 so onActivityResult can tell it apart.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance bundle and compared with the no_track string to avoid clearing an already
     * cleared title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Tint for play, pause, prev, next, the time texts and active shuffle or repeat indicators;
     * this starting value stays until applyThemeColors runs at the end of onCreate.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from
     * primaryColor.
     */
    private int secondaryColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the app name resource has not been looked up; onCreate resolves it once, and the
     * share actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Context menu action waiting for a permission grant, or PERMISSION_INVALID when nothing is
     * waiting; it is set before any permission dialog is shown and reset after the request
     * finishes or is cancelled.
     */
    private int pendingRequestCode = PERMISSION_INVALID;
    /**
     * Playlist row index that goes with pendingRequestCode; onRequestPermissionsResult reads it
     * because the system callback carries no row index.
     */
    private int pendingItemIndex = PERMISSION_INVALID;

    /**
     * The activity's own copy of the track list; it may be swapped for the service's playlist on
     * connect or for the manager's result on a LOADED or EXPANDED broadcast.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand; it
     * decides whether onStop saves the list and whether onRestart reloads or re-expands it, and it
     * survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true and the service is present, the first track starts playing once the playlist is
     * shown or the service connects, after which the flag is cleared; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Records a showRefreshAction call made before the menu item existed, so onCreateOptionsMenu
     * can replay it once the item is found.
     */
    private boolean refreshShowPending;
    /**
     * Null until the options menu is created, or when the refresh item was removed; show and hide
     * refresh calls act on it only when it is set.
     */
    private MenuItem refreshMenuItem;

    /**
     * Read from podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These views are looked up lazily with findViewById and cached; onStop nulls the title view
     * and progress bar so they are found again after a restart.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Visibility phase of the current time text, flipped on each blinker tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so runnables posted to it from task callbacks run on the thread
     * that created the activity, where the dialogs are shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate, -1 when no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Set when the playback service connects and cleared only in onDestroy, so after a disconnect
     * it can still point at the old service while serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and nulled in onStop; context menu download and delete
     * actions fall back to startService intents while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Running track info fetch, if any; cancelling the progress dialog or destroying the activity
     * cancels it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewTrackHtml: a live stream whose URL equals this value skips the metadata
     * fetch. It is volatile because a background task may touch it, and it is saved in the
     * instance bundle.
     */
    volatile String lastBadHtml;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader currentLoader;

    /**
     * Each receiver field is non-null only while its receiver is registered; onStart registers and
     * onStop unregisters and nulls them.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Background reconciliation of cache records; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True once the playback connection callback has run; onServiceDisconnected clears it.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart before the connection arrives does not bind
     * again; onStop unbinds when either flag is set because bindService was already called.
     */
    private boolean serviceStarting = false;
    /**
     * Tracks the cache service binding; onStop unbinds only when it is set.
     */
    private boolean cacheBound;

    /**
     * These flags gate both adding the matching context menu items and acting on them in
     * onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    // Item whose track info is being fetched.
    AudioItem pendingTrackItem;
    /**
     * Layout inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Texts for the track info dialog; an empty or null value hides that section's heading, line
     * and text. All of them are saved in and restored from the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, saved on rotation and reapplied after the
     * description is set.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and onCreate
     * uses it to keep the saved playlist whatever its age.
     */
    boolean showingTrackInfo;

    /**
     * Lowercased with a suffix by getEventName, giving "audio_event".
     */
    private static final String EVENT_NAME = "Audio";
    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentActivityChecker sharedHelper = new AndromoActivity.ParentActivityChecker();
    private static boolean firstLaunch = true;

    /**
     * Polls the playback position once a second while the service is playing. It reschedules
     * itself through progressBar.postDelayed, so the chain ends as soon as the service, the
     * progress bar or the playing state is gone; refreshPlaybackControls starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position, and the time text then shows
                    // 0:00.
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // No position.
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Only reposting while playing stops the one-second loop on pause or stop
                    // without any explicit removal.
                    if (audioService.isPlaying())
                    {
                        // Next update.
                        progressBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Connection to the playback service; besides storing the reference, the connect callback
     * reconciles the service's playlist with this screen's.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is a ServiceBinder whose serviceRef.get() yields the service instance.
            ServiceBinder mediaPlayerBinder = (ServiceBinder) binder;
            audioService = (AudioService) mediaPlayerBinder.serviceRef.get();
            // The controls are refreshed right away because broadcasts sent before binding were
            // missed.
            serviceBound = true;

            // View might need updating.
            refreshPlaybackControls();

            // If service is paused, blink the time display.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // See if we have anything to play.
            if (playlist != null && audioService != null)
            {
                // An empty service gets this screen's playlist without starting playback; a
                // service holding the same playlist is adopted, so the list shows the service's
                // current index and state; a service playing some other playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Resetting trackIndex and turning autoplay off keeps the handover from
                    // starting a track.
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Replace the current service playlist if it's the same one, so that changes will be heard.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // From here on this screen and the service share one Playlist object, so
                        // index changes made by the service show in the list, and the adapter is
                        // pointed at it too.
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // See if we need to start playing after expanding a saved playlist.
                if (pendingRefresh)
                {
                    // Starts the first track once both the playlist and the service are present,
                    // then drops the request so a later reconnect does not replay it.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators reflect the saved preference modes, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioService is left as it was; only the bound flag changes here.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheBound = true;
            // The cache service keeps this screen's records in a file named after the screen,
            // "Audio226283_cache.dat".
            cacheService.setCacheFileName("Audio226283" + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The metadata loader depends on the cache service, so it is dropped with it.
            currentLoader = null;
        }
    };

    /**
     * Mirrors playback broadcasts into the controls, but only while the service is playing this
     * screen's playlist; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isServicePlayingPlaylist())
            {
                // STATE_CHANGED must carry a valid PlaybackState name, because Enum.valueOf throws
                // on a null or unknown name.
                if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED".equals(action))
                {
                    // Update pause/play button states.
                    String state = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.STATE");
                    intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        case Playing:
                        {
                            // Playing reloads duration, position and title and restarts the
                            // position poller, then stops the pause blink and forces the time text
                            // visible so it does not stay hidden mid-blink.
                            refreshPlaybackControls();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused:
                        {
                            // Paused shows the play button and starts blinking the current time.
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;
                        }
                        case Preparing:
                        {
                            // Preparing shows the pause button and resets progress and time to
                            // zero, since a new track is about to start.
                            if (audioService != null)
                            {
                                // Try to get the title.
                                String currentTitle = audioService.getCurrentTitle();
                                setTrackTitle(currentTitle);
                            }

                            // Playing.
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (progressBar != null)
                            {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped:
                        {
                            // Playback has finished.
                            if (progressBar == null)
                            {
                                // The progress bar may have been nulled by onStop, so it is looked
                                // up again before being reset.
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (progressBar != null)
                            {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Don't clear the status text if it's already cleared.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                // Stopped clears the title once; when it already shows no_track it
                                // is left alone.
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Rows show per-track play state, so every state change redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update progress bar.
                    if (progressBar != null)
                    {
                        // The position extra defaults to 0 when missing, and the time text follows
                        // the bar.
                        int position = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Update info display with current track being played.
                    String text = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text is shown as the no_track string. A non-empty text
                    // that arrives while the service is stopped becomes empty, unless the title
                    // already shows no_track.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            // Don't clear the status text if it's already cleared.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do when the track changes.
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR".equals(action))
                {
                    // Got an error.
                    String message = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.ERROR_MESSAGE");
                    // A missing error message leaves the title as it was.
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Brings cache records in line with the playlist on a background thread: it clears stale
     * cached flags, starts queued downloads and sets the current track's play status. All state is
     * read through the activity field, which must be set before execute.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean>
    {
        Audio226283 activity;

        /**
         * Returns true when any cache record changed, so onPostExecute can redraw the list only
         * when needed.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result stays false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                Playlist playlist = activity.playlist;
                // Cache settings are read once per run, so every item is judged against the same
                // values.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, sameTrack is never relied on: both
                    // checks that use it also require serviceUsesPlaylist, and the placeholder
                    // from AudioItem.empty() only fills the variable.
                    boolean serviceUsesPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem item = serviceUsesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Checking isCancelled on each pass lets onStop's cancel(true) end a long loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.url;
                            // Identifies the row the service is playing, which is the only row
                            // allowed to keep a PLAYING or STREAMING status.
                            boolean sameTrack = playlistItem.matches(item);
                            if (activity.cacheService.containsItem(uri))
                            {
                                // Drop the cached flag unless the cached file is still usable.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked as cached whose file is missing, or any cached
                                // record once caching is turned off, loses its cached flag.
                                if (cacheItem.cached)
                                {
                                    // A cached flag survives only when caching is enabled and the
                                    // file still exists on disk; in every other case it is
                                    // cleared.
                                    boolean keepCached = cacheEnabled && activity.isCachedFileAvailable(uri);
                                    if (!keepCached)
                                    {
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }

                                // Check to see if we need to start a download.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only when auto download is on, and only
                                // for remote items that are not live streams, since a live stream
                                // has no end to download.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    // Download is pending.
                                    if (playlistItem.isRemote() && !playlistItem.source.isLive())
                                    {
                                        activity.cacheService.downloadAudio(playlistItem.url, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    // Check if it was previously playing, but is not the current item.
                                    if (!serviceUsesPlaylist || !sameTrack)
                                    {
                                        // A PLAYING or STREAMING status on any row other than the
                                        // service's current one is left over, so it is reset to
                                        // STOPPED.
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state its status is left as it
                            // was.
                            if (serviceUsesPlaylist && sameTrack)
                            {
                                // Update the cached file's play/pause status.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no playback service only the cached flags are checked; play statuses
                    // are left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.url;
                            if (activity.cacheService.containsItem(uri))
                            {
                                // Drop the cached flag unless the cached file is still usable.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean keepCached = cacheEnabled && activity.isCachedFileAvailable(uri);
                                    if (!keepCached)
                                    {
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            // The result is boxed for AsyncTask's Boolean result type.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // A cancelled run or one that changed nothing leaves the list untouched.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles playlist manager broadcasts: a loaded or expanded playlist replaces this screen's
     * copy and is synced with the service, a missing saved playlist triggers expansion, and an
     * expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // saveState is computed before the playlist field is replaced, so it compares the
            // service's playlist with the old copy: true when the service holds no playlist or
            // holds the same one.
            boolean saveState;
            String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                saveState = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are captured first so the loaded playlist takes the current preference
                // modes instead of those stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Got playlist from disk.
                Playlist newPlaylist = Audio226283_PlaylistManager.getPlaylist();
                // A null result from the manager leaves the current playlist, the view and the
                // service untouched.
                if (newPlaylist != null)
                {
                    // Make sure we keep the current playlist settings.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The playlist field already points at the new list here, and
                    // syncServicePlaylist relies on that when it compares it with the service's
                    // playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save new playlist.
                    savePlaylist();

                    // When the service was idle or on this playlist, the new list is handed over
                    // again with trackIndex reset.
                    if (saveState)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // After the swap the controls and pause blink are brought up to date, because
                    // broadcasts about the old playlist object no longer match.
                    refreshPlaybackControls();

                    if (audioService != null && isServicePlayingPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist available, so load the one from resources.
                expandPlaylist();
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as the LOADED case, without saving here, because the expand
                // request asks the manager to save after expanding.
                saveState = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Got the expanded playlist.
                Playlist newPlaylist = Audio226283_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    // Make sure we keep the current playlist settings.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (saveState)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The refresh indicator is hidden even when the manager returned no playlist, so a
                // failed expansion does not leave it showing.
                hideRefreshAction();
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be a valid PlaylistStatus name for valueOf; only
                // ERROR_EXPANDING has an effect, stopping the refresh indicator.
                String statusString = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus result = PlaylistStatus.valueOf(statusString);
                    switch (result)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for SetRingtoneService.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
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
     * Builds the screen: it inflates the music controls, wires buttons and the list, restores
     * dialog and playlist flags from the bundle, then loads, builds or waits for the playlist
     * depending on the manager's state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio226283_activity_title);

        // Load the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout; a
        // null inflation result hides the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up click handlers for the music control buttons.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // Every control button is routed to onClick, which switches on the view id; a button
        // missing from the layout is skipped.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Get the list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since it is used without a null check here and in
        // several handlers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The lookup runs only while the field still holds -1.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // A showing track info dialog or an unfinished fetch both set showTrack, which later makes
        // loadPlaylist accept the saved playlist at any age, so the dialog's item stays at the
        // same position.
        boolean showTrack = false;
        if (savedInstanceState != null)
        {
            // Restore the instance state.
            showTrack = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys read here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means dialog 3 will restart its fetch when the system
            // prepares it again.
            if (pendingTrackItem != null)
            {
                showTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Track title.
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back at once; a null one leaves the view as inflated.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Show progress.
            refreshShowPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Playlist.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // On recreation the flags come from the bundle, so a manager load still running below
            // keeps the values from the first create.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only onCreate can clear pendingRefresh; the connection callback and refreshPlaylistView
        // act on it when it is true.
        pendingRefresh = false;
        // When the manager is already loading, for example after rotation, no second request is
        // sent; the receiver registered in onStart receives the result.
        if (!Audio226283_PlaylistManager.isLoading(this))
        {
            // Load the saved playlist, or create a new one from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio226283_track_types, R.array.Audio226283_track_files);
            // The track types and files arrays decide whether the manager must expand the playlist
            // or it can be built directly.
            if (playlistExpandable)
            {
                // The normal maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a saved
                // playlist older than that is reported as not loaded, which triggers
                // expandPlaylist.
                needRefreshAction = true;

                // Load the playlist from disk.
                // If we are showing the track info dialog or need to, then use the saved copy regardless of age.
                loadPlaylist(showingTrackInfo || showTrack ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // Not expandable, just create the playlist out of the resource array.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id string as in expandPlaylist, so built and expanded playlists for this
                // screen carry the same playlistId.
                builder.playlistId = "Audio226283" + "/" + "playlist_706532_633959_226283";
                builder = builder.addResources(this, R.array.Audio226283_track_files, R.array.Audio226283_track_titles, R.array.Audio226283_track_descriptions, R.array.Audio226283_track_types);
                // Shuffle and repeat come from the preference getters, so a rebuilt list keeps the
                // user's last modes.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // A non-expandable playlist is ready right away and goes straight to the view; the
                // service gets it when it connects.
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // A fresh create while a load is running has no bundle, so the flags are recomputed
            // from the resource arrays.
            if (savedInstanceState == null)
            {
                // The playlist expands.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio226283_track_types, R.array.Audio226283_track_files);
            }

            // An expansion already in progress shows the refresh indicator, or marks it pending
            // until the menu exists.
            if (Audio226283_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Record starting rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null default display leaves lastRotation at -1.
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Passing -1 selects the theme's default text color until onToolbarSwatchReady supplies a
        // swatch color.
        applyThemeColors(-1);
    }

    /**
     * Builds the menu: share shown as an icon or removed, and refresh kept and captured only for
     * expandable playlists, replaying a pending refresh indicator.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            // Set share action.
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh action.
        if (needRefreshAction)
        {
            // The item is captured so showRefreshAction and hideRefreshAction can act on it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshShowPending)
            {
                // Refresh now.
                showRefreshAction();
            }
        }
        else
        {
            // Without a refresh action the field is nulled, so later show calls only set the
            // pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle mode.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        // Check marks come from the saved preferences on every menu opening, so they follow
        // changes made with the on-screen buttons.
        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null)
            {
                // Get the current shuffle mode.
                Playlist.ShuffleMode currentMode = getShuffleMode();

                // Change the check state to whatever is selected.
                modeItem = subMenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                // SEQUENTIAL checks "off", and any other shuffle mode checks "on".
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        // Repeat mode.
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null)
        {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null)
            {
                // Get the current repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId;
                // An unknown repeat mode falls through to the OFF entry.
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled starts false, so ids not matched below, and matched ones that do not set it, go
        // to the base class.
        int id = item.getItemId();
        boolean handled = false;
        switch (id)
        {
            case R.id.share:
            {
                // First try to get info from service that controls playback.
                String nowPlaying = "";
                // The service's current track is preferred; with none, the playlist's current row
                // is used, and with neither the app name fills the listening_to text.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getCurrentTitle();
                    // A title equal to no_track is the "nothing playing" placeholder and is not
                    // shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: service title "Song" on a remote item with URL u gives
                    // listening_to("Song") followed by a space and u.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        // Append the URL.
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // The playlist's current row goes through buildNowPlayingText, which adds
                    // artist, album and year.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                {
                    // Default text to share.
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // A plain-text ACTION_SEND intent lets the user pick any app that accepts shared
                // text.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                // Tell service to stop.
                if (audioService != null)
                {
                    // Stop is sent as a service start intent with the service's stop action and
                    // its runtime class, so no binding is needed.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Update the playlist.
                savePlaylistState();
                // The scroll position is saved first, then a new expansion is requested; its
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                // Update items order.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // Update items order.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        // Unhandled items go to the base class, which covers items it added itself.
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // OnClickListener

    @Override
    public void onClick(View view)
    {
        // Routes the music control buttons by view id; a null view is ignored.
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // Play hands this screen's playlist to the service and asks it to play the
                        // playlist's current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The TRACK_INDEX extra tells the service which row to start.
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        // Tell service to pause.
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        // Tell service to stop.
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev:
                {
                    // If the audio service is playing the same playlist we are displaying, then use it, else use ours.
                    if (isServicePlayingPlaylist())
                    {
                        // When the service plays this playlist, previous and next go through the
                        // service so playback follows; otherwise only this list's cursor moves and
                        // nothing plays.
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        // Step back in our own copy of the playlist.
                        if (playlist != null)
                        {
                            // The adapter is redrawn because the current-row marker moved.
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next:
                {
                    // If the audio service is playing the same playlist we are displaying, then use it, else use ours.
                    if (isServicePlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        // Step forward in our own copy of the playlist.
                        if (playlist != null)
                        {
                            // MANUAL marks this as a user step, which the playlist may treat
                            // differently from an automatic advance at track end.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Toggle shuffle mode.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // The toggle goes SEQUENTIAL to SHUFFLE and anything else to SEQUENTIAL, with
                    // a toast naming the new state.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // Toggle repeat mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per
                    // tap.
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

                    break;
                }
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the player mode.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the Player Service.
        if (!serviceBound && !serviceStarting)
        {
            // Start the audio playback service.
            serviceStarting = true;
            // The START action and PLAYER_TYPE 0 go to the service with the bind; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent bindIntent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
            // serviceStarting stays true until onStop, which unbinds on it even if the connection
            // never arrived.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps this screen's download records in its own cache file.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Registration happens only while the field is null, so repeated onStart calls without an
        // onStop do not register twice.
        if (audioServiceReceiver == null)
        {
            // Register audio service receiver to get messages back from the service.
            IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR");
            // Broadcasts from the service must carry CATEGORY_DEFAULT or one of these actions to
            // match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Setting ringtone.
        if (ringtoneReceiver == null)
        {
            // Register ringtone receiver to get messages back from the ringtone service.
            IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist receiver to get messages back from the manager.
        if (playlistReceiver == null)
        {
            // Manager results for this screen's playlist; the action strings include the screen
            // name, so other screens' manager broadcasts do not match.
            IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService may still point at a previously bound service, so the controls are brought
        // up to date before the new connection arrives.
        refreshPlaybackControls();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Writes the same keys that onCreate reads; the pending item is stored only when a fetch is in
     * progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog only while it is showing; otherwise the
        // previous trackInfoScrollY is not written.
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
        // The pending refresh flag is saved so the indicator is restored once the new menu is
        // created.
        outState.putBoolean("StartProgressWhenActionReady", refreshShowPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Coming back from the write-settings screen, the permission is checked again, since the
        // screen's result code does not say whether access was granted.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Continue with the pending request now that settings may be written.
                if (pendingRequestCode != PERMISSION_INVALID && pendingItemIndex != PERMISSION_INVALID)
                {
                    // The stored action and row carry on to the storage permission step, as if the
                    // context menu item had just been chosen.
                    requestStorageForRingtone(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                // Denied access drops the pending request.
                pendingRequestCode = PERMISSION_INVALID;
                pendingItemIndex = PERMISSION_INVALID;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause()
    {
        // Save position and expansion state.
        super.onPause();
        // Saving here as well as in onStop records the scroll position even if the activity is
        // killed after pausing.
        savePlaylistState();
        // Cleared so that only a retain call made during this pause cycle counts.
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist.
        if (playlistExpandable && !Audio226283_PlaylistManager.isSaving(this))
        {
            // Expandable playlists are written back through the manager unless a save is already
            // running.
            savePlaylist();
        }

        // Kill any running threads.
        if (cacheSyncTask != null)
        {
            // Cancelling with interrupt stops the background loop; its onPostExecute then does
            // nothing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if (serviceBound || serviceStarting)
        {
            // unbindService is called when either flag is set, because bindService was already
            // issued even if the connection has not arrived.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // Dropping the cache reference makes context menu actions use startService intents
            // until it binds again.
            cacheService = null;
        }

        // Undo receiver registration.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop cached views.
        trackTitleView = null;
        // Nulling these forces a fresh lookup and a title reload after restart.
        progressBar = null;
        // Clears the pending refresh flag as well, so a stale indicator is not replayed after
        // restart.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A fetch still running would post results to a destroyed activity, so it is cancelled.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // The blink of a paused track ends with the screen.
        if (blinker != null)
        {
            blinker.stop();
        }
        // The service reference is dropped only here, not on unbind.
        audioService = null;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart, and the ad loader is told about the
        // restart in the same case.
        if (playlistExpandable)
        {
            // Allow the ads to resume.
            AdLoader.onActivityRestart();

            // See if we need to check for updates.
            PlaylistStatus status = Audio226283_PlaylistManager.getStatus(this);
            // An EXPANDED status re-expands the list; a SAVED status reloads the saved file with
            // the one-day limit, which expands only when the file is older.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // The playlist is loaded from disk, we only need to re-expand if it's outdated.
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio226283_activity_title);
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
     * Class names of the screens that may act as this screen's parent, read from a resource array.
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

    /**
     * Uses the static shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The layout must provide every id used here: music_controls stub, recycler, controls and time
     * views, and contentAdLayout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A toolbar color of -1 means none was found, so the controls background stays unchanged; the
     * text color, including -1, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchTextColor)
    {
        if (toolbarColor != -1)
        {
            // Use the toolbar color as the background color of the music controls.
            this.toolbarColor = toolbarColor;

            // The inflated music controls are expected to be a LinearLayout with this id.
            LinearLayout progressContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (progressContainer != null)
            {
                progressContainer.setBackgroundColor(this.toolbarColor);
            }
        }

        // Set the appropriate controls color to the swatch text color.
        applyThemeColors(swatchTextColor);
    }

    /**
     * Picks the controls' tint colors and applies them. -1 means use the toolbar theme's primary
     * text color; any other value is used as is.
     */
    private void applyThemeColors(int swatchTextColor)
    {
        if (swatchTextColor == -1)
        {
            // Force a default.
            int themeId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the toolbar_theme attribute did not resolve, so primaryColor
            // keeps its previous value.
            if (themeId != 0)
            {
                // Get the default text color.
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else
        {
            this.primaryColor = swatchTextColor;
        }

        // Set the secondary display controls color.
        this.secondaryColor = this.primaryColor;
        // Secondary color starts equal to primary and is replaced by the theme's secondary text
        // color when the theme resolves.
        int themeId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            // Get the secondary text color.
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.primaryColor);
        }

        // Set the swatchTextColor as the button color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next and both time texts use the primary color; only the shuffle and
        // repeat indicators use the secondary one, and updateShuffleIndicator and
        // updateRepeatIndicator may switch them to primary.
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position >= 0)
        {
            // Play this track.
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Invalid rows get no menu. Each item's id is the row index and its group is the action
        // constant, which is how onContextItemSelected recovers both.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item; the header falls back to a
                // generic title otherwise.
                menu.add(CONTEXT_MENU_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option appears only on devices with a phone radio; notification, alarm
            // and share are gated only by their allow flags.
            if (allowRingtone && hasCellularRadio())
            {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound)
            {
                menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare)
            {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;

        // The item id is the playlist row set in onCreateItemContextMenu; -1 means the item is not
        // one of this screen's rows.
        int contextIndex = item.getItemId();
        if (contextIndex != -1)
        {
            // Groups not listed here return the base class's result directly, bypassing handled.
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_RINGTONE:
                    // Ringtone, notification and alarm share one flow: write-settings permission
                    // first, then the storage permission, then setAsRingtone with the matching
                    // RingtoneManager type.
                    if (allowRingtone)
                    {
                        if (canWriteSettings())
                        {
                            // Set selected track as the phone's ringtone.
                            requestStorageForRingtone(CONTEXT_MENU_RINGTONE, contextIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, contextIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (allowNotificationSound)
                    {
                        if (canWriteSettings())
                        {
                            // Set selected track as the system notification sound.
                            requestStorageForRingtone(CONTEXT_MENU_NOTIFICATION_SOUND, contextIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, contextIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    if (allowAlarmSound)
                    {
                        if (canWriteSettings())
                        {
                            // Set selected track as the system alarm sound.
                            requestStorageForRingtone(CONTEXT_MENU_ALARM_SOUND, contextIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, contextIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    if (allowShare)
                    {
                        // Share the selected track.
                        Intent shareIntent = null;
                        // Shares the chosen row, not the playing one; a missing playlist or item
                        // shows an error toast and sends nothing.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(contextIndex);
                            if (audioItem != null)
                            {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // buildNowPlayingText returns an empty string when the item has
                                // neither title nor URL, and the app name fills that gap.
                                if (nowPlaying.length() == 0)
                                {
                                    // Default text to share.
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GET_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextIndex);
                        if (audioItem != null)
                        {
                            // Showing progress dialog 3 makes onPrepareDialog start the right
                            // fetch for pendingTrackItem.
                            audioItem.source.isLive();

                            // Show the status dialog.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_DOWNLOAD_TRACK:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
                        {
                            // Only remote, non-live items can be downloaded. With the cache
                            // service bound the call is direct; otherwise an intent starts the
                            // service with the URL and AUTOPLAY true.
                            if (cacheService != null)
                            {
                                cacheService.downloadAudio(audioItem.url, false, true);
                            }
                            else
                            {
                                // Start the service and start the download.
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

                case CONTEXT_MENU_QUEUE_TRACK:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                // Queuing mirrors the download case, with false as the last
                                // argument here and AUTOPLAY false in the fallback intent.
                                cacheService.downloadAudio(audioItem.url, false, false);
                            }
                            else
                            {
                                // Start the service and queue up the download.
                                Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                case CONTEXT_MENU_PLAY_TRACK:
                    // Both play entries start the chosen row immediately.
                    playTrack(contextIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PLAY_NEXT_TRACK:
                    playTrack(contextIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PAUSE_TRACK:
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current one.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                    {
                        // Pausing the current track.
                        if (playlist.isCurrentIndex(contextIndex))
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP_TRACK:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                    {
                        // Stopping the current track.
                        if (playlist.isCurrentIndex(contextIndex))
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_END_TRACK:
                {
                    boolean needRefresh = false;
                    if (audioService != null && playlist != null)
                    {
                        // See if the service is playing this track.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextIndex))
                        {
                            // The row playing in the service is rewound to 0 and its cached size
                            // reset; any other row only has its cached size reset, which needs the
                            // bound cache service.
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            // Rewind the track.
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                // Set the cached file size to 0.
                                cacheService.setItemSize(playlist.getUrl(contextIndex), 0);
                            }
                            needRefresh = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                // Set the cached file size to 0.
                                cacheService.setItemSize(playlist.getUrl(contextIndex), 0);
                                needRefresh = true;
                            }
                        }

                        // The list is redrawn only when a record or position actually changed.
                        if (needRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_DELETE_TRACK:
                    // Clear any cache for this track.
                    if (playlist != null)
                    {
                        // Deleting uses the bound cache service, or starts it with a DELETE intent
                        // carrying the URL.
                        AudioItem audioItem = playlist.getItem(contextIndex);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteAudio(audioItem.url);
                            }
                            else
                            {
                                // Start the service and delete the audio file.
                                Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Give super() a chance to handle it.
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when its guard skipped the action.
            handled = true;
        }
        else
        {
            // A -1 item id means the item did not come from this screen's row menu.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        ProgressDialog progress;

        // Dialog 2 shows track details and dialog 3 is the progress shown while they are fetched;
        // showDialog creates each once and reuses it until removeDialog.
        switch (id)
        {
            case 2:
            {
                // Create layout inflater.
                LayoutInflater inflater = LayoutInflater.from(this);
                // Each creation replaces trackInfoView, so onPrepareDialog and onSaveInstanceState
                // always use the current dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Closing by OK or cancel clears showingTrackInfo so a rotation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                // Show a progress dialog for getting the stream info.
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress stops the fetch and forgets the item, then removes the
                // dialog so a later request builds a fresh one; with no task running, cancel
                // leaves the state alone.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancel the task.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progress;
                break;
            }
            default:
            {
                // Other ids go to the base class.
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, so each display refills the fields from the current trackInfo
        // strings.
        if (id == 2)
        {
            // Update the metadata fields.
            if (showingTrackInfo && trackInfoView != null)
            {
                // Set the title.
                View titleView = trackInfoView.findViewById(R.id.title_text);
                // A missing title shows the track_has_no_title text instead of an empty line.
                if (titleView != null)
                {
                    TextView textView = (TextView) titleView;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                View artistView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text view that show or
                // hide together, based on whether the text is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        TextView textView = (TextView) artistView;
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                View albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        TextView textView = (TextView) albumView;
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                View yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        TextView textView = (TextView) yearView;
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        TextView textView = (TextView) shoutcastView;
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Description.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                View descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        TextView textView = (TextView) descriptionView;
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3's preparation starts the fetch: live streams get server metadata, local
            // assets are read for embedded tags, and other items are looked up remotely.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // Get stream info.
                    String uri = item.url;
                    // A live URL equal to lastBadHtml skips the network fetch and shows the item's
                    // own details with empty metadata.
                    if (isNewTrackHtml(uri))
                    {
                        // Store the current track in case the orientation is changed.
                        pendingTrackItem = item;

                        // Set up the shoutcast loader.
                        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener()
                        {
                            @Override
                            public void onPostExecute(StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // The task is stored so cancel and onDestroy can stop it; the listener
                        // passes results to showTrackInfo.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{uri});
                    }
                    else
                    {
                        // Same track, no need to get it again.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    // Store the current track in case the orientation is changed.
                    pendingTrackItem = item;

                    // Set up the progress listener.
                    RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener()
                    {
                        // Remote file.
                        @Override
                        public void onPostExecute(RemoteInfoCache.CacheItem cacheItem)
                        {
                            // A null cache entry passes null metadata, which showTrackInfo treats
                            // like no metadata.
                            showTrackInfo(item, cacheItem != null ? cacheItem.metadata : null);
                        }
                    };

                    // Local assets are opened from the app's assets, prefixed with the playlist
                    // folder when it is set.
                    boolean localAsset = item.isLocalAsset();
                    if (localAsset)
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio226283_TrackInfoCallback(this, item));
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetName = item.url;
                            // Example: folder "music" and URL "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                            {
                                assetName = playlist.folder + "/" + assetName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened the fetch is dropped and a posted
                            // task shows the item's own details instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Show the item's own title and description.
                            if (handler != null)
                            {
                                handler.post(new Audio226283_ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Remote items are looked up by URL.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            }
            else
            {
                // With no pending item, for example after a rotation once the fetch had finished,
                // the progress dialog is swapped for dialog 2 with the fields already held.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            // Set before showDialog so onPrepareDialog fills the fields.
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes are the context menu action constants and pendingItemIndex holds the
        // row index.
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Only the first result is checked, since each request asks for one
                    // permission; an empty array means the request was cancelled.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared whatever the outcome, including codes the base class handled.
        pendingRequestCode = PERMISSION_INVALID;
        pendingItemIndex = PERMISSION_INVALID;
    }

    /**
     * Syncs the seek bar, time texts, title and play/pause buttons with the service. The bar is
     * enabled only while the service plays this playlist; otherwise it is disabled and left as it
     * was.
     */
    private void refreshPlaybackControls()
    {
        // The bar is looked up on every call, since onStop nulls it and the layout may have been
        // recreated.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService != null && isServicePlayingPlaylist())
            {
                progressBar.setEnabled(true);
                // Without a current track the bar goes to zero, but it stays enabled.
                if (audioService.hasCurrentTrack())
                {
                    // Set max duration.
                    progressBar.setMax(audioService.getDuration());

                    // Try to get the title.
                    if (trackTitleView == null)
                    {
                        // The title is reloaded only after playTrack or onStop nulled the cached
                        // view, so broadcast titles are not overwritten by every refresh.
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    // Set the current position.
                    int position = audioService.getPosition();
                    // -1 from the service means no position yet and is shown as 0:00.
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the total time.
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00 total.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Set the playing status.
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second poller only while playing; it reposts itself from
                        // then on.
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only user drags seek, and only when the
                // service plays this playlist; the time text still follows the thumb otherwise.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlayingPlaylist())
                            {
                                // Seek to position.
                                audioService.seekTo(progress);
                            }

                            // Show the position as text.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The buttons follow the service's playing state once the bar is enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disabling the bar stops drags while the service plays another playlist or is not
                // bound.
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks the view up lazily and ignores the call when the layout has no time_current view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only while playing this screen's playlist; otherwise play is shown, so
        // exactly one of the two is visible when both exist.
        boolean showPause = isPlaying && isServicePlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; a null URI gives false and skips
     * the fetch.
     */
    private boolean isNewTrackHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * service reports for it.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Turns fetch results into the dialog 2 fields and swaps the progress dialog for the details
     * dialog. It may be called from task callbacks, so the UI work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // The fetch counts as finished at once, so a rotation before the posted runnable runs will
        // not restart it.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // With null or empty metadata only the item title is shown and the stream
                    // section is hidden.
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        // No stream metadata, show the item title only.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Example: item title "Radio" and stream title "Song" give "Radio", a
                        // blank line, then "Song".
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Builds a multi-line block: online or offline, current and unique
                        // listeners, peak, maximum, then bitrate, each line from a format string.
                        trackInfoShoutcast = (metadata.onlineStatus != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are emptied so their sections hide; the description
                    // comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The scroll position resets to the top for new details.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackHtml(item.url);
                }
            });
        }
    }

    /**
     * The track info has arrived, so the fetch is over: the task and its item are dropped.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info starts scrolled to the top; onPrepareDialog shows the fields.
     */
    void updateTrackViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Closes the progress dialog of the track info fetch.
     */
    void dismissTrackProgress()
    {
        removeDialog(3);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track
     * selected in it. When the service holds a playlist with different tracks, the new list is not
     * handed over at all.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // Get the service playlist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareCompare();
                // prepareCompare must run before the comparisons. Both callers set the playlist
                // field to newPlaylist first, so this compares the service's list with the
                // incoming one; an identical list needs no index search.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    // Only carry the position over when the lists have the same tracks.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        // A playlist with different tracks stays only on this screen, and the
                        // service keeps playing its own.
                        return;
                    }

                    // Try to see if we have the same item.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service list's current row does not hold the playing item, the new
                    // list is searched for the item, then for its URL. Example: the service plays
                    // b.mp3 and the new list has it at row 5, so row 5 becomes current.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Find the position of the current track.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // See if the new playlist has the track, even if it's in a different position.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            // The URL search catches the same file whose item details changed
                            // between loads.
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index not found stays -1 and leaves the new list's position unchanged.
                    // Either way the service's playback state is copied into the new list before
                    // the handover.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        // Set the playlist to that track position.
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Preserve playback state from existing playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Set the playlist in the audio service to the new one.
            audioService.setPlaylist(newPlaylist);
            // trackIndex is reset after every handover, as elsewhere in this class.
            audioService.trackIndex = 0;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The empty
     * playlist built here carries the id, modes and owner; the manager fills it, saves it and
     * broadcasts PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        // The application context is used so the request does not hold on to this activity.
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio226283_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio226283" + "/" + "playlist_706532_633959_226283";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager receives the empty playlist through a static setter before the intent is
        // sent, so the order of these two steps matters.
        Audio226283_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio226283_track_files);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio226283_track_titles);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio226283_track_descriptions);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio226283_track_types);
        // Same file name that loadPlaylist and savePlaylist use, so the expanded result is what
        // the next load reads.
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", "Audio226283" + "_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh indicator stays until the EXPANDED or ERROR broadcast hides it.
        showRefreshAction();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            // Set the playlist.
            if (recyclerView.getAdapter() == null)
            {
                // The first call creates the adapter with this activity as row click and context
                // menu listener; later calls only swap its playlist.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio226283));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // Restores the row saved by savePlaylistState, defaulting to the top.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean serviceSetup = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused with the service on another playlist; a service
                // playing or paused on this playlist is not interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !serviceSetup)
                {
                    // Start playing the first track, but only if nothing else is playing.
                    playTrack(0);
                }

                // Done with this.
                pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The stored name must match a RepeatMode constant, since valueOf throws otherwise;
            // OFF is the default when nothing is stored.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist and service fallbacks apply only when no preferences object was returned.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Save position and expansion state.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, for example with an empty list, index 0 is stored.
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playback state and current track are saved along with the scroll
                        // position, in the activity's own preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further.
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long cacheMilliseconds)
    {
        Intent managerIntent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.action.LOAD", null, this, Audio226283_PlaylistManager.class);
        managerIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", "Audio226283" + "_playlist.json");
        // The manager answers with PLAYLIST_LOADED when the saved file is young enough, otherwise
        // PLAYLIST_NOT_LOADED, which starts expansion.
        managerIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMilliseconds);
        startService(managerIntent);
    }

    private void savePlaylist()
    {
        // Save the playlist to disk.
        Intent managerIntent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226283.PlaylistManager.action.SAVE", null, this, Audio226283_PlaylistManager.class);
        managerIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", "Audio226283" + "_playlist.json");
        // The playlist is handed over through a static setter before the save intent starts,
        // matching expandPlaylist.
        Audio226283_PlaylistManager.setPlaylist(playlist);
        startService(managerIntent);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created with empty text once and reused, so rapid taps update one
            // toast.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Update the shuffle button on-screen.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            // SHUFFLE only changes the tint to primary; the other modes reset the shuffle icon and
            // tint it secondary.
            switch (shuffleMode)
            {
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        // Update the displayed playlist.
        if (playlist != null)
        {
            // This screen's list is shuffled first, so the service check below compares against
            // the new order.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        // A service list with the same order as ours is only relabeled; a different or missing
        // order means the service list is shuffled on its own.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // Only shuffle the service playlist if it doesn't already hold the same tracks as ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        // Update the on-screen display.
        updateShuffleIndicator(shuffleMode);

        // Save the settings.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // The choice is persisted, so getShuffleMode returns it even before any playlist exists.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show a toast if we have text.
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // Update the on-screen display.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            // ONE_TRACK and ALL_TRACKS get distinct icons in the primary tint; OFF and any other
            // mode show the plain icon in the secondary tint.
            switch (repeatMode)
            {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        // Tell service to update looping mode.
        if (audioService != null)
        {
            // The service, this list, the indicator and the preference are all updated, so
            // playback, display and a later restart agree.
            audioService.setRepeatMode(repeatMode);
        }

        // Update the activity's playlist.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update the on-screen display.
        updateRepeatIndicator(repeatMode);

        // REPEAT_MODE here is what getRepeatMode reads first.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a toast if we have text.
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * Plays the row at index: it moves this list's cursor, hands the whole list to the service in
     * its displayed order, and asks it to play that row.
     */
    private void playTrack(int index)
    {
        // Set the track index.
        if (playlist != null)
        {
            // Without a playlist the cursor move is skipped, and the adapter lookup below then
            // decides whether anything plays.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A missing adapter, or a row without an item, leaves the service untouched.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // Send the playlist to the service, in the order displayed here.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            // Send the index to the service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes the next refreshPlaybackControls reload the title from
            // the service.
            trackTitleView = null;

            // Or bind to the service to start it and then play.
            if (!serviceBound)
            {
                // When not yet bound, the play intent is also used to bind; the connection
                // callback refreshes the controls instead.
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * The one test for whether playback broadcasts and controls belong to this screen: the
     * service's playlist must be the same as ours.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTrackTitle(String text)
    {
        // The text is recorded before the view lookup, so a title set before the layout exists is
        // still saved and restored.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is going through a configuration change, which onPause later
        // resets.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For example, title "Song", artist "A", no album and year "2001" gives "Song (A, 2001)",
     * followed by the URI for remote items. Everything is wrapped in the listening_to string; a
     * missing title falls back to the URI alone, and with neither the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null)
        {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0)
            {
                // Add artist, album and year info.
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album and year is present,
                // joined by commas in that order; album "B" and year "1999" without artist give
                // "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying = nowPlaying + " (";
                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            nowPlaying += album;
                            if (hasYear)
                            {
                                nowPlaying += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }

                // Append the URL if it's remote.
                if (audioItem.isRemote())
                {
                    // Append the URL.
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.url;
                }
            }
            else
            {
                // Without a title the URL alone is used, whether the item is remote or not.
                nowPlaying = audioItem.url;
                if (nowPlaying == null || nowPlaying.length() <= 0)
                {
                    nowPlaying = "";
                }
            }
        }
        // The result is empty or wrapped in listening_to, so callers test for emptiness to pick
        // their fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) the write-settings permission is granted at install, so the check
        // passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int index)
    {
        // The action and row are stored before the dialog, because the system settings screen
        // reports back only through onActivityResult.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Get the required permission.
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // directly.
                                writeSettingsIntent.setData(Uri.parse("package:com.obvador.pikatanruakruak.ampuhmp3"));
                                // The result comes back to onActivityResult with request code 50.
                                startActivityForResult(writeSettingsIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel.
                                pendingRequestCode = PERMISSION_INVALID;
                                // Any answer other than OK counts as cancel and clears the pending
                                // request.
                                pendingItemIndex = PERMISSION_INVALID;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel.
                        pendingRequestCode = PERMISSION_INVALID;
                        pendingItemIndex = PERMISSION_INVALID;
                    }
                });
    }

    private void requestStorageForRingtone(final int requestCode, final int index)
    {
        // Stored first because the permission result callback gets only the request code.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        // Get the WRITE_EXTERNAL_STORAGE permission for saving the file.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain first, then request the permission if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // The request code is the stored action constant, which
                                    // onRequestPermissionsResult switches on.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Get the required permission.
                                        ActivityCompat.requestPermissions(Audio226283.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel.
                                        pendingRequestCode = PERMISSION_INVALID;
                                        pendingItemIndex = PERMISSION_INVALID;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Cancel.
                                pendingRequestCode = PERMISSION_INVALID;
                                pendingItemIndex = PERMISSION_INVALID;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // We already have the permission.
            switch (requestCode)
            {
                // With storage already granted the action runs at once and the pending state is
                // cleared here, since no callback will come.
                case CONTEXT_MENU_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_ALARM_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset the permission state information.
            pendingRequestCode = PERMISSION_INVALID;
            pendingItemIndex = PERMISSION_INVALID;
        }
    }

    private boolean hasCellularRadio()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio, so the ringtone option is not
        // hidden on devices where it cannot be checked.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sends the chosen track to SetRingtoneService, after checking for mounted external storage, a
     * valid row, a non-live item, and a phone radio for the ringtone type; each failed check shows
     * a toast naming the sound type.
     */
    private void setAsRingtone(int listIndex, int ringtoneType)
    {
        // Call the ringtone service to set this track.
        boolean ready;

        // Check if we have external storage.
        ready = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!ready)
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
        else
        {
            AudioItem selectedItem = null;
            if (playlist != null)
            {
                // An invalid index leaves the item null and leads to the error toast below.
                if (playlist.isValidIndex(listIndex))
                {
                    selectedItem = playlist.getItem(listIndex);
                }

                // We found the selected item.
                if (selectedItem != null)
                {
                    // Live streams have no file to save, so they are refused.
                    if (!selectedItem.source.isLive())
                    {
                        // Notification and alarm sounds are allowed without a phone radio; only
                        // the ringtone type needs one.
                        if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            // No phone, so no ringtones.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            // The folder lets the service find local asset files the same way the
                            // info fetch does.
                            ringtoneIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                    else
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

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
                // Only the three RingtoneManager types used in this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // The same click listener serves OK and Cancel and tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            // Acts on the menu item at once when it exists and clears the pending flag; otherwise
            // the request is remembered for onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            refreshShowPending = false;
        }
        else
        {
            refreshShowPending = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        // The pending flag is cleared even when the menu item does not exist, so a hide before the
        // menu is built cancels a pending show.
        refreshShowPending = false;
    }

    private static String getEventName()
    {
        // "Audio" lowercased plus the suffix gives "audio_event".
        return EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Blinks the current time while paused: started on pause, and stopped on play, prepare and
     * stop, where the text is forced visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Blink the current time display.
            if (currentTimeView != null)
            {
                // Each tick shows or hides the text and flips the phase; with no time view the
                // phase does not change.
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
}
