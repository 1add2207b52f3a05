/*
 * Runs a screen that lists a fixed set of audio tracks and drives a playback service and a
 * download cache service through bindings, start intents and broadcasts. onStart binds both
 * services and registers three receivers, and onStop undoes all of it. The playlist is either
 * built at once from resource arrays or, when expandable, loaded from a saved file by a playlist
 * manager service; that service answers by broadcast and falls back to expanding the arrays. The
 * activity's playlist and the service's playlist are kept in step, and several controls act on the
 * service only while it plays this list. A row's context menu uses the group id for the action and
 * the item id for the track index. Track info is fetched by a background task chosen by source
 * type and shown in managed dialogs whose text survives rotation through instance state.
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

public class Audio226280 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * File the cache service keeps this screen's download records in. The cache connection hands
     * it over as soon as the service binds.
     */
    private static final String CACHE_FILE_NAME = "Audio226280_cache.dat";
    /**
     * File name the playlist manager uses for both the LOAD and SAVE actions, so the saved and
     * loaded playlist is always the same file.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio226280_playlist.json";
    /**
     * Keys in the activity-private preferences that savePlaylistState writes. TAG_LIST_INDEX is
     * read back by refreshPlaylistAdapter to restore the scroll position.
     */
    private static final String TAG_PLAYER_STATE = "playerState";
    private static final String TAG_CURRENT_TRACK = "currentTrack";
    private static final String TAG_LIST_INDEX = "listIndex";

    /**
     * Action sent to the audio service when onStart binds to it. Play, pause, stop, prev and next
     * actions come from the service's own getters instead.
     */
    private static final String ACTION_START
            = "com.obvador.pikatanruakruak.ampuhmp3.audio.action.START";
    private static final String EXTRA_PLAYER_TYPE = "com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX";
    /**
     * Shuffle and repeat modes are stored by enum name under these keys in the PREFS_NAME store.
     * That store is separate from the activity-private preferences used for list state.
     */
    private static final String PREF_REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String PREFS_NAME = "com.obvador.pikatanruakruak.ampuhmp3.AudioActivity";

    /**
     * Ids of the two managed dialogs. The progress dialog (3) starts the info fetch in
     * onPrepareDialog, and its result replaces it with the info dialog (2).
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * Request codes 1 to 3 do double duty. They are the storage-permission request codes, and they
     * also sit in pendingRequestCode to choose the sound type once permission arrives. Code 50
     * marks the return from the system write-settings screen.
     */
    private static final int REQUEST_PERMISSIONS_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSIONS_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS_SET_SOUND = 50;
    /**
     * Group ids of the row context menu. onContextItemSelected switches on the group id, and the
     * item id holds the track index.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_FILL_CACHE = 11;
    private static final int CONTEXT_MENU_REFRESH_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART_TRACK = 18;
    private static final int CONTEXT_MENU_CLEAR_CACHED_STATE = 19;
    /**
     * Shared by every instance of this activity, so one checker answers isParentReachable for all
     * of them.
     */
    private static boolean defaultFlag = true;
    private static AndromoActivity.ParentActivityChecker navigationChecker
            = new AndromoActivity.ParentActivityChecker();
    int appNameResId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Location of the last live stream whose status query gave nothing. isNewHtml compares against
     * it so that stream is not queried again, and it is kept across rotation under the
     * "LastBad7Html" key.
     */
    volatile String lastFailedHtml;
    /**
     * True while the info dialog is meant to be on screen. It is set by showTrackInfo, cleared by
     * the dialog's OK and cancel handlers, and saved so a rotation can reshow the dialog. While it
     * is set, onCreate loads the playlist without an age limit.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * needRefresh keeps the refresh menu item only for expandable playlists. progressWhenReady
     * records a showRefreshMenu call made before the menu existed. refreshPending makes the first
     * track play once a playlist and service are both present.
     */
    private boolean needRefresh;
    private boolean progressWhenReady;
    private boolean refreshPending;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own playlist. After a service connect or a manager broadcast it may be
     * swapped for the service's instance or the manager's instance, so never hold on to an old
     * reference.
     */
    private Playlist playlist;
    private MetadataLoader cacheStatusTracker;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;

    /**
     * Sound request waiting on a permission step, kept across the dialog, settings screen and
     * permission callback. Both values go back to -1 once the request finishes or is dropped.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackNumber = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tint for active and inactive controls. applyToolbarColors replaces both from the toolbar
     * theme or the swatch, and the shuffle and repeat indicators then pick one by mode.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBound is true between connect and onStop. serviceStarting is true from the bind call
     * until onStop, so onStart and playTrackAt don't bind a second time while a connection is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    private boolean cacheBound;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flip flag for the paused-track blink. Each tick shows or hides the current time and inverts
     * the flag, so the time is visible on every other tick.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Runs UI work from the info tasks' results on the thread that created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * This builds "title (album, artist, year)" with the empty parts left out, adds the location
     * when the item has a share link, and wraps the result in the listening_to string. For
     * example, title "A", artist "B", year "1999" gives "A (B, 1999)". An item with no title falls
     * back to its location. With neither, or a null item, the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Stays empty when there is nothing to show. Callers test for length 0 to fall back to the
        // app name.
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String yearName = audioItem.year;
                boolean hasAlbumName = albumName != null && albumName.length() > 0;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasYearName = yearName != null && yearName.length() > 0;
                // Parts are joined in album, artist, year order. For example, album "X" and year
                // "2000" without an artist give "A (X, 2000)".
                if (hasAlbumName || hasArtistName || hasYearName) {
                    nowPlaying = trackTitle + " (";
                    if (hasAlbumName) {
                        nowPlaying += albumName;
                        if (hasArtistName) {
                            nowPlaying += ", " + artistName;
                        }
                        if (hasYearName) {
                            nowPlaying += ", " + yearName;
                        }
                    } else if (hasArtistName) {
                        nowPlaying += artistName;
                        if (hasYearName) {
                            nowPlaying += ", " + yearName;
                        }
                    } else if (hasYearName) {
                        nowPlaying += yearName;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = trackTitle;
                }
                // The location is appended after the title part with one space, for example "A (B)
                // " followed by the item's url.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.url;
                }
            } else {
                // With no title, the bare location is used, and it is not repeated a second time.
                String trackLocation = audioItem.url;
                if (trackLocation != null && trackLocation.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            }
        }
        // Only non-empty text is wrapped, so an empty result stays empty for the caller's
        // fallback.
        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
        return nowPlaying;
    }

    private void requestStorageThenSetSound(int requestCode, int trackNumber) {
        // The pair is stored first because the rationale dialog's listener and
        // onRequestPermissionsResult both read it later, after this method has returned.
        pendingRequestCode = requestCode;
        pendingTrackNumber = trackNumber;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog uses one listener for both buttons, so `which` tells them
            // apart. OK asks the system with pendingRequestCode, while Cancel, back or outside
            // touch drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio226280.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackNumber = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackNumber = -1;
                            }
                        });
            } else {
                // Without a rationale, the request goes straight to the system.
                // onRequestPermissionsResult finishes the job using pendingTrackNumber.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once from the request code. A
            // code outside 1 to 3 does nothing, but the pending pair is still cleared.
            switch (requestCode) {
                case REQUEST_PERMISSIONS_SET_RINGTONE: {
                    setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND: {
                    setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_PERMISSIONS_SET_ALARM_SOUND: {
                    setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackNumber = -1;
        }
    }

    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        // Asks the playlist manager service to read the saved playlist file if it is not older
        // than the given age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver, and the latter triggers expandPlaylist.
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.action.LOAD",
                null, this, Audio226280_PlaylistManager.class);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * This clears the pending fetch, then posts the dialog swap to the handler. The result
     * StreamMetadata.empty() or null shows only the title and description. Artist, album and year
     * are always blank for streams.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata result) {
        // Both are cleared before the post, so a rotation in between does not restart the fetch
        // from saved state.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(DIALOG_GETTING_TRACKINFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // Compared by identity with the shared empty instance that is used both for
                    // failed fetches and for skipped fetches.
                    if (result != null && result != StreamMetadata.empty()) {
                        String shoutcastDescription;
                        // With a stream title, the title gets a blank line and the stream title.
                        // For example "Radio" and "Song" give "Radio", an empty line, then "Song".
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSeparator + lineSeparator
                                    + result.getStreamTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A nonzero onlineStatus reads as online, and zero reads as offline. The
                        // listener counts, peak, maximum and bitrate follow, each on its own line.
                        shoutcastDescription = result.onlineStatus != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        shoutcastDescription
                                += lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcastDescription;
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // Scroll is reset so onPrepareDialog scrolls the new text to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    // A stream whose status page gave nothing is not queried again.
                    if (isNewHtml(track.url) && (result == null || result == StreamMetadata.empty())) {
                        lastFailedHtml = track.url;
                    }
                }
            });
        }
    }

    /**
     * The lookup is over: the task and the pending track are dropped, as showTrackInfo does.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so that the next one is laid out afresh.
     */
    void updateTrackInfoDisplay() {
        removeDialog(DIALOG_TRACKINFO);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        // SHUFFLE only recolours the button and keeps whatever drawable it has. Any other mode
        // also resets the drawable to the plain shuffle icon.
        ImageButton shuffleImageButton
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            switch (playlistMode) {
                case SHUFFLE: {
                    shuffleImageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    shuffleImageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        // The local playlist is reshuffled on every switch to SHUFFLE, even when it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is reshuffled only when its order differs from the local one, so a
        // shared instance that was just shuffled is not shuffled twice. With no local playlist, it
        // is always reshuffled.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        // commit writes synchronously, so getShuffleMode reads the new value straight after.
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE_KEY, playlistMode.name());
                editor.commit();
            }
        }
        // A null or empty message stays silent. The options-menu items pass null, while the
        // toolbar button passes a toast text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage
                = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            // ONE_TRACK swaps to the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat
            // icon and differ only by tint.
            switch (repeatMode) {
                case OFF: {
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(
                            ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatImage.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, while the local playlist field is set
        // directly. Both need it because either list may be the one that is playing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE_KEY,
                        repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel. The cancel listener covers back and outside
        // touches, which press neither button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isActive) {
        // Pause is shown only when the caller reports activity and the service's playlist is this
        // screen's. In every other case Play is shown.
        boolean playing = (isActive && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String trackLocation) {
        // A null location counts as not new, so no fetch is started for it. For example, once "u"
        // has failed, isNewHtml("u") is false and any other url is true.
        return (trackLocation != null) && !trackLocation.equals(lastFailedHtml);
    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event".
        String eventName = "";
        String lowerCaseName = "Audio".toLowerCase();
        eventName = lowerCaseName + "_" + "event";
        return eventName;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder carries a reference to the service, and get() resolves it. The connection
            // then drives the first seek bar update and indicator refresh.
            audioService
                    = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service shows the blinking time as soon as the screen binds.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this playlist at index 0 without autoplay, so
                // nothing starts on its own.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A play request that waited for the service runs here, starting at the first
                // track.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators are drawn after the sync because getShuffleMode and getRepeatMode may
            // fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService
                    = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file name is set on connect so the service works on this screen's records
            // before any download call.
            audioCacheService.setCacheFileName(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache status tracker is dropped with the connection.
            cacheStatusTracker = null;
        }
    };

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode,
            // and it never returns null. So the fallback chain below runs only when
            // getSharedPreferences gives null.
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString(PREF_REPEAT_MODE_KEY,
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            // The same parsing rule holds here. An unknown stored name throws, and the default is
            // SEQUENTIAL.
            playlistMode = Playlist.ShuffleMode.valueOf(
                    settings.getString(PREF_PLAYLIST_MODE_KEY,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * The first fully visible row is stored so that refreshPlaylistAdapter can scroll back to it.
     * NO_POSITION (no row fully visible) is saved as 0. The state and current track are written
     * only when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleListItemIndex
                    = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleListItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleListItemIndex = 0;
            }
            SharedPreferences playerState = getPreferences(MODE_PRIVATE);
            if (playerState != null) {
                SharedPreferences.Editor stateEditor = playerState.edit();
                if (stateEditor != null) {
                    stateEditor.putInt(TAG_LIST_INDEX, firstVisibleListItemIndex);
                    if (playlist != null) {
                        stateEditor.putString(TAG_PLAYER_STATE,
                                playlist.playbackState.name());
                        stateEditor.putInt(TAG_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    stateEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Most of the playback controls and AudioServiceReceiver check this first, so a service
        // playing another screen's list is left alone.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean hasPermissions = true;
        // Write-settings permission exists only from API 23 (M). Below that it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermissions = Settings.System.canWrite(this);
        }
        return hasPermissions;
    }

    private boolean hasCellularPhone() {
        // A device without telephony service counts as a phone. Only an explicit PHONE_TYPE_NONE
        // turns this false, which hides the ringtone option and blocks setting a ringtone.
        boolean hasRadio = true;
        TelephonyManager telephony
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasRadio = false;
        }
        return hasRadio;
    }

    private void showRefreshMenu() {
        // When the refresh item exists it is updated now. Otherwise the flag asks
        // onCreateOptionsMenu to repeat this call once the menu is built.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        // The flag is cleared even without an item, so a menu built later does not start the
        // progress again.
        progressWhenReady = false;
    }

    private void updateSeekBar() {
        // The view is looked up again each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this screen's list. For any other
            // list it is disabled and left unchanged.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is nulled by playTrackAt and onStop, so the next update pulls
                    // the title from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    // A position or duration of -1 means unknown, and it shows as "0:00" with
                    // progress 0.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // This starts the one-second progress loop. The loop reposts itself only while
                    // the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                                // Only user drags seek, and only on this screen's list. Progress
                                // set by code also fires this callback, but with fromUser false.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(value);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(value));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through a static slot before the SAVE intent starts.
        // The PLAYLIST_SAVED answer is received but takes no action.
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.action.SAVE",
                null, this, Audio226280_PlaylistManager.class);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio226280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTotalTimeText(String text) {
        // Views are looked up lazily. If the layout lacks one, the text is dropped without error.
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showToast(String message) {
        if ((message != null)
                && (message.length() > 0)) {
            // One Toast object is reused, so a new message replaces the one still showing instead
            // of queueing after it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestSettingsThenSetSound(int requestCode, int trackNumber) {
        // The pair is kept while the system settings screen is open. onActivityResult reads it
        // under request code 50 and continues with the storage step.
        pendingRequestCode = requestCode;
        pendingTrackNumber = trackNumber;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent
                                        = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this application's own
                                // package.
                                intent.setData(Uri.parse(
                                        "package:com.obvador.pikatanruakruak.ampuhmp3"));
                                startActivityForResult(
                                        intent, REQUEST_WRITE_SETTINGS_SET_SOUND);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackNumber = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackNumber = -1;
                    }
                });
    }

    private void applyToolbarColors(int swatchColor) {
        // -1 means no swatch is known. The active colour then comes from the toolbar theme's
        // primary text colour, and without a toolbar theme the previous active colour stays.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                activeIconColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        } else {
            activeIconColor = swatchColor;
        }
        // Default to using same color for both active and inactive icons
        inactiveIconColor = activeIconColor;
        // Inactive starts equal to active and becomes the theme's secondary text colour, derived
        // from active, when a toolbar theme exists.
        int toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(toolbarContext,
                    activeIconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators get the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator later pick a tint by mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    private void setAsSound(int itemIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        // The checks run in a fixed order: mounted storage, a playlist, a valid index, not a live
        // stream, and a phone for ringtones. Each failure shows its own long toast and sends
        // nothing.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone()
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work with the item, the asset folder and the
                        // ringtone type. Its RINGTONE_SET or ERROR broadcast reaches
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrackAt(int trackNumber) {
        // The local cursor moves even when no service is bound, so the list can mark the chosen
        // track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter
                = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so recyclerView must already be set, which onCreate
        // does. A null item or no service sends nothing.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackNumber) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The track number goes in the play intent. The service's own trackIndex is reset to 0
            // just before.
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackNumber);
            startService(playIntent);
            // Cleared so updateSeekBar reloads the title of the new track.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent. serviceStarting
            // stops onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private String getSoundTypeName(int soundType) {
        String name = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            // Only the three RingtoneManager types have names, and any other value throws. All
            // shown callers pass one of the three.
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return name;
    }

    private void setTrackTitle(String text) {
        // statusText is saved with instance state and compared with the no_track string by the
        // receivers.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // The manager is given an empty playlist with this screen's id and current modes, then
        // fills it from the four resource arrays. SAVE_AFTER_EXPANDING writes it to
        // PLAYLIST_FILE_NAME, and the answer is PLAYLIST_EXPANDED or an ERROR status.
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio226280_PlaylistManager.class);
        Playlist.PlaylistBuilder builder
                = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio226280/playlist_706532_633959_226280";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio226280_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio226280_track_files);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio226280_track_titles);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio226280_track_descriptions);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio226280_track_types);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress runs until the expanded broadcast or an ERROR_EXPANDING status calls
        // hideRefreshMenu.
        showRefreshMenu();
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition
                            = audioService.getPosition();
                    // A position of -1 shows "0:00". The loop stops when the service is gone, the
                    // bar is null or playback is no longer playing.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as item-click and context-menu
            // listener, and later calls only swap its playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio226280));
            } else {
                PlaylistAdapter adapter
                        = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the first fully visible row stored by savePlaylistState, or to row 0
            // if none was stored.
            SharedPreferences playerState = getPreferences(MODE_PRIVATE);
            if (playerState != null) {
                int previousTrack
                        = playerState.getInt(TAG_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(previousTrack);
                }
            }
            // A waiting play request starts track 0 only when the service is stopped, or paused on
            // another list. Either way it is consumed once.
            if (refreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist
                        = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a click outside a valid row, are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses the action as group id and the row index as item id, and
        // onContextItemSelected reads both. An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(
                        CONTEXT_MENU_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(
                        CONTEXT_MENU_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        CONTEXT_MENU_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        CONTEXT_MENU_ALARM_SOUND, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        CONTEXT_MENU_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Same string as Intent.EXTRA_TEXT, the text extra read by ACTION_SEND receivers.
     */
    private static final String EXTRA_TEXT = "android.intent.extra.TEXT";

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio226280_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. If permission is now held and a request is
        // pending, it goes on to the storage step; otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_SET_SOUND) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackNumber != -1) {
                    requestStorageThenSetSound(pendingRequestCode, pendingTrackNumber);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackNumber = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio226280_activity_title);
        // setInflatedId(NO_ID) lets the inflated controls keep the id set in their own layout. The
        // stub is hidden if inflation gives nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control uses this activity as click listener, and onClick tells them apart by view
        // id.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when only the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name resource id is resolved once and later passed to AppInfo.getAppName for the
        // share fallback text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoRequested = false;
        // Restores what onSaveInstanceState wrote, key for key. A saved pendingTrack means an info
        // fetch was in progress and is started again when its dialog is prepared.
        if (savedInstanceState != null) {
            showingTrackInfo
                    = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml
                    = savedInstanceState.getString("LastBad7Html");
            pendingTrack
                    = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle
                    = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum
                    = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist
                    = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear
                    = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast
                    = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription
                    = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY
                    = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText
                    = savedInstanceState.getString("StatusText");
            // The title view is filled at once so it does not stay blank until the service
            // reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady
                    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh
                    = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable
                    = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Unless the manager is loading, an expandable list is loaded from disk (expanded
        // if missing). A fixed list is built directly from the resource arrays.
        refreshPending = false;
        if (!Audio226280_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio226280_track_types,
                    R.array.Audio226280_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A plain launch accepts a saved playlist up to 86400000 ms (24 hours) old. A
                // restore that shows or fetches track info passes 0 instead.
                boolean plainStart = (!showingTrackInfo && !trackInfoRequested);
                loadPlaylistIfStale((plainStart) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio226280/playlist_706532_633959_226280";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .addResources(this,
                                R.array.Audio226280_track_files,
                                R.array.Audio226280_track_titles,
                                R.array.Audio226280_track_descriptions,
                                R.array.Audio226280_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy, and its result will come by broadcast. Only a fresh
            // launch recomputes whether the list is expandable, while a restore keeps the saved
            // flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio226280_track_types,
                        R.array.Audio226280_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio226280_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout
                = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Theme-based colours are applied until onToolbarSwatchReady reports a swatch.
        applyToolbarColors(-1);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play needs a bound service and does nothing before binding. It plays the list's
                // current track, or track 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int currentTrackNumber = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(EXTRA_TRACK_INDEX, currentTrackNumber);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to the service. Otherwise
                // only the local cursor moves and the list is redrawn, and nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist
                            .advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // Shuffle toggles between the two modes. The new mode is saved and announced by
                // toast.
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                String toastMessage;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (repeatMode) {
                    case OFF: {
                        toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                        break;
                    }
                    case ONE_TRACK: {
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                        break;
                    }
                    case ALL_TRACKS: {
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackNumber = item.getItemId();
        // An item id of -1 carries no track, so it goes to the superclass.
        if (trackNumber != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        // Setting a sound runs as a chain: the write-settings screen first (API 23
                        // and up), then the storage permission, then setAsSound. Each step
                        // continues the next through the pending pair.
                        if (!canWriteSettings()) {
                            requestSettingsThenSetSound(
                                    REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND,
                                    trackNumber);
                        } else {
                            requestStorageThenSetSound(
                                    REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND,
                                    trackNumber);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestSettingsThenSetSound(
                                    REQUEST_PERMISSIONS_SET_ALARM_SOUND, trackNumber);
                        } else {
                            requestStorageThenSetSound(
                                    REQUEST_PERMISSIONS_SET_ALARM_SOUND, trackNumber);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackNumber);
                            if (audioItem != null) {
                                // Share text is built from the track's own metadata, not from what
                                // the service is playing.
                                String messageText = buildNowPlayingText(audioItem);
                                // A track with neither title nor location shares the app name.
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(EXTRA_TEXT, messageText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestSettingsThenSetSound(
                                    REQUEST_PERMISSIONS_SET_RINGTONE, trackNumber);
                        } else {
                            requestStorageThenSetSound(
                                    REQUEST_PERMISSIONS_SET_RINGTONE, trackNumber);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_FILL_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        // Only remote, non-live items are cached. A bound service downloads
                        // directly; otherwise a DOWNLOAD intent starts the service with AUTOPLAY
                        // true.
                        if ((audioItem != null)
                                && audioItem.isRemote()
                                && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_REFRESH_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if ((audioItem != null)
                                && audioItem.isRemote()
                                && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                // Same as filling the cache, but with the last flag false and
                                // AUTOPLAY false.
                                audioCacheService.downloadAudio(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI",
                                        audioItem.url);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs a bound cache service. Without one the choice is ignored.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if ((audioItem != null)) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PLAY: {
                    playTrackAt(trackNumber);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PLAY_NOW: {
                    playTrackAt(trackNumber);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop apply only when the service plays this list and the
                            // chosen row is its current track.
                            if (playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackNumber)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackNumber)) {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_RESTART_TRACK: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated = false;
                        // On the current track of this list it seeks to 0. The cache service is
                        // then told the item's size is 0, and the list is redrawn if either
                        // changed.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackNumber)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(
                                        playlist.getUrl(trackNumber), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(
                                    playlist.getUrl(trackNumber), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CLEAR_CACHED_STATE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            // A bound service deletes at once. Otherwise a DELETE intent starts
                            // the cache service with the item's location.
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI",
                                        audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The track is stored first because onPrepareDialog reads pendingTrack
                            // to choose and start the fetch.
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // State is saved on every pause, so the scroll position survives both rotation and leaving
        // the screen.
        savePlaylistState();
        // retainingInstance is set in onRetainCustomNonConfigurationInstance and reset here.
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled so its result does not reach a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        // The blink of a paused track ends with the screen.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded. An expanded but unsaved list is expanded again, and
        // a saved one is reloaded if older than 24 hours.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status
                    = Audio226280_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Mirrors the keys read in onCreate. pendingTrack is saved only while a fetch is pending,
        // so its presence restarts the fetch.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the stored value is written as is.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The player service is bound with ACTION_START unless a connection exists or is pending.
        // The flags are reset in onStop, so each start binds once.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent
                    = new Intent(ACTION_START, null,
                    this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps this screen's download records in its own cache file.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created and registered once per start, and onStop unregisters them and
        // nulls the fields.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the seek bar from a service that is already bound. A fresh bind redraws it again
        // in onServiceConnected.
        updateSeekBar();
    }

    /**
     * An expandable playlist is saved unless the manager is saving. The player binding and all
     * receivers are dropped so nothing updates views while stopped. Cached views are cleared so
     * they are looked up again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio226280_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always shown as an action with the share icon. When sharing is off it
        // is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the list can be refreshed. A progress request made
        // before the menu existed is replayed here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // The checked item in each submenu reflects the stored mode, which is read fresh
                // each time the menu is prepared.
                MenuItem checkedItem = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String messageText = "";
                // With a current service track, the service title is used unless it is the
                // no_track placeholder, and the location follows for remote items. Otherwise the
                // local current item is described.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getCurrentTitle();
                    if ((trackName != null) && (trackName.length() > 0)
                            && !trackName.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    messageText = buildNowPlayingText(audioItem);
                }
                // If nothing could be described, the share text names the app instead.
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, because the new list is scrolled
                // back to it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the superclass also sees them after the
            // mode has changed.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices apply only when a playlist exists. Without one they fall through
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return (handled ||
                super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO) {
            // Each section of the info dialog is shown only when its text is non-empty. Otherwise
            // its heading, line and text are all hidden, and a missing title shows a placeholder.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText
                        = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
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
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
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
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out.
                            // Otherwise the restored offset could exceed the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
        } else if (id == DIALOG_GETTING_TRACKINFO) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // A live stream queries its status page only if it has not failed before. A known
                // failure goes straight to showTrackInfo with the empty result.
                if (track.source.isLive()) {
                    if (isNewHtml(track.url)) {
                        pendingTrack = track;
                        MetadataFetchTask.Listener listener
                                = new MetadataFetchTask.Listener() {
                            @Override
                            public void onPostExecute(StreamMetadata result) {
                                showTrackInfo(track, result);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {track.url});
                    } else {
                        showTrackInfo(track, StreamMetadata.empty());
                    }
                } else {
                    pendingTrack = track;
                    Audio226280_TrackInfoCallback listener = new Audio226280_TrackInfoCallback(this, track);
                    // Local assets are opened from the assets, under the playlist folder when one
                    // is set. For example, folder "music" and url "a.mp3" open "music/a.mp3".
                    if (track.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetFile = track.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(assetFile);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio226280_ShowTrackInfoTask(this, track));
                            }
                        }
                    } else {
                        // Any other track goes to RemoteInfoTask with its location.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] {track.url});
                    }
                }
            } else {
                // No pending track, for example after a restore that had none, so the progress
                // dialog closes itself.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // A fresh view is inflated each time the dialog is created. removeDialog forces
                // this for a new track, and onSaveInstanceState reads the scroll offset from the
                // view.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alertBuilder
                        = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
                alertBuilder.setView(trackInfoView);
                alertBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog by OK or cancel clears the flag, so it is not
                                // reshown after rotation.
                                showingTrackInfo = false;
                            }
                        });
                alertBuilder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = alertBuilder.create();
                break;
            }
            case DIALOG_GETTING_TRACKINFO: {
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                dialog = gettingInfoDialog;
                gettingInfoDialog.setMessage(
                        getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops a running fetch and forgets
                                // the track. With no task running it does nothing.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_GETTING_TRACKINFO);
                                }
                            }
                        });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackNumber,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSIONS_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackNumber,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSIONS_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackNumber,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared for every request code, granted or not.
        pendingRequestCode = -1;
        pendingTrackNumber = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both outcomes of SetRingtoneService are received, and neither changes the screen.
            if ("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Taken before the playlist is replaced: true when the service has no list or
                // holds one equal to the old local list.
                boolean playingThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // The manager's loaded list replaces the local one, and the stored modes are
                // applied to it.
                Playlist basePlaylist = Audio226280_PlaylistManager.getCurrentPlaylist();
                if (basePlaylist != null) {
                    playlist = basePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Hand the loaded playlist to the service, keeping its current track
                    handOver:
                    {
                        Playlist newPlaylist = playlist;
                        if (audioService != null && newPlaylist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                // prepareCompare runs before isIdenticalTo. An identical list
                                // keeps its index; a different list that is not the same playlist
                                // leaves the service's list alone.
                                Playlist.prepareCompare();
                                if (servicePlaylist.isIdenticalTo(playlist) == false) {
                                    if (servicePlaylist.isSameAs(newPlaylist) == false) {
                                        break handOver;
                                    }
                                    // The service's index is kept if its item is the one playing.
                                    // Otherwise the playing item is looked up in the new list by
                                    // item, then by location. For example, X at index 3 that now
                                    // sits at 5 makes 5 current.
                                    int trackIndex = servicePlaylist.getCurrentIndex();
                                    if (trackIndex == -1 ||
                                            AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex),
                                                    audioService.getCurrentItem()) == false) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            trackIndex = newPlaylist.indexOf(currentItem);
                                            if (trackIndex == -1) {
                                                trackIndex = newPlaylist.indexOf(currentItem.url);
                                            }
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(trackIndex)) {
                                        newPlaylist.setCurrentIndex(trackIndex);
                                    }
                                }
                                // The new list takes the service's playback state before it is
                                // handed over.
                                newPlaylist.playbackState = audioService.getPlaybackState();
                            }
                            audioService.setPlaylist(newPlaylist);
                            audioService.trackIndex = 0;
                        }
                    }
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again here. The expanded branch does not save,
                    // because the manager saves after expanding.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list starts the blink again after the reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so one is built by expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover as for a loaded list, done for the freshly expanded one.
                boolean playingThisPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist basePlaylist = Audio226280_PlaylistManager.getCurrentPlaylist();
                if (basePlaylist != null) {
                    playlist = basePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Hand the expanded playlist to the service, keeping its current track
                    handOver:
                    {
                        Playlist newPlaylist = playlist;
                        if (audioService != null && newPlaylist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.prepareCompare();
                                if (servicePlaylist.isIdenticalTo(playlist) == false) {
                                    if (servicePlaylist.isSameAs(newPlaylist) == false) {
                                        break handOver;
                                    }
                                    int trackIndex = servicePlaylist.getCurrentIndex();
                                    if (trackIndex == -1 ||
                                            AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex),
                                                    audioService.getCurrentItem()) == false) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            trackIndex = newPlaylist.indexOf(currentItem);
                                            if (trackIndex == -1) {
                                                trackIndex = newPlaylist.indexOf(currentItem.url);
                                            }
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(trackIndex)) {
                                        newPlaylist.setCurrentIndex(trackIndex);
                                    }
                                }
                                newPlaylist.playbackState = audioService.getPlaybackState();
                            }
                            audioService.setPlaylist(newPlaylist);
                            audioService.trackIndex = 0;
                        }
                    }
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Progress stops whether or not the manager returned a playlist.
                hideRefreshMenu();
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226280.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatusString
                        = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus. Only
                    // ERROR_EXPANDING changes the screen, by stopping the refresh progress.
                    PlaylistStatus playlistStatus
                            = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshMenu();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All service broadcasts are ignored unless the service plays this screen's list.
            if (isPlayingThisPlaylist()) {
                if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.STATE");
                    intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state string makes valueOf throw.
                    AudioService.PlaybackState playbackState
                            = AudioService.PlaybackState.valueOf(stateString);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the time to "0:00".
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // Playing redraws the seek bar, which restarts the progress loop, and
                            // stops any blink.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        // Stopped resets the bar and time and shows Play. A real title is blanked,
                        // but the no_track placeholder is kept.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(
                                        R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Every state change redraws the list so row markers follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.obvador.pikatanruakruak.ampuhmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String serviceStatusText = intent.getStringExtra(
                            "com.obvador.pikatanruakruak.ampuhmp3.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. A stopped service with a real
                    // title shows a blank title instead.
                    if ((serviceStatusText == null) || (serviceStatusText.length() == 0)) {
                        serviceStatusText = getString(R.string.no_track);
                    } else if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(
                            getString(R.string.no_track))) {
                        serviceStatusText = "";
                    }
                    setTrackTitle(serviceStatusText);
                } else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.obvador.pikatanruakruak.ampuhmp3.extra.ERROR_MESSAGE");
                    // Errors from the service replace the title. A missing message leaves the
                    // title unchanged.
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

    /**
     * Reconciles the cache service's records with this playlist on a background thread. It stops
     * between items once cancelled and reports whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio226280 activity;

        @Override
        final protected Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean autoCache = CacheSettings.isCachingEnabled();
                boolean resetCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem playerItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemLocation = audioItem.url;
                            boolean itemActive = audioItem.matches(playerItem);
                            // Only items already known to the cache are checked. The cached flag
                            // is cleared unless caching is enabled and the cache file still
                            // exists.
                            if (activity.audioCacheService.containsItem(itemLocation)) {
                                CacheItem cacheItem
                                        = activity.audioCacheService.getItem(itemLocation);
                                if (cacheItem.cached) {
                                    boolean removeCache = true;
                                    if (autoCache &&
                                            (activity.audioCacheService != null) &&
                                            (itemLocation != null)
                                            && (itemLocation.length() > 0)) {
                                        String cachePath
                                                = activity.audioCacheService.getItemPath(itemLocation);
                                        File cacheFile = new File(cachePath);
                                        removeCache = !cacheFile.exists();
                                    }
                                    if (removeCache) {
                                        activity.audioCacheService.setItemCached(
                                                itemLocation, false);
                                        cacheUpdated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState
                                        = cacheItem.state;
                                // With auto download enabled, queued remote non-live items are
                                // downloaded again. Items marked playing or streaming that are not
                                // the active track become STOPPED.
                                if (resetCache
                                        && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote()
                                            && !audioItem.source.isLive()) {
                                        activity.audioCacheService.downloadAudio(
                                                audioItem.url, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && !(playingThisPlaylist && itemActive)) {
                                    activity.audioCacheService.setItemStatus(
                                            itemLocation,
                                            CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            // The active track of this list is marked STREAMING or PLAYING while
                            // it plays, or PAUSED while paused.
                            if (playingThisPlaylist && itemActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                itemLocation,
                                                CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                itemLocation,
                                                CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            itemLocation,
                                            CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the cached flag is checked.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemLocation = audioItem.url;
                            if (activity.audioCacheService.containsItem(itemLocation)) {
                                CacheItem cacheItem
                                        = activity.audioCacheService.getItem(itemLocation);
                                if (cacheItem.cached) {
                                    boolean removeCache = true;
                                    if (autoCache &&
                                            (activity.audioCacheService != null) &&
                                            (itemLocation != null)
                                            && (itemLocation.length() > 0)) {
                                        String cachePath
                                                = activity.audioCacheService.getItemPath(itemLocation);
                                        File cacheFile = new File(cachePath);
                                        removeCache = !cacheFile.exists();
                                    }
                                    if (removeCache) {
                                        activity.audioCacheService.setItemCached(
                                                itemLocation, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheUpdated);
        }

        @Override
        final protected void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            // The list is redrawn only if something changed and the task was not cancelled.
            if (!isCancelled()
                    && cacheUpdated
                    && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        final protected void onCancelled() {
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch. Otherwise the music controls get the swatch as background, and the
        // text colour tints the controls.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

}
