/*
 * Lists an audio playlist, plays it through a bound AudioService and offers actions for each
 * track: setting a ringtone, notification sound or alarm sound, sharing, showing track info and
 * managing cached downloads. The playlist is built straight from four resource arrays. When those
 * arrays describe an expandable list, Audio226284_PlaylistManager loads, expands or saves a JSON
 * file instead and answers with broadcasts, which PlaylistManagerReceiver turns into a new
 * playlist for the service. onStart binds the audio and cache services and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters, so code that needs a service
 * checks audioService and cacheService for null. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the activity's playlist and the service's. Track info is
 * fetched by a background task behind progress dialog 3 and shown in dialog 2, whose texts survive
 * recreation through the saved instance state.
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
 * The activity is its own click listener for the control bar buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows. Every user action on this screen therefore
 * arrives in onClick, onItemClick, onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio226284
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean autoPlayEnabled = true;

    /**
     * One checker is shared by every instance; isParentReachable asks it whether a parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentNavigator = new AndromoActivity.ParentActivityChecker();

    /**
     * Background color from the toolbar swatch. onToolbarSwatchReady paints the music controls bar
     * with it whenever the swatch reports a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setStatusText. It is kept even while the title view is missing, so
     * onSaveInstanceState can store it and the Stopped and now-playing handlers can compare it
     * with the no_track string.
     */
    private String statusText;
    /**
     * The bound playback service, set in onServiceConnected and nulled in onDestroy. While it is
     * null, the controls either do nothing or fall back to moving through the local playlist.
     */
    private AudioService audioService;
    /**
     * audioServiceReceiver, ringtoneReceiver and playlistManagerReceiver are created and
     * registered in onStart, then unregistered and nulled in onStop, so a null field means that
     * receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's onServiceConnected until onStop or a disconnect; onStart binds
     * again only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Keeps the cache records for this screen. The download, cancel and delete actions call it
     * directly when it is set, and start AudioCacheService with an intent when it is not.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop, so a pass over the playlist does not outlive the bindings
     * it reads.
     */
    private CacheSyncTask cacheCheckTask;
    /**
     * The inflated body of dialog 2. onPrepareDialog fills its views and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * The scroll offset and the texts below are what dialog 2 shows. setStreamTrackInfo fills
     * them, and onSaveInstanceState and onCreate carry them through recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set when Track info is chosen, cleared when the
     * result arrives or the fetch is cancelled, and saved as a parcelable so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, if any; cancelling progress dialog 3 or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose status page gave no metadata. canFetchStreamInfo refuses
     * that URL, so the stream is shown without a new fetch; the value is saved under the
     * "LastBad7Html" key.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * chooses between the load, expand and save paths on one side and the plain resource build on
     * the other.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point at which both a playlist and a service exist starts track 0.
     * onServiceConnected and setupPlaylistAdapter each clear it after acting.
     */
    private boolean pendingRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * The refresh action item, kept only while needRefreshAction holds. While it is null, a
     * progress request is parked in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed. onCreateOptionsMenu
     * replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; its OK button and its cancel clear it. onCreate uses it to
     * load the saved playlist with a max age of 0 instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same list, after which activity and service share one object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private Playlist.PlaylistLoader activeTask;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, resolved once in onCreate while it is still -1. The share
     * actions use the app name when there is no track text.
     */
    int appNameResId = -1;
    /**
     * -1 when no request is pending. Otherwise the fields hold the request code (1 ringtone, 2
     * notification sound, 3 alarm sound) and the playlist row, kept across the write-settings
     * screen, the rationale dialog and the permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for enabled controls and active mode icons; applyControlColor replaces it with a color
     * from the toolbar theme or swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for idle mode icons; applyControlColor derives it from the active color and the toolbar
     * theme's secondary text color.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true while connected. serviceBindRequested marks a bind call made before the
     * connection arrives, so onStart and playTrack do not bind twice and onStop unbinds in either
     * case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the context menu entries and the share action. Each must be true both for its
     * entry to be added and for a selection of it to act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility that the next blink tick applies to the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; track info
     * results use it to swap the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection for AudioService. On connect it shares one playlist between activity and service
     * without starting playback; on disconnect it only clears the bound flag.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service itself, so the activity calls the
            // service's methods directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar can only be enabled and wired now that the service exists.
            updateSeekBar();
            // Resuming the blink here marks a paused track as soon as the screen comes back.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Share either the downloaded or fallback playlist with the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: the activity adopts the service's instance, so the current
                    // index and playback state kept by the service show in the rows. Autoplay is
                    // turned off so that adopting it starts nothing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update the adapter after it has been created or the data set will be invalid.
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list yet, so it gets ours with trackIndex reset and
                    // autoplay off; binding alone therefore never starts playback.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Start playback if needed.
                if (pendingRefresh) {
                    // The flag is cleared after playing, so a later connection does not start
                    // track 0 again.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The icons come from the stored modes, which may differ from what was shown before
            // the connection.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. The cache file name is set as soon as the service arrives,
     * so the records it keeps belong to this screen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCacheFileName("Audio226284_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Nulled together with the flag on disconnect.
            activeTask = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the text alternates between
            // visible and invisible; stopBlinking forces it back to visible.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service, then reposts itself after 1000 ms only
     * while the service is playing. A pause ends the chain, and updateSeekBar or a Playing
     * broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTimeMillisecs(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat again after 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line as "title (artist, album, year)", leaving out empty parts and the
     * parentheses when all three are empty. For title "Song", artist "A" and year "1999" the text
     * is "Song (A, 1999)". A web link appends its URI after a space. With no title the URI alone
     * is used, and with neither the text is empty; any other result is wrapped in the
     * listening_to string.
     */
    private String getShareText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // With only an album, title "Song" and album "B" give "Song (B)". Artist or
                    // year alone work the same way, and each later part is preceded by ", ".
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void checkStoragePermission(int requestCode, int itemIndex) {
        // The code and row are stored first so the rationale dialog, onRequestPermissionsResult
        // and onActivityResult can still find them. The switch below maps code 1 to TYPE_RINGTONE,
        // 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The platform answers true here after the user has declined once without asking not
            // to be asked again, so the reason is explained before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Anything other than the positive button clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is passed on, so onRequestPermissionsResult sets
                                // the same kind of sound for the stored row.
                                ActivityCompat.requestPermissions(Audio226284.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Already granted: act at once and clear the pending request, since no permission
            // result will arrive to clear it.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager service to read the JSON playlist file. It answers with
        // PLAYLIST_LOADED, after which PlaylistManagerReceiver installs the list, or with
        // PLAYLIST_NOT_LOADED, which starts expandPlaylist. onCreate passes 86400000 ms (24
        // hours), or 0 while track info is showing or pending.
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.action.LOAD",
                null, this, Audio226284_PlaylistManager.class);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME",
                "Audio226284_playlist.json");
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Fills the dialog 2 texts for any item, not only streams: the remote tag result and the
        // asset failure path also call it, with cached metadata or null. Only metadata that is
        // neither null nor the StreamMetadata.empty() instance adds stream details.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String property = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                // A stream title goes under the item title after a blank line: with "\n" as
                // separator, "Radio" and "Song A" give "Radio\n\nSong A".
                trackInfoTitle = item.title + property + property + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each from a string resource filled with
            // its numbers.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.onlineStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(property)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(property)
                    .append(getString(R.string.metadata_bitrate,
                    metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so onPrepareDialog hides those three
        // sections; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showStreamTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The fetch is over once this runs, so the task and item are dropped before the UI work,
        // and the dialog swap is posted through the handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards progress dialog 3 before dialog 2 opens, and the
                    // scroll offset is reset so the new info starts at the top.
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A stream whose status page gave nothing is not fetched again.
                    if (canFetchStreamInfo(item.url) && (metadata == null || metadata == StreamMetadata.empty())) {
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
    void updateTrackViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Closes the progress dialog of the track info fetch.
     */
    void dismissTrackProgress() {
        removeDialog(3);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and any other mode reset the shuffle icon and give it the inactive tint.
        // SHUFFLE keeps the current icon and gives it the active tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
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

    private void setPlayMode(Playlist.ShuffleMode mode, String message) {
        // The activity's playlist takes the mode and is reshuffled when the mode is SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled as well, unless hasSameOrder reports that it already
            // matches the activity's newly shuffled list, so a matching list is not shuffled
            // twice. With no activity playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The mode is stored by enum name under PLAYLIST_MODE in the shared preferences file that
        // loadPlayMode reads. commit writes it before returning, so the next loadPlayMode already
        // sees it.
        SharedPreferences sharedPreferences = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Only the button path passes a message; the options menu passes null and shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon with the inactive tint. ONE_TRACK shows the repeat-one
        // icon and ALL_TRACKS the plain icon, both with the active tint, and any other value falls
        // back to the OFF look.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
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

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service first, then to the activity's playlist, and is stored under
        // REPEAT_MODE for loadRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        // Dismissing with back goes to the cancel listener, so every way out either continues or
        // clears the pending request.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing and the service is playing this activity's
     * playlist; otherwise the play button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // When both views exist, exactly one of play and pause is visible. The views are looked up
        // lazily because the controls come from an inflated stub.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileAvailable(String uri) {
        // True only with a bound cache service, a non-empty URI and a file present at the path the
        // service gives for that URI.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
    }

    private boolean canFetchStreamInfo(String uri) {
        // False for null and for the URL remembered in lastErrorHtml; any other URL may be
        // fetched.
        return uri != null && !uri.equals(lastErrorHtml);
    }

    private static String formatTimeMillisecs(int millisecs) {
        return TimeFormatter.format(millisecs);
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // From Android M on, writing system settings needs a separate grant from the system
        // settings screen. The positive button opens that screen for a package: URI naming this
        // app, with request code 50, and onActivityResult carries on to the storage check.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.obvador.pikatanruakruak.ampuhmp3"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service while keeping the service's
        // current track and playback state; without a service or a list it does nothing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                // If isIdenticalTo says the service still holds the activity's current playlist,
                // no index is carried over. If the service holds a different list that is not the
                // same playlist as the new one, the method returns and the service keeps its list.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The index from the service's playlist is trusted only when its item is the
                    // service's current item; otherwise the current item is searched for in the
                    // new list, first by item and then by URL. Example: the service list reports
                    // index 4 but its current item X is elsewhere, X is found at 6 in the new
                    // list, so 6 is used.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list cannot hold, such as -1 from a failed search, leaves
                    // the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the rows show the new list as playing or paused, like the
                // old one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service without a playlist gets the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick presses replace its text rather than queue separate
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyControlColor(int color) {
        // -1 means no swatch color, so the active tint becomes the primary text color of the
        // toolbar theme, if that theme resolves. Any other value is used as it is.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            this.activeColor = color;
        }
        // The idle tint starts equal to the active tint and becomes the theme's secondary text
        // color, derived from it, when the theme resolves. Transport buttons and times get the
        // active tint; the two mode icons get the idle one until updateModeIcons tints them again.
        inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    private void setRingtone(int index, int type) {
        // Checks run in order: external storage mounted, a playlist present, an item at the index,
        // not a live stream, and telephony for a ringtone. Each failure shows its own long toast.
        // Notification and alarm sounds are allowed without telephony.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work, given the item, the playlist folder
                        // and the sound type. Its RINGTONE_SET or ERROR broadcast goes to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void playTrack(int index) {
        // The current index is set even when nothing can play, so the highlighted row still
        // follows the choice.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // Playback needs an adapter item at the index and a service; otherwise only the index set
        // above changes.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // The playlist is handed over with trackIndex reset and autoplay off, as at every
            // handover, and the play action then carries the chosen index in TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes updateSeekBar call setStatusText with the
            // service's current title.
            trackTitleText = null;
            // Without a connection, the same intent is used to bind and onServiceConnected
            // refreshes the seek bar; with one, the bar is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
        String name;
        // Only the three RingtoneManager types have names and any other type throws; every caller
        // in this class passes one of the three.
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setStatusText(String text) {
        // The text is stored even if the view is not found, so onSaveInstanceState and later
        // comparisons still see it.
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    private void expandPlaylist() {
        // Starts a rebuild of the playlist from the resource arrays. The manager gets a shell
        // playlist with this screen's id, automatic expand mode, the stored modes and this class
        // as owner. It fills the shell from the four arrays and saves it to the JSON file
        // afterwards, and PLAYLIST_EXPANDED brings the result back.
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio226284_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio226284/playlist_706532_633959_226284";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadPlayMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shell travels through the manager's static current playlist, so it must be set
        // before startService.
        Audio226284_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio226284_track_files);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio226284_track_titles);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio226284_track_descriptions);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio226284_track_types);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME",
                "Audio226284_playlist.json");
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress stays up until PLAYLIST_EXPANDED, an ERROR broadcast with ERROR_EXPANDING,
        // or onStop.
        showRefreshProgress();
    }

    private void setupPlaylistAdapter() {
        // The adapter is created once and afterwards only given the new playlist, so the
        // RecyclerView keeps the same adapter instance.
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio226284));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // The row that saveListState stored under "listIndex" in this activity's private
                // preferences (0 if none) is scrolled into view.
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.listLayoutManager != null) {
                    this.listLayoutManager.scrollToPosition(listIndex);
                }
            }
            // Track 0 starts only when the service is stopped, or when it is paused on a different
            // playlist; a paused same playlist is left to resume. Example: paused on another
            // screen's list gives playTrack(0), while paused on this list does not.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // The stored enum name is read from the shared preferences file, with OFF as default, and
        // a name that is not a RepeatMode constant makes valueOf throw. While mode is still null,
        // the playlist, then the service, then OFF are used.
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadPlayMode() {
        // Works like loadRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as default and the
        // same fallback order.
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveListState() {
        // Stores the first fully visible row, or 0 when no row is fully visible, together with the
        // playlist's playback state and current index, in this activity's private preferences. It
        // runs on every pause and before a refresh.
        if (listLayoutManager != null) {
            int firstVisible = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // The gate for most playback UI: the service exists and its playlist is the same playlist
        // as this screen's, so broadcasts about another screen's list are ignored.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M the grant comes with installation, so this is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        // The text is forced visible after stopping, since the timer may stop while the text is
        // hidden.
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE marks a device without a
        // voice radio, and on such a device the ringtone entry is not offered.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        // With the refresh item present, the call is made at once and the parked request dropped;
        // otherwise startProgressWhenReady parks it for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // The parked request is always dropped, even when no item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void resetProgress() {
        // Looks the bar up lazily, then puts the bar and the current time back to zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // Looked up every time, since onStop nulls seekBar. The bar is enabled only while the
        // service plays this screen's playlist; otherwise it is disabled and no listener is set.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // Max and progress use the service's duration and position values, which
                    // TimeFormatter formats for both time texts.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when the view was dropped (after playTrack or onStop),
                    // so a newer now-playing text is not overwritten.
                    if (trackTitleText == null) {
                        setStatusText(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown, and the total then shows "0:00".
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the progressUpdater chain, which then reposts itself while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only changes made by the user seek, and only while the service plays this list;
                // the time text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTimeMillisecs(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // The list travels through the manager's static current playlist, set before the SAVE
        // request starts, and is written to the same JSON file that loadPlaylist reads.
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.action.SAVE",
                null, this, Audio226284_PlaylistManager.class);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME",
                "Audio226284_playlist.json");
        Audio226284_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateModeIcons() {
        // Both icons follow the stored modes rather than the playlist fields.
        updateShuffleIcon(loadPlayMode());
        updateRepeatIcon(loadRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the row position;
        // onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound and 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its switch.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio226284_activity_title);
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
        // The "material" key is passed to the shared checker.
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen opened by requestWriteSettingsPermission. If the grant
        // now holds and a row is pending, the storage check follows; otherwise the pending request
        // is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class sees every result, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and plays its current index, or 0
            // without a playlist. PLAYER_TYPE 0 is sent, as in onStart.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whatever playlist it holds.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list; otherwise the
                // local playlist moves and the rows are redrawn to show the new current track.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles from the stored mode: SEQUENTIAL turns it on, and any other mode
                // turns it off.
                if (loadPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row set in onCreateItemContextMenu; -1 means no row and goes
        // straight to the base class.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm first need the write-settings grant. With
                    // it, the storage check runs and the break skips the settings request; without
                    // it, the settings screen is offered and the storage check waits for
                    // onActivityResult.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // An empty share text falls back to listening_to with the app
                                // name.
                                String shareText = getShareText(audioItem);
                                String text = shareText.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                        : shareText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The item is stored and dialog 3 shown; onPrepareDialog for dialog 3
                            // then starts the fetch that fills dialog 2.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Downloads apply only to remote items that are not live. A bound service
                        // is called directly with true as the last argument; without it, an
                        // AudioCacheService DOWNLOAD intent with AUTOPLAY true is started.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD",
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
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Same as group 11 but without autoplay; the break after the direct call
                        // skips the intent.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the row.
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service holds this screen's playlist and
                    // the row is its current track.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewinds the service to 0 when the row is its current track, and resets the
                    // row's cache size to 0 through the cache service when that service is bound.
                    // The rows are redrawn only if one of these was done.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deletes through the bound service, or with an AudioCacheService
                            // DELETE intent when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.url);
                                break;
                            }
                            Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class and skip handled = true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio226284_activity_title);
        // The music controls come from a stub; when inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's id on the inflated layout, so onToolbarSwatchReady can find it
            // under R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button that is present sends its clicks to onClick.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells the RecyclerView that row changes do not change its own size.
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // Restores the texts of dialog 2, the pending fetch, and the progress and refresh flags
        // saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch and a visible dialog 2 both count as track info in progress.
            trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // No playback start is queued on creation.
        pendingRefresh = false;
        // When the manager is idle, an expandable list is loaded from its JSON file with a max age
        // of 86400000 ms (24 hours), or 0 while track info is up. A plain list is built at once
        // from the four resource arrays with the stored modes.
        if (!Audio226284_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio226284_track_types,
                    R.array.Audio226284_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same playlist id is used by expandPlaylist, so both paths describe one list.
                builder.playlistId = "Audio226284/playlist_706532_633959_226284";
                Playlist.PlaylistBuilder resourceBuilder = builder.addResources(this, R.array.Audio226284_track_files,
                        R.array.Audio226284_track_titles,
                        R.array.Audio226284_track_descriptions,
                        R.array.Audio226284_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadPlayMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistAdapter();
            }
        } else {
            // The manager is still busy. A fresh start works out whether the list is expandable,
            // while a restored activity already has the flag from the saved state; a running
            // expansion gets its progress shown again, and the manager's broadcast will deliver
            // the list.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio226284_track_types,
                        R.array.Audio226284_track_files);
            }
            if (Audio226284_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info, and its OK and cancel clear showingTrackInfo. Dialog 3 is the
        // indeterminate progress dialog of the fetch.
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling the progress dialog stops a running fetch and drops the
                            // item. removeDialog then discards the dialog, so the next
                            // showDialog(3) builds a new one.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Share is shown as an always-visible action with its icon, or removed when disabled.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable lists, and a progress request parked earlier
        // is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu with the same inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled, so its result does not reach a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The blink of a paused track ends with the screen.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Dropping the reference ends calls from this instance into the service.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                {
                    String shareText = "";
                    // With a current service track, the share text is its title (unless that is
                    // the no_track placeholder), followed by the URL for a remote item. Without
                    // one, getShareText describes the playlist's current item.
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String nowPlaying = audioService.getCurrentTitle();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getShareText(playlist.getCurrentItem());
                    }
                    // With nothing to share, the text is listening_to with the app name.
                    String text = shareText.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                            : shareText;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The list position is saved first, so the rebuilt list reopens at the same row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also gets the item after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries are handled only when there is a playlist; without one, the base
            // class gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // This entry only ever shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The base class is asked only about items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are written on every pause.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (heading, divider line and text) is shown only when its text is non-empty
        // and hidden otherwise; a missing title shows track_has_no_title instead.
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is being shown, so the fetch for the pending item starts here.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // A live stream's status page is queried with MetadataFetchTask, unless
                // lastErrorHtml blocks the URL, in which case dialog 2 opens at once with the
                // empty metadata.
                if (item.source.isLive()) {
                    if (canFetchStreamInfo(item.url)) {
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask.Listener streamListener = new MetadataFetchTask.Listener() {
                            @Override
                            public void onPostExecute(StreamMetadata metadata) {
                                showStreamTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    } else {
                        showStreamTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    // Used for remote files: the result's metadata, or null, fills dialog 2
                    // through the same steps as showStreamTrackInfo.
                    RemoteInfoTask.Listener tagListener = new RemoteInfoTask.Listener() {
                        @Override
                        public void onPostExecute(final RemoteInfoCache.CacheItem cacheItem) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setStreamTrackInfo(item, cacheItem != null ? cacheItem.metadata : null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    // Local assets are read with AssetInfoTask, whose callback object is given
                    // this activity and the item; remote files use RemoteInfoTask.
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio226284_TrackInfoCallback(this, item));
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined to the item URL: folder
                            // "audio" and URL "a.mp3" give "audio/a.mp3", and with no folder the
                            // URL is used alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        setStreamTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both submenus check the entry that matches the stored mode; a repeat mode outside the
        // three known ones checks OFF.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadPlayMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are this class's own storage requests, and when granted the stored row gets
        // that kind of sound. Any other code goes to the base class. The pending request is
        // cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists act here: EXPANDED rebuilds the list, SAVED reloads the file with
        // a 24-hour max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio226284_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved so onCreate can tell that a fetch was unfinished.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise no
        // offset is saved and onCreate uses 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default player type is read again on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only if neither bound nor already requested. The START intent carries PLAYER_TYPE
        // 0, the same value the play button sends.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps this screen's download records in its own cache file.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered once per start, since onStop unregisters and
        // nulls it.
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the audio service.
            IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Answers from the playlist manager.
            IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If the service is not yet connected, this disables the bar; onServiceConnected calls it
        // again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is still saving or expanding.
        if (playlistExpandable && !Audio226284_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
        // both flags so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped, so the next updateSeekBar looks them up again and
        // refreshes the title.
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        // -1 means the swatch has no background color, and the bar keeps its own. The control
        // color is passed on, where -1 selects the theme's text color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Registered in onStart for the RINGTONE_SET and ERROR broadcasts of
            // SetRingtoneService; the action is compared against both names.
            if (!"com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Installs playlists delivered by the manager. serviceUsesPlaylist is decided before
            // the field is replaced: it turns false when there is no service or the service holds
            // a different playlist, so only a service without a list, or with this one, is given
            // the new list.
            boolean serviceUsesPlaylist = true;
            String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playMode = loadPlayMode();
                // The manager hands the list over through its static current playlist rather than
                // in the intent.
                Playlist loaded = Audio226284_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    // The loaded list first goes through syncServicePlaylist, which keeps the
                    // service's current track, and only then reaches the rows, the icons and the
                    // JSON file.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        // audioService is not null here, since serviceUsesPlaylist turned false
                        // when it was.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // A paused track of this list starts blinking again once the list is
                    // installed.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing loadable was in the file, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode playMode = loadPlayMode();
                Playlist expanded = Audio226284_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIcons();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The expansion is over whether or not a list arrived.
                hideRefreshProgress();
            } else if (!"com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.obvador.pikatanruakruak.ampuhmp3.Audio226284.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only the ERROR broadcast reaches this branch; PLAYLIST_SAVED needs no action.
                // The STATUS extra must be a PlaylistStatus name or valueOf throws, and only
                // ERROR_EXPANDING is acted on.
                String status = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED".equals(action)) {
                    // STATE must hold a PlaybackState name; a missing or unknown one makes valueOf
                    // throw.
                    String state = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.STATE");
                    intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            // Preparing shows the new title and the pause button, stops the blink
                            // and zeroes the progress.
                            if (audioService != null) {
                                setStatusText(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped resets the progress, shows the play button and clears the
                            // title unless it already shows the no_track text.
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        case Playing:
                            // Playing goes through updateSeekBar, which sets the duration and
                            // restarts the progressUpdater chain.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            // Paused shows the play button and makes the time blink.
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change, so their indicators follow.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position arrives in the SEEK_POSITION extra, 0 when the extra is
                        // missing.
                        int position = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTimeMillisecs(position));
                    }
                } else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty one is blanked when the service
                    // is stopped and the title does not already show no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setStatusText(nowPlaying);
                } else if (!"com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED".equals(action)
                        && "com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED needs no action here; an ERROR message replaces the title.
                    String errorMessage = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground and onPostExecute reach the activity's
         * playlist, services and list through it.
         */
        Audio226284 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Needs both a playlist and a cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean serviceUsesPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = serviceUsesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Stops early once cancelled; changed records whether any cache record was
                    // altered.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            // When the service is on another playlist, currentItem is
                            // AudioItem.empty(), so no row counts as current.
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached flag is cleared when caching is off or the file is
                                // missing. Example: cached true with caching disabled gives cached
                                // false and changed true.
                                if (cacheItem.cached && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setItemCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED item with auto download on starts its download if it is
                                // remote and not live. A PLAYING or STREAMING item that is no
                                // longer the current track goes back to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.cacheService.downloadAudio(item.url, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!serviceUsesPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (serviceUsesPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are checked.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).cached
                                    && !(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setItemCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
