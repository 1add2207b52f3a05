/*
 * Runs a screen that lists a fixed set of audio tracks and drives a bound AudioService that plays
 * them. onCreate builds the track list from resource arrays, or asks Audio226286_PlaylistManager
 * to load or expand it, with the result coming back as a broadcast. onStart binds the player
 * service and registers receivers for player, ringtone and playlist-manager broadcasts, and onStop
 * undoes all of it. Between those calls, the connection callback and the receivers keep the
 * activity's playlist, the service's playlist, the seek bar and the play/pause buttons in step.
 * Button, menu and context-menu handlers send intents to the services. Shuffle and repeat choices
 * are stored in SharedPreferences, and those stored values take priority over the modes held by
 * any playlist.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.obvador.pikatanruakruak.ampuhmp3.AudioService.PlaybackState;
import com.obvador.pikatanruakruak.ampuhmp3.CacheItem.CacheState;
import com.obvador.pikatanruakruak.ampuhmp3.Playlist.AdvanceReason;
import com.obvador.pikatanruakruak.ampuhmp3.Playlist.RepeatMode;
import com.obvador.pikatanruakruak.ampuhmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener that PlaylistAdapter calls back into, so every user action on the screen ends up in a
 * method of this class.
 */
public class Audio226286 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids handled by onCreateDialog and onPrepareDialog. They share number space with
     * nothing else here, so the overlap with the context-menu group values below is harmless.
     */
    private static final int CONFIRM_GOTO_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with the group set to the
     * action and the item id set to the track position, so onContextItemSelected switches on the
     * group to choose the action and reads the row from getItemId.
     */
    private static final int ID_CONTEXTMENU_SET_RINGTONE = 1;
    private static final int ID_CONTEXTMENU_SET_NOTIFICATION = 2;
    private static final int ID_CONTEXTMENU_SET_ALARM = 3;
    private static final int ID_CONTEXTMENU_SHOW_TRACK_INFO = 6;
    private static final int ID_CONTEXTMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_CONTEXTMENU_DOWNLOAD = 12;
    private static final int ID_CONTEXTMENU_STOP_DOWNLOAD = 13;
    private static final int ID_CONTEXTMENU_PLAY = 14;
    private static final int ID_CONTEXTMENU_PAUSE = 16;
    private static final int ID_CONTEXTMENU_STOP = 17;
    private static final int ID_CONTEXTMENU_REWIND = 18;
    private static final int ID_CONTEXTMENU_REMOVE_CACHE = 19;
    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes. Both keys store
     * an enum constant's name() and are read back with valueOf, so a stored value has to match a
     * current constant name exactly.
     */
    private static final String PLAYER_STATE_PREFS_NAME = "com.obvador.pikatanruakruak.ampuhmp3.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Request/result codes for permission requests.
    private static final int REQUEST_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * The request codes 1 to 3 serve two roles: they tag the pending ringtone, notification or
     * alarm action, and they are the code passed to requestPermissions. onRequestPermissionsResult
     * maps them back to a RingtoneManager type.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_NOTIFY = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it and then
     * continues with the storage-permission step.
     */
    private static final int PERMISSION_REQUEST_SYSTEM_SETTINGS = 50;

    private static boolean firstLaunch = true;
    /**
     * Static and therefore shared by every instance. isParentReachable uses it to check whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * Created with the activity, so its looper is the main thread. Task callbacks post dialog and
     * view work through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * pendingPermissionRequest and pendingTrackIndex hold the ringtone action and the row across
     * permission prompts and the settings screen. -1 in either one means nothing is pending, and
     * every refusal, cancel or completion path resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors the text last shown in the title view. The receiver compares it with
     * R.string.no_track to decide whether to blank the title on stop, and it is saved and restored
     * with the instance state.
     */
    private String statusText;
    /**
     * Set only in onCreateOptionsMenu, and left null when the refresh entry is removed. Because of
     * this, showRefreshAction defers its work through progressPending until the menu exists.
     */
    private MenuItem refreshItem;
    private int toolbarColor;

    /**
     * Starting tints. applyColorTheme replaces both of them from the theme or the toolbar swatch
     * before they are applied to the controls.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * Cached view references, looked up lazily with findViewById where they are used.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    /**
     * Non-null from onServiceConnected until onDestroy. Almost every handler checks it for null,
     * because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService playerService;
    /**
     * serviceBound is true while connected. bindRequested stops onStart or playTrack from issuing
     * a second bindService while one is still in flight, and onStop clears both of them after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set to null in onStop, so each one is registered at most once at a time.
     */
    private AudioServiceReceiver playerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Held only so that onStop can cancel the task.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Playlist shown by this activity. May differ from the playlist on the
    // player service.
    private Playlist playlist;

    /**
     * Set in onCreate before anything else reads it. Methods such as playTrack and the receiver
     * call trackList.getAdapter() without a null check.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Track info
    private View trackInfoView;
    /**
     * State for the track-info dialog. onSaveInstanceState writes these fields to the Bundle and
     * onCreate restores them, so an open dialog keeps its contents and scroll offset across a
     * configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo or a failure path clears it, and it is saved as a Parcelable under
     * GettingTrackInfo.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL by isNewErrorHtml. It is restored from and saved under the
     * key LastBad7Html.
     */
    volatile String lastErrorHtml;
    /**
     * True while the info dialog is open. The dialog's click and cancel listeners clear it, and
     * onCreate uses it to pick the maximum age for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * playlistExpandable is true when the resource arrays contain tracks that the playlist manager
     * must expand. needRefreshAction keeps the refresh menu entry. progressPending records a
     * refresh indicator requested before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean needRefreshAction;
    private boolean progressPending;

    /**
     * Feature switches checked both when the context menu is built and again when an entry is
     * chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * A single Toast is reused by showToast, so fast repeated taps replace the text instead of
     * queuing many toasts.
     */
    private Toast toast = null;
    private boolean blinkOn = false;
    private int lastRotation = -1;
    /**
     * Each run flips the current-time label between visible and invisible, which makes it blink.
     * Paused states start it. Preparing, Playing and Stopped stop it and force the label visible,
     * so it never stays hidden after leaving pause.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            // The binder wraps a reference to the service, so the activity calls the service
            // directly instead of sending intents for queries.
            ServiceBinder binder = (ServiceBinder) service;
            playerService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // Playback may already be paused when the activity reconnects, so the blink has to
            // start here; no STATE_CHANGED broadcast will arrive to start it.
            if (playerService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                // Three cases follow. If the service holds no tracks, it takes ours without
                // autoplay. If it plays the same list, the activity adopts the service's instance
                // so both share one current index and play state. Otherwise the service keeps its
                // own list untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The player service has an empty playlist, or no
                    // playlist.
                    playerService.setPlaylist(playlist);
                    playerService.trackIndex = 0;
                    playerService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The player service is playing the track list.
                    // Sync the playlist on this activity with the playlist on
                    // the player service.
                    playlist = servicePlaylist;
                    playerService.trackIndex = 0;
                    playerService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Starts the first track once the service is finally available.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are refreshed from the stored preferences, which now take priority over
            // whatever modes the service's playlist carried.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName cname) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCacheFileName("Audio226286_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName cname) {
            cacheBound = false;
            metadataLoader = null;
        }
    };
    /**
     * Polls the service once per second while it plays. It stops rescheduling itself as soon as
     * isPlaying is false and exits early once the service or seek bar is gone. POSITION_CHANGED
     * broadcasts update the same views between polls.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentPosition = playerService.getPosition();
            // -1 means the service has no position. SeekBar clamps the -1 to its minimum and the
            // label shows 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }
            // Keep updating every second while playing.
            if (playerService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    private MetadataLoader metadataLoader;
    private boolean retainingInstance;

    int appNameResId = -1;

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingOurPlaylist()) {
                if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.STATE");
                    intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the extra is missing or names no PlaybackState constant,
                    // so the service must always send a constant's name.
                    final PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is loading. The title is taken from the service, the pause
                        // button is shown, and the time and seek bar reset to the start.
                        case Preparing:
                            if (playerService != null) {
                                setTrackTitle(playerService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so a Stopped broadcast after a restart
                            // has to look the view up again before resetting it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Clears the title on stop unless it already shows the no-track text.
                            // That placeholder text is kept.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            // updateSeekBar also posts progressUpdater, so the time label starts
                            // counting again.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Redraws every row so the adapter can show the new state of the current
                    // track.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position in the same units as the seek bar's max, which updateSeekBar
                        // sets to the service's duration.
                        int position = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.NOW_PLAYING_TEXT");
                    // Chooses the title. Empty text becomes the no-track string. A stopped player
                    // with any title other than that placeholder gets a blank title. Example:
                    // stopped, statusText "Song", broadcast "Song" shows "". Playing with
                    // broadcast "Song" shows "Song".
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (playerService != null) {
                        if (playerService.getPlaybackState() == PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR".equals(action)) {
                    // A null message leaves the current title in place.
                    String errorMessage = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from Audio226286_PlaylistManager. The playlist itself is handed over through
     * that class's static getPlaylist and not in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226286.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before playlist is replaced, because isSameAs has to compare against
                // the old list. It is true when the service has no list or plays ours, in which
                // case the service is switched to the new list as well.
                boolean wasPlaying = playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio226286_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat modes replace whatever the loaded file
                    // carried, so the user's choice survives a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and play state onto the new list before
                    // the adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();
                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.trackIndex = 0;
                    }
                    updateSeekBar();
                    if (playerService != null) {
                        if (isPlayingOurPlaylist()) {
                            // After a reload the player may be paused on our list, so the blink is
                            // started here the same way as in onServiceConnected.
                            if (playerService.getPlaybackState() == PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the bundled resource
                // arrays.
                expandPlaylist();
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226286.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED, except there is no save, because the expand
                // request asked the manager to save after expanding, and the refresh indicator is
                // hidden.
                boolean wasPlaying = playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio226286_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226286.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226286.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING needs a
                    // reaction, which is to stop the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Carries the play state of the player service's playlist over to the
    // given playlist and hands it to the player service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list is a different object from ours and not the same content as
        // newPlaylist, nothing is changed. Otherwise the current index is reconciled: when the
        // service list's index is -1 or points at a different item than the one playing, the
        // playing item is looked up in newPlaylist, first as an item and then by URL. Example: the
        // service plays the track at URL u, and newPlaylist has u at row 3, so row 3 becomes
        // current.
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex),
                                    playerService.getCurrentItem())) {
                        AudioItem currentTrack = playerService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentTrack.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An unmatched track leaves -1, which fails isValidIndex, so newPlaylist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied even when the lists are the same object, so the new list reflects whether
                // the service is playing, paused or stopped.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            // trackIndex is reset to 0 every time the service is handed a list here, as it is at
            // every other setPlaylist call in this class.
            playerService.setPlaylist(newPlaylist);
            playerService.trackIndex = 0;
        }
    }

    // Builds a string identifying the given audio track.
    private String describeTrack(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * First step of the ringtone flow. It records the pending action and row. If storage
     * permission is already granted, it applies the sound at once and clears the pending state.
     * Otherwise it asks the system directly, or first shows a rationale dialog, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingPermissionRequest rather than the
                                // parameter, because the dialog outlives this call.
                                ActivityCompat.requestPermissions(Audio226286.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale dialog counts as a refusal.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), btnListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequest);
            }
        } else {
            // The request code decides which RingtoneManager type is set. Example:
            // REQUEST_EXTERNAL_STORAGE_NOTIFY maps to TYPE_NOTIFICATION.
            switch (permissionRequest) {
                case REQUEST_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_EXTERNAL_STORAGE_NOTIFY:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist if it is no older than
     * maxFileAge milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxFileAge) {
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226286.PlaylistManager.action.LOAD",
                null, this, Audio226286_PlaylistManager.class);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME",
                "Audio226286_playlist.json");
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(intent);
    }

    /**
     * Final step of the info fetch, which may be called from a task callback. The task references
     * are cleared first so that a late cancel cannot act on a finished task. The work is posted to
     * the main thread, where the progress dialog is removed and the info dialog is shown, and
     * onPrepareDialog fills that dialog from the fields set here.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // StreamMetadata.empty() is compared by reference, so the shared empty
                    // instance means no metadata, the same as null.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            // Example: item "Radio" with stream title "Song" gives "Radio", two
                            // line breaks, then "Song".
                            trackInfoTitle = item.title + eol + eol + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero onlineStatus counts as online. The listener counts, peak,
                        // maximum and bitrate follow on separate lines.
                        trackInfoShoutcast = metadata.onlineStatus != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = trackInfoShoutcast + eol + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // No shown source fills artist, album or year here, so those sections are
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always starts scrolled to the top. Only a restored state brings
                    // back a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(CONFIRM_GOTO_TRACK_INFO);
                    // A stream whose status page gave nothing is not fetched again.
                    if (isNewErrorHtml(item.url) && (metadata == null || metadata == StreamMetadata.empty())) {
                        lastErrorHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * The track info has arrived, so the fetch is over: the task and its item are dropped.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * New track info starts scrolled to the top; onPrepareDialog shows the fields.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so that the next one is laid out afresh.
     */
    void updateTrackInfoLayout() {
        removeDialog(CONFIRM_GOTO_TRACK_INFO);
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and dim it. SHUFFLE only changes the
     * tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the adapter on the first call and then just swaps in the current playlist. It
     * restores the scroll position saved by savePlaybackState under listIndex, with row 0 when
     * none is saved.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio226286));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // A pending refresh starts track 0 when the service is stopped, or when it is paused on
        // some other list. Playback of our own list is left alone. The flag is cleared either way.
        if (refreshPending && playlist != null && playerService != null) {
            boolean playingOurPlaylist = playlist.isSameAs(playerService.getPlaylist());
            if (playerService.isStopped() || (playerService.isPaused() && !playingOurPlaylist)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * The stored preference always wins, with SEQUENTIAL used when the key is absent. The
     * playlist, service and default fallbacks apply only if getSharedPreferences returned null.
     * valueOf throws if the stored name is no longer a ShuffleMode constant.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences state = getSharedPreferences(PLAYER_STATE_PREFS_NAME, Context.MODE_PRIVATE);
        if (state != null) {
            String shuffleModeName = state.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to our list, reshuffling it when shuffle turns on. The service's list gets
     * the same mode, but it is reshuffled only when matches reports it differs from ours, so that
     * a shared instance is not shuffled a second time. The mode is then stored, and the toast is
     * skipped for a null or empty message.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String msgText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = playerService != null ? playerService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean recreated = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (recreated) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences state = getSharedPreferences(PLAYER_STATE_PREFS_NAME, Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode on the next line of any caller
                // already sees the new value.
                editor.commit();
            }
        }
        if (msgText != null && msgText.length() > 0) {
            showToast(msgText);
        }
    }

    /**
     * Same precedence as getShuffleMode. The stored value wins, and OFF is used when nothing is
     * stored.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences state = getSharedPreferences(PLAYER_STATE_PREFS_NAME, Context.MODE_PRIVATE);
        if (state != null) {
            String repeatModeName = state.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * OFF shows the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon tinted active.
     * ALL_TRACKS shows the plain icon tinted active. Unknown values fall back to the OFF look.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String msgText) {
        // Update the player service
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        // Update the shared playlist object
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update the indicator
        updateRepeatIndicator(repeatMode);
        // Update the app state
        SharedPreferences state = getSharedPreferences(PLAYER_STATE_PREFS_NAME, Context.MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                // Stored so that getRepeatMode, the menu check marks and the next playlist load
                // all pick up the new mode.
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (msgText != null && msgText.length() > 0) {
            showToast(msgText);
        }
    }

    /**
     * Saves the first fully visible row as listIndex. NO_POSITION means no row is fully visible,
     * in which case 0 is saved. The playlist's state name and current index are saved with it.
     * Nothing is saved until the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both callers pass one click listener that switches on the button id, plus a cancel listener.
     * Any answer other than the positive button clears the pending permission state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener btnListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, btnListener).setNegativeButton(android.R.string.cancel, btnListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when the player is
     * active and is playing this activity's playlist, so a different list playing elsewhere leaves
     * Play visible here.
     */
    private void updatePlayPauseButtons(boolean playerActive) {
        boolean playActive = (playerActive && isPlayingOurPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URL. Otherwise it returns true when the URL differs from
     * lastErrorHtml, which is also the result when lastErrorHtml is null.
     */
    private boolean isNewErrorHtml(String errorHtml) {
        boolean isNew = false;
        if (errorHtml != null) {
            isNew = !errorHtml.equals(lastErrorHtml);
        }
        return isNew;
    }

    /**
     * False whenever the service is unbound or there is no playlist. isSameAs decides whether the
     * two lists hold the same content.
     */
    private boolean isPlayingOurPlaylist() {
        return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Before API 23 the app could write settings without a runtime grant. From API 23 on, the user
     * must allow it on the system screen.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    // True unless the device reports no phone radio.
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a radio, so the ringtone option stays offered
        // on such devices.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shown when canWriteSettings is false. The positive button opens the system write-settings
     * screen for this package, and onActivityResult then continues to the storage-permission step
     * with the pending values recorded here.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int whichBtn) {
                switch (whichBtn) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvador.pikatanruakruak.ampuhmp3"));
                        startActivityForResult(intent, PERMISSION_REQUEST_SYSTEM_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), btnListener, cancelListener);
    }

    /**
     * Null or empty messages are dropped. Otherwise the shared toast is created once with empty
     * text and re-shown with the new text.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    private void applyColorTheme(int swatchTint) {
        // -1 means no toolbar swatch was found. The active tint then comes from the toolbar theme
        // style, and it keeps its previous value when that attribute cannot be resolved.
        if (swatchTint == -1) {
            // No color swatch found.
            // Determine tint color according to the chosen theme.
            int resolvedResourceId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (resolvedResourceId != 0) {
                Context themeStyle = ThemeUtils.createThemedContext(this, resolvedResourceId);
                activeTint = ThemeUtils.getPrimaryTextColor(themeStyle);
            }
        } else {
            activeTint = swatchTint;
        }
        // The inactive tint starts equal to the active one and is then derived from the theme
        // style, with the active tint passed in as the fallback colour.
        inactiveTint = activeTint;
        int resolvedResourceId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (resolvedResourceId != 0) {
            Context themeStyle = ThemeUtils.createThemedContext(this, resolvedResourceId);
            inactiveTint = ThemeUtils.getSecondaryTextColor(themeStyle, activeTint);
        }
        // Play, pause, previous, next and the time labels take the active tint. The shuffle and
        // repeat indicators start inactive until their update methods choose a tint for the
        // current mode.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(activeTint);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(activeTint);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(activeTint);
        }
    }

    /**
     * Checks run in this order: external storage must be mounted, a playlist must exist, the row
     * must be valid, the track must not be a live stream, and a ringtone needs a phone radio. The
     * first failing check shows a toast and stops. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        boolean isExternalMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isExternalMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live stream can't be set as a ringtone.
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A device without a phone radio can't take a ringtone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily because onStop and configuration changes can leave the field unset.
     * A layout without the view is silently skipped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves our list's cursor, hands the list to the service without autoplay, then starts the
     * service's play action for that row. It returns without playing when the adapter has no item
     * there. trackList must already be set, because getAdapter is called without a null check.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.trackIndex = 0;
                playerService.setAutoPlay(false);
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Cleared so that the next updateSeekBar looks the title view up again and writes
                // the new track's title.
                trackTitleView = null;
                // If not yet bound, the same play intent is used to bind, and onServiceConnected
                // then updates the seek bar. Otherwise the seek bar is updated now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to a display name, for example TYPE_ALARM to
     * R.string.alarm_sound. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved state still
        // carries the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from the bundled resource arrays through the manager service. An empty
     * builder playlist carrying the id, modes and owner class is handed over first through the
     * static setPlaylist, and the service fills it from the array ids in the intent. The reply is
     * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226286.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio226286_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio226286/playlist_706532_633959_226286";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio226286_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio226286_track_files);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio226286_track_titles);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio226286_track_descriptions);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio226286_track_types);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME",
                "Audio226286_playlist.json");
        // Has the manager save the expanded list to the JSON file, which is why the
        // PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * If the menu is not built yet, progressPending is set instead, and onCreateOptionsMenu calls
     * this method again once refreshItem exists.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.b(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu, so a stale request cannot start the
     * indicator later.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.a(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The seek bar is looked up fresh on every call and is enabled only while the service plays
     * our list. With a loaded track, max becomes the duration, progress and both labels are set,
     * and polling starts if the service is playing. Example: a duration of 180000 and a position
     * of 60000 give max 180000 and progress 60000.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (!playerService.hasCurrentTrack()) {
                    // The player service has not yet loaded a track.
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(playerService.getDuration());
                    // Fills the title only when the view reference was cleared, for example by
                    // playTrack or onStop, so a title already on screen is not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getCurrentTitle());
                    }
                    int currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = playerService.getDuration();
                    // -1 means the duration is unknown, for example while preparing, and the total
                    // label then shows 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls report fromUser as
                        // false, so the poller does not feed back into seekTo.
                        if (fromUser && playerService != null) {
                            if (isPlayingOurPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Runs on every path through the enabled branch, including when no track is
                // loaded, so the buttons match the service state.
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The list is handed to the manager through the static setPlaylist before the SAVE intent is
     * started, because the service reads it from there and not from the intent. The reply is
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226286.PlaylistManager.action.SAVE",
                null, this, Audio226286_PlaylistManager.class);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME",
                "Audio226286_playlist.json");
        Audio226286_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass that brings the cache service's per-URL records in line with reality. It
     * marks entries uncached when their file is gone, resumes queued downloads, sets stale playing
     * or streaming entries to stopped, and writes the live state of the item now playing. activity
     * must be assigned before execute, because doInBackground dereferences it without a check.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio226286 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                    // When the service plays a different list, AudioItem.empty() stands in for the
                    // current item, so no row here matches it.
                    AudioItem currentItem = isSamePlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.cacheService.containsItem(url)) {
                            // Mark the track as not cached if its cache file is gone.
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                // cacheFileExists is false unless caching is enabled, the URL is
                                // non-empty and the file is on disk. A cached record failing any
                                // of these is set uncached.
                                boolean cacheFileExists = cachingEnabled && activity.cacheService != null
                                        && url != null && url.length() > 0
                                        && new File(activity.cacheService.getItemPath(url)).exists();
                                if (!cacheFileExists) {
                                    activity.cacheService.setItemCached(url, false);
                                    modified = true;
                                }
                            }
                            CacheState state = cacheItem.state;
                            // Queued entries resume downloading only for remote, non-live tracks
                            // and only when auto-download is enabled.
                            if (autoDownloadEnabled && state == CacheState.QUEUED) {
                                if (item.isRemote() && !item.source.isLive()) {
                                    activity.cacheService.downloadAudio(item.url, false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // Any row still recorded as playing or streaming that is not the
                                // track the service plays on our list is set to STOPPED.
                                if (!(isSamePlaylist && isCurrentItem)) {
                                    // Not the item being played by the player
                                    // service, so mark it as stopped.
                                    activity.cacheService.setItemStatus(url, CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // Set state for the current item on the current playlist
                        if (isSamePlaylist && isCurrentItem) {
                            if (activity.playerService.isPlaying()) {
                                if (activity.playerService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheState.STREAMING);
                                    modified = true;
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheState.PLAYING);
                                    modified = true;
                                }
                            } else if (activity.playerService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the cache-file check runs.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.cacheService.containsItem(url)) {
                            // Mark the track as not cached if its cache file is gone.
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean cacheFileExists = cachingEnabled && activity.cacheService != null
                                        && url != null && url.length() > 0
                                        && new File(activity.cacheService.getItemPath(url)).exists();
                                if (!cacheFileExists) {
                                    activity.cacheService.setItemCached(url, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // The adapter is redrawn only when some record changed and the task was not cancelled,
            // so a task cancelled in onStop never touches the views.
            if (!isCancelled() && modified) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // PlaylistAdapter.ItemClickListener overrides

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no valid adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ID_CONTEXTMENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(ID_CONTEXTMENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(ID_CONTEXTMENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ID_CONTEXTMENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio226286_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks reachability of the parent screen through the shared static checker, passing
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Reached on return from the write-settings screen. If the grant is now present and
            // both pending values are still set, the storage-permission step continues. Otherwise
            // the pending action is dropped.
            case PERMISSION_REQUEST_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    // -1 in either value means the flow was cancelled before the settings screen
                    // returned.
                    boolean actionPending = pendingPermissionRequest != -1 && pendingTrackIndex != -1;
                    if (actionPending) {
                        requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // View.OnClickListener overrides

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands our list to the service and plays its current row. With no playlist the
            // service is given null and row 0 is requested.
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.trackIndex = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    int playlistPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX", playlistPosition);
                    intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays our list. Otherwise they just
                // move our list's cursor and redraw, without starting playback.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and confirms the
                // change with a toast.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the stored repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the row position set in onCreateItemContextMenu. -1, and groups not
        // handled below, go to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            AudioItem audioItem;
            Intent intent;
            boolean updated;
            switch (groupId) {
                // The three sound actions share one chain. If writing settings is not yet allowed,
                // the system screen is shown first. Otherwise the storage-permission step runs,
                // and it ends in setAsRingtone.
                case ID_CONTEXTMENU_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                case ID_CONTEXTMENU_SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_EXTERNAL_STORAGE_NOTIFY, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_NOTIFY, position);
                        }
                    }
                    break;
                case ID_CONTEXTMENU_SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_EXTERNAL_STORAGE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        String intentText = "";
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                intentText = describeTrack(audioItem);
                                // If the description somehow comes out empty, the share text falls
                                // back to the listening-to string built from the app name.
                                if (intentText.length() == 0) {
                                    intentText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, intentText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case ID_CONTEXTMENU_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The fetch itself starts in onPrepareDialog for
                            // DIALOG_GETTING_TRACK_INFO, which reads the item stored here.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case ID_CONTEXTMENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Download actions apply only to remote, non-live tracks. The bound cache
                        // service is called directly when present. Otherwise an intent starts the
                        // service with the URL and the autoplay flag, which is true only for
                        // download-and-play.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.url, false, true);
                            } else {
                                intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case ID_CONTEXTMENU_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.url, false, false);
                            } else {
                                intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case ID_CONTEXTMENU_STOP_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case ID_CONTEXTMENU_PLAY:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case ID_CONTEXTMENU_PAUSE:
                    // Pause and stop act only when the service plays our list and the row can be
                    // played. Autoplay is turned off first so the service does not start a new
                    // track on its own.
                    if (playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            playerService.trackIndex = 0;
                            playerService.setAutoPlay(false);
                            intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case ID_CONTEXTMENU_STOP:
                    if (playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            playerService.trackIndex = 0;
                            playerService.setAutoPlay(false);
                            intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case ID_CONTEXTMENU_REWIND:
                    if (playerService != null && playlist != null) {
                        updated = false;
                        // On our playing list the service seeks to 0. In both branches the cache
                        // record's size for that URL is reset to 0 when the cache service is
                        // bound. Rows are redrawn only if something changed.
                        if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            playerService.trackIndex = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(position), 0);
                            }
                            updated = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(position), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached audio directly through the bound service, or through a DELETE
                // intent when it is not bound.
                case ID_CONTEXTMENU_REMOVE_CACHE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.url);
                            } else {
                                intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio226286_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it
            // instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Setup music controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The list and its layout manager are set up before any playlist is assigned, because
        // refreshTrackList and the receivers depend on both.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores the track-info dialog state, the title and the refresh-menu flags saved by
        // onSaveInstanceState. restoringTrackInfo is true if a fetch was pending or the dialog was
        // open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // If the manager has no list yet, expandable resources trigger an asynchronous load that
        // answers by broadcast, while plain resources are built straight into a playlist here.
        // Existing lists are left for onStart and the receivers to reconcile.
        if (!Audio226286_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio226286_track_types,
                    R.array.Audio226286_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved file up to 86400000 ms (24 hours) old. When track
                // info is being shown or restored, 0 is passed instead.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist of bundled or downloaded file resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio226286/playlist_706532_633959_226286";
                Playlist.PlaylistBuilder resourceBuilder = builder.addResources(this, R.array.Audio226286_track_files,
                        R.array.Audio226286_track_titles, R.array.Audio226286_track_descriptions,
                        R.array.Audio226286_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed from the resources. After a
            // restore the saved value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio226286_track_types,
                        R.array.Audio226286_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh indicator, or defers it until the menu exists, if an expansion is
            // still running.
            if (Audio226286_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation.
            lastRotation = display.getRotation();
        }
        // Applies theme-based tints now. onToolbarSwatchReady calls this again with the swatch
        // colour when one arrives.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case CONFIRM_GOTO_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both closing paths clear the flag so that onSaveInstanceState
                                // stops recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while the info fetch runs. Cancelling it cancels
                // the task and removes the dialog, so the next request builds a fresh one and
                // onPrepareDialog starts a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar. Otherwise it is removed from the inflated menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh is kept only for expandable lists, and a progress request made before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running info fetch and drops the service reference. Unbinding has already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The blink of a paused track ends with the screen.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        playerService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                // The share text is the service's current title, unless that is the no-track
                // string, plus the URL of a remote item. Without a loaded track it falls back to
                // our list's current item, and then to the app name.
                String currentTrackText = "";
                if (playerService != null && playerService.hasCurrentTrack()) {
                    String currentTitle = playerService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        currentTrackText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentTrackText.length() > 0) {
                            currentTrackText = currentTrackText + " ";
                        }
                        currentTrackText = currentTrackText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrackText = describeTrack(playlist.getCurrentItem());
                }
                if (currentTrackText.length() == 0) {
                    currentTrackText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                // Saves the scroll position before rebuilding, so refreshTrackList scrolls back to
                // the same row after PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                // The mode is changed here, and the item is also passed to the superclass.
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices from the menu are applied only when a playlist exists. Otherwise
                // the superclass handles the item.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playlist state each time the screen loses focus.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs on every showDialog. It fills the info dialog from the trackInfo fields and
            // hides each section's heading, divider and text when its value is null or empty.
            case CONFIRM_GOTO_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty title shows the no-title string instead of a blank line.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistHeading;
                        View artistLine;
                        artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading;
                        View albumLine;
                        albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading;
                        View yearLine;
                        yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading;
                        View shoutcastLine;
                        shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading;
                        View descriptionLine;
                        descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog lays out
                                    // its text. Scrolling now would be clamped to zero height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Chooses the fetch for the pending item. Live streams get stream metadata, or
                // empty metadata when isNewErrorHtml is false. Bundled assets are read through an
                // AssetFileDescriptor, and anything else goes through RemoteInfoTask. Every path
                // ends in showTrackInfo or removes the progress dialog.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Live streams: fetch the stream's metadata.
                        if (isNewErrorHtml(item.url)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                                @Override
                                public final void onPostExecute(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[] { item.url });
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener() {
                            @Override
                            public final void onPostExecute(RemoteInfoCache.CacheItem cacheItem) {
                                // A null result means no info was found, so the progress dialog
                                // just closes without showing an info dialog.
                                if (cacheItem != null) {
                                    showTrackInfo(item, cacheItem.metadata);
                                } else {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        };
                        if (item.isLocalAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoCallback(this, item));
                            trackInfoTask = assetTask;
                            try {
                                String path = item.url;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path. Example:
                                // folder "music" and url "a.mp3" give "music/a.mp3".
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    path = playlistFolder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { item.url });
                        }
                    }
                } else if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio226286.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored preferences, so the
        // menu always reflects the same source as the indicators.
        ShuffleMode shuffleMode = getShuffleMode();
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                        shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        RepeatMode repeatMode = getRepeatMode();
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_RINGTONE:
                // Save the ringtone only if the user granted permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_NOTIFY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so a later grant never acts on an old row.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, an EXPANDED status rebuilds from resources again and a SAVED
        // status reloads the saved file if it is at most 86400000 ms old.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio226286_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework keeps a non-configuration instance for a configuration change,
        // and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending fetch item and the dialog fields under the same keys onCreate reads
        // back. The scroll offset is captured only while the dialog is open and its scroll view
        // exists.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the stored default play mode each time the screen becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds at most once per start. The START intent uses BIND_AUTO_CREATE, so the service is
        // created if it is not running, and onServiceConnected finishes the setup.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps this screen's download records in its own cache file.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when none exists, which pairs with the
        // unregister-and-null steps in onStop.
        if (playerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                registerReceiver(playerReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.obvador.pikatanruakruak.ampuhmp3.Audio226286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.obvador.pikatanruakruak.ampuhmp3.Audio226286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.obvador.pikatanruakruak.ampuhmp3.Audio226286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.obvador.pikatanruakruak.ampuhmp3.Audio226286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226286.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes the seek bar at once in case the service is already connected, for example on
        // a restart while still bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the expandable list on leaving the screen unless the manager is already writing
        // it.
        if (playlistExpandable) {
            if (!Audio226286_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds and clears both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so the views are looked up again after the next start instead of holding stale
        // references.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgTint, int fgTint) {
        // -1 means no background swatch, so the controls keep their current background. The
        // foreground tint, or -1, is passed on to applyColorTheme either way.
        if (bgTint != -1) {
            toolbarColor = bgTint;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(fgTint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
