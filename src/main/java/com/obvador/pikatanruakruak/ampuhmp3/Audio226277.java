/*
 * Drives an audio playlist screen: a RecyclerView of tracks, a music-controls tray with seek bar,
 * and playback carried out by a bound AudioService that is commanded through intents. The playlist
 * is either built at once from resource arrays or loaded and expanded by the
 * Audio226277_PlaylistManager service, which answers with broadcasts; PlaylistManagerReceiver
 * installs the result and syncServicePlaylist hands it to the audio service. AudioServiceReceiver
 * turns playback broadcasts into seek bar, title and button updates, but only while the service
 * plays this screen's playlist. Shuffle and repeat modes are kept in a shared preferences file,
 * and the context menu chains settings and storage permissions before SetRingtoneService sets a
 * ringtone. Service bindings and broadcast receivers are set up in onStart and released in onStop,
 * so they exist only while the screen is started.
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
 * Implements the button, row-click and row-context-menu listener interfaces itself, so onCreate
 * passes this to every control button and refreshTrackList passes it to the PlaylistAdapter.
 */
public class Audio226277 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //
    // Static fields
    //

    private static boolean enabledFlag = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();


    //
    // Fields
    //

    /**
     * Toolbar color reported by the toolbar swatch.
     **/
    private int toolbarColor;

    /**
     * Resource id of the app name, the share text of last resort.
     **/
    int appNameResId = -1;

    /**
     * The pending permission request code.
     **/
    private int pendingRequestCode = -1;

    /**
     * The track index waiting for a permission.
     **/
    private int pendingTrackIndex = -1;

    /**
     * Flag indicating that playback should start once the playlist and the service are ready.
     **/
    private boolean pendingAutoStart;

    /**
     * The list view.
     **/
    protected RecyclerView recyclerView;

    /**
     * The layout manager.
     **/
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist managed by this activity.
     **/
    private Playlist playlist;

    /**
     * The audio player service.
     **/
    private AudioService audioService;

    /**
     * The audio cache service.
     **/
    private AudioCacheService cacheService;

    /**
     * Flag indicating that we're bound to the service.
     **/
    private boolean serviceBound = false;

    /**
     * Flag indicating that we want to bind to the service.
     **/
    private boolean serviceStartRequested = false;

    /**
     * Flag indicating that we're bound to the cache service.
     **/
    private boolean cacheServiceBound;

    /**
     * Flag indicating whether the ringtone menu is enabled.
     **/
    private boolean ringtoneMenuEnabled = true;

    /**
     * Flag indicating whether the notification menu is enabled.
     **/
    private boolean notificationMenuEnabled = true;

    /**
     * Flag indicating whether the alarm menu is enabled.
     **/
    private boolean alarmMenuEnabled = true;

    /**
     * Flag indicating whether the share menu is enabled.
     **/
    private boolean shareMenuEnabled = true;

    /**
     * Flag indicating whether the share action is enabled.
     **/
    private boolean shareActionEnabled = true;

    /**
     * Flag for blinking the current progress label.
     **/
    private boolean blinkVisible = false;

    /**
     * Handler for posting work to the UI thread.
     **/
    private final Handler handler = new Handler();

    /**
     * Current orientation of the display.
     **/
    private int displayRotation = -1;

    /**
     * Tint used to colorize the UI in the theme's normal state.
     **/
    private int normalTint = -536870913;

    /**
     * Tint used to colorize the UI in the theme's accented state.
     **/
    private int accentTint = -536870913;

    /**
     * The play button.
     **/
    private ImageButton playButton;

    /**
     * The pause button.
     **/
    private ImageButton pauseButton;

    /**
     * The view showing the current track time.
     **/
    private TextView currentTimeView;

    /**
     * The view showing the total track time.
     **/
    private TextView totalTimeView;

    /**
     * The seekbar.
     **/
    private SeekBar seekBar;

    /**
     * The view showing the current track name.
     **/
    private TextView trackTitleView;

    /**
     * Current status text.
     **/
    private String statusText;

    /**
     * The desired player type when the player starts.
     **/
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set to null when the cache service disconnects.
     */
    private MetadataLoader metadataLoader;


    //region Track info stuff

    private View trackInfoView;
    int trackInfoScrollY; //For storing last position of track info scrollview.
    /**
     * These strings are filled by fillTrackInfo, read by onPrepareDialog when the info dialog is
     * shown, and written to and read back from the instance state bundle so an open dialog keeps
     * its contents across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is under way; it is saved as a parcelable, and its
     * presence on restore makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;


    /**
     * Holds the url of the last live stream whose status page produced no metadata; isNewHtml
     * compares against it so that stream is not queried again. Being volatile, a write is visible
     * to any thread that reads it afterwards.
     */
    volatile String lastPageHtml;

    /** Flag used to tell whether or not a track info dialog is currently onscreen **/
    boolean showingTrackInfo;

    //endregion


    //
    // Internal constructs
    //

    /**
     * Audio service connection.
     **/
    private ServiceConnection serviceConnection =
            new ServiceConnection() {
                // Runs on the main thread once bindService succeeds; it stores the service,
                // refreshes the controls, and reconciles the service's playlist with the local one
                // before any auto start.
                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder service) {
                    // The binder must be a ServiceBinder; its serviceRef yields the running
                    // AudioService instance.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    // playTrack reads this flag to decide between binding again and just
                    // refreshing the seek bar, and onStop reads it to decide whether to unbind.
                    serviceBound = true;
                    // The seek bar is enabled only if the service is already playing this screen's
                    // playlist.
                    updateSeekBar();

                    // if playback is paused, blink the current time
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // A paused track is signalled by blinking the current time label.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }

                    // check to see if the service is playing something
                    // that is not in our playlist
                    if (playlist != null && audioService != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        // A missing or empty playlist in the service means nothing is queued
                        // there, so this screen's playlist is installed without starting playback.
                        if (currentPlaylist == null || currentPlaylist.size() == 0) {
                            // the service doesn't have a playlist
                            // inject ours but don't play anything
                            audioService.setPlaylist(playlist);
                            // trackIndex is reset to 0 and auto-play turned off, so installing the
                            // playlist does not start a track.
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                        }
                        else {
                            // the service appears to have a playlist
                            if (playlist.isSameAs(currentPlaylist)) {
                                // it is pretty much our playlist, use it
                                playlist = currentPlaylist;

                                // don't play anything anew
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);

                                // install it on the adapter
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                // The adapter is null until refreshTrackList has run, that is,
                                // before any playlist was shown.
                                if (adapter != null) {
                                    adapter.setPlaylist(currentPlaylist);
                                }
                            }
                        }

                        // A start requested before the service was bound is carried out now, from
                        // the first track, and the request is then cleared.
                        if (pendingAutoStart == true) {
                            playTrack(0);
                            pendingAutoStart = false;
                        }
                    }

                    // update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    // Both indicators reflect the saved preferences first, through getShuffleMode
                    // and getRepeatMode.
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName arg0) {
                    // Only the flag is cleared; audioService keeps its reference until onDestroy
                    // sets it to null.
                    serviceBound = false;
                }
            };

    /**
     * Binding to the cache service gives direct calls for downloads and cache records; without it
     * the context menu falls back to sending intents to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache file name ties the service's download records to this screen.
            cacheService.setCacheFileName("Audio226277_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The loader is dropped together with the cache service it belongs to.
            metadataLoader = null;
        }
    };

    /**
     * Progress bar blinking task.
     **/
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current time label between visible and invisible; blinkVisible
        // starts false, so the first tick hides the label, the second shows it, and so on.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The view is shown when the flag is true and hidden otherwise, and the flag is
                // flipped afterwards for the next tick.
                if (blinkVisible == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress bar updater task.
     **/
    private Runnable progressUpdater =
            new Runnable() {
                // Polls the service once a second while it plays: each run updates the bar and
                // label and posts itself again only if isPlaying is still true, so the loop ends
                // when playback stops and updateSeekBar starts it again.
                @Override
                public final void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int position = audioService.getPosition();
                            // A position of -1 means the service has none; the label then shows
                            // 0:00.
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setCurrentTime(formatTime(position));
                            }
                            else {
                                // SeekBar clamps a negative progress to its minimum, so -1 leaves
                                // the thumb at the start.
                                seekBar.setProgress(position);
                                setCurrentTime("0:00");
                            }

                            if (audioService.isPlaying() == true) {
                                // The next poll runs after 1000 ms on the seek bar's message
                                // queue.
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                        }
                    }
                }
            };

    /**
     * Codes 1, 2 and 3 stand for ringtone, notification and alarm, the same numbers as the context
     * menu groups. The code and track are kept in fields because the permission answer arrives
     * later in onRequestPermissionsResult, which needs them to finish the job.
     */
    private void requestWriteStorage(int requestCode, int id) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = id;

        // Without WRITE_EXTERNAL_STORAGE the request either goes through an explanation dialog
        // first or straight to the system prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only OK asks the system for the permission, passing the pending code so
                // onRequestPermissionsResult can map it back to a ringtone type.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio226277.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel, or any other button, drops the pending request so a
                                    // later callback cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or outside touch is handled the
                                // same as Cancel.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            // no, request the permission
            else {
                // No explanation is needed, so the system prompt is shown directly with the
                // caller's code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        // permission already granted
        else {
            // The permission is already held, so the code is mapped to a ringtone type and acted
            // on immediately; an unknown code does nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is finished, so the pending pair is reset to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Runs a chain of checks, each one stopping the chain with a toast: external storage mounted,
     * a playlist present, a valid index, a non-live source, and a cell radio for the ringtone
     * type. Only when all pass is SetRingtoneService started.
     */
    private void setAsRingtone(int id, int type) {
        boolean proceed = true;

        // no external storage means we can't set a ringtone
        if (proceed == true) {
            // Setting any of the three sound types needs external storage in the mounted state;
            // otherwise the toast names the type that could not be set.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                proceed = false;
            }
        }

        if (proceed == true) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(id) == true) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    // Live streams have no file to copy, so they are refused for every sound type.
                    if (item.source.isLive() == true) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else //Confirm target device has a cell radio for ringtone selection
                        if (hasCellRadio() == false && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The work is handed to SetRingtoneService with the item, the playlist
                            // folder and the type; its outcome comes back as a broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Gives the user-facing name of a sound type for toasts; any type other than the three
     * RingtoneManager constants throws, and every caller in this class passes only those three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


    /*
     *
     * Private methods
     *
     */

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); on older versions WRITE_SETTINGS is
        // granted at install, so true is returned.
        boolean ret;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        else {
            ret = true;
        }
        return ret;
    }

    /**
     * Shows a confirm dialog and, on OK, opens the system screen for this package's write-settings
     * permission with request code 50. onActivityResult picks up code 50, checks the permission
     * again and, if granted, continues with requestWriteStorage using the pending code and track
     * saved here.
     */
    private void requestWriteSettings(int requestCode, int id) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = id;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package uri limits the settings screen to this app's own
                                // entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obvador.pikatanruakruak.ampuhmp3"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the pending request, so
                                // returning later does nothing.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Installs the playlist on the list, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the scroll position saved by saveListPosition. Callers
     * set the playlist field before calling.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed as context and as both listener interfaces, so row taps
                // reach onItemClick and long presses reach onCreateItemContextMenu.
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio226277);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // position the list
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    // "listIndex" is the first fully visible row saved on pause or before a
                    // refresh; 0 is used when nothing was saved.
                    layoutManager.scrollToPosition(index);
                }
            }

            // if the playlist was just refreshed and we want playback to start
            // immediately, do it now
            if (pendingAutoStart == true && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(0);
                }
                pendingAutoStart = false;
            }
        }
    }

    /**
     * The stored name in PLAYLIST_MODE wins, with SEQUENTIAL as its default. valueOf throws
     * IllegalArgumentException for a name that is not a constant and never returns null, so the
     * fallbacks below are reached only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode mode = null;

        // try the user's preferences first
        SharedPreferences prefs = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String temp = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(temp);
        }

        if (mode == null) {
            // nothing in the user's preferences
            // go for what's available
            if (playlist != null) {
                // Fallback order is the local playlist, then the service, then SEQUENTIAL.
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with REPEAT_MODE in the shared file and OFF as the default
     * and last fallback.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode mode = null;

        // try the user's preferences first
        SharedPreferences prefs = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String temp = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(temp);
        }

        if (mode == null) {
            // nothing in the user's preferences
            // go for what's available
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row. NO_POSITION (no row fully visible, or an empty list) is
     * stored as 0. The playback state and current track are stored alongside it. commit() writes
     * synchronously, because this runs from onPause.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * True only when both objects exist and Playlist.isSameAs accepts the service's playlist; the
     * seek bar, the buttons and AudioServiceReceiver all act only when this holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Defaults to true when no TelephonyManager is available; a phone type of PHONE_TYPE_NONE
     * means the device has no cell radio.
     */
    private boolean hasCellRadio () {
        boolean ret = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * If the refresh item exists it is handed to MenuItemCompat.b and the pending flag is cleared;
     * otherwise progressPending records the request, and onCreateOptionsMenu calls this again once
     * the item exists.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared even when no item exists, so a request made before the menu was
     * built is dropped.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * progressBlinker is created with the activity, so the check only guards against a cleared
     * field.
     */
    private void startProgressBlinker() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, because the blinker may stop while the label is
     * hidden; nothing is stopped when the label view was never found.
     */
    private void stopProgressBlinker() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears the field. The bar is
     * only active while the service plays our playlist; its range is the track duration in the
     * units TimeFormatter accepts.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist() == true) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack() == true) {
                    // The bar's range is the track duration as reported by the service.
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view field is null, which playTrack and
                    // onStop arrange; setTrackTitle fills the field again, so later calls leave
                    // the title as it is.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 means none is known, so the bar and label are reset to
                    // zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    if (total != -1) {
                        setTotalTime(formatTime(total));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progressUpdater loop; the loop ends by itself when
                    // playback stops.
                    if (audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only when the service plays this playlist; the
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                                                int progress, boolean fromUser) {
                                if (fromUser == true) {
                                    if (audioService != null) {
                                        if (isPlayingCurrentPlaylist() == true) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(formatTime(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // audioService is non-null here because of the enclosing check.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service, or a service playing another playlist, the bar cannot be
                // dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause when show is true and the service plays
     * this playlist, play otherwise. Each button is looked up once and cached in its field.
     */
    private void updatePlayPauseButtons (boolean show) {
        boolean playingCurrent = show == true && isPlayingCurrentPlaylist() == true;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent == true) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent == true) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the label up once and caches it; without the view in the layout the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total time label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Positions and durations from the service and the seek bar are passed here unchanged, so
     * TimeFormatter receives them in the service's units.
     */
    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Builds the string "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * A color of -1 means none was supplied: the normal tint then comes from the primary text
     * color of the theme named by the toolbar_theme attribute, if that attribute is set, or keeps
     * its current value. The accent tint is that theme's secondary text color, falling back to the
     * normal tint. onCreate calls this with -1 and onToolbarSwatchReady with its dark color.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int customTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (customTheme != 0) {
                normalTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, customTheme));
            }
        }
        else {
            normalTint = color;
        }

        // custom theme, see if there's a secondary color
        accentTint = normalTint;
        {
            int customTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (customTheme != 0) {
                accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, customTheme), normalTint);
            }
        }

        // style the music controls
        {
            // Transport buttons, the title and both time labels take the normal tint.
            ImageView play = (ImageView) findViewById(R.id.play);
            if (play != null) {
                play.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
            }
            ImageView pause = (ImageView) findViewById(R.id.pause);
            if (pause != null) {
                pause.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
            }

            TextView trackTitle = (TextView) findViewById(R.id.track_title);
            if (trackTitle != null) {
                trackTitle.setTextColor(normalTint);
            }

            TextView currentTime = (TextView) findViewById(R.id.time_current);
            if (currentTime != null) {
                currentTime.setTextColor(normalTint);
            }

            ImageView prev = (ImageView) findViewById(R.id.prev);
            if (prev != null) {
                prev.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
            }
            ImageView next = (ImageView) findViewById(R.id.next);
            if (next != null) {
                next.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
            }

            // shuffle and repeat indicators and total time display
            ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
            if (shuffleView != null) {
                shuffleView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
            }
            ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatView != null) {
                repeatView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
            }
            TextView totalTime = (TextView) findViewById(R.id.time_total);
            if (totalTime != null) {
                totalTime.setTextColor(normalTint);
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent tint and SHUFFLE in the normal tint; SHUFFLE
     * keeps whatever drawable the view already has. A null mode makes the switch throw
     * NullPointerException.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * stores the mode under PLAYLIST_MODE and shows the message as a toast. Menu callers pass null
     * for no toast; the shuffle button passes a text.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String message) {
        // update the shuffle mode in the playlist and the service
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // reshuffle if in shuffle mode
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the local playlist right away.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // reshuffle if in shuffle mode and
            // if the local and player playlists don't match
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when hasSameOrder reports an order different
                // from the local playlist; when the service holds the very object just shuffled
                // above, this check is what decides whether it is shuffled a second time.
                boolean matching = false;
                if (playlist != null) {
                    matching = servicePlaylist.hasSameOrder(playlist);
                }
                if (!matching) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update the shuffle indicator
        updateShuffleIndicator(mode);

        // store the shuffle mode in the shared preferences
        SharedPreferences prefs = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once.
                editor.commit();
            }
        }

        // display toasts if a message was specified
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the accent tint, ONE_TRACK the repeat-one icon in the normal
     * tint, and ALL_TRACKS the repeat icon in the normal tint.
     */
    private void updateRepeatIndicator (Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors setShuffleMode for repeat: the mode goes to the service through its setter and to
     * the local playlist field, then to the indicator and to REPEAT_MODE in the shared
     * preferences.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // store the repeat mode in the shared preferences
        SharedPreferences prefs = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // display toasts if a message was specified
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * statusText keeps the last title so it can be saved in the instance state and compared with
     * the no_track text when playback stops.
     */
    private void setTrackTitle (String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * One Toast instance is reused, so quick taps on shuffle or repeat replace the shown text
     * instead of queueing several toasts; null or empty messages are ignored.
     */
    private void showToast (String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    private Toast toast = null;

    /**
     * Builds the share text for an item. Title "Song" with artist "Band", no album and year "1999"
     * gives "Song (Band, 1999)", followed by a space and the url if the item is remote. With no
     * title the url alone is used. The result is wrapped in the listening_to format, except when
     * empty, which callers replace with the app name.
     */
    private String listeningText (AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0){
                // append the artist, album and year information, if present
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album and year is
                // present, and the parts are joined with ", ".
                if (hasArtist == true || hasAlbum == true || hasYear == true) {
                    title += " (";
                    if (hasArtist == true) {
                        title += artist;
                        if (hasAlbum == true) {
                            title += ", " + album;
                        }
                        if (hasYear == true) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum == true) {
                        title += album;
                        if (hasYear == true) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear == true) {
                        title += year;
                    }
                    title += ")";
                }

                // append the stream uri if the track is a remote stream
                if (item.isRemote() == true) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            }
            else {
                // An untitled item with no url gives an empty result.
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    title = item.url;
                }
                else {
                    title = "";
                }
            }
        }
        if (title.length() > 0) {
            title = getString(R.string.listening_to, title);
        }
        return title;
    }

    /**
     * Sets the local current index, fetches the item from the adapter at that position and, if
     * found, gives the whole playlist to the service and asks it to play that track. With no
     * adapter yet, nothing is played, but the playlist's current index has already moved.
     */
    private void playTrack(int id) {
        if(playlist != null)
            playlist.setCurrentIndex(id);
        // recyclerView is assigned in onCreate before any row can be tapped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(id);
        }

        if (item != null) {
            if (audioService != null) {
                // The playlist is installed with auto-play off; playback starts from the play
                // intent below, which carries the index in TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX", id);
                startService(intent);

                // Clearing the cached view makes the next updateSeekBar call refresh the title
                // from the service.
                trackTitleView = null;

                // if the service is not bound, bind to it
                if (serviceBound == false) {
                    // The same play intent is used to bind when no binding exists, and
                    // onServiceConnected then refreshes the controls; with a binding in place the
                    // controls are refreshed at once.
                    serviceStartRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands the playlist to the audio service, keeping the service's current track selected.
     **/
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                // When the service still holds a playlist identical to the old local one, no index
                // search is needed and only the playback state is copied.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service playing a playlist that is not the same as the new one keeps its
                    // own playlist untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only if the item there is the track
                    // the service is actually playing. Otherwise the current item is searched in
                    // the new playlist, first as an item and then by url; with no current item the
                    // index is -1.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so a track that is not in the new playlist
                    // leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the row states stay
                // correct.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * A uri counts as cached only when the cache service is bound, the uri is not empty and a file
     * exists at the path the service gives for it; PlaylistCacheTask calls this from its
     * background thread.
     */
    private boolean isValidCacheFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }


    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio226277.parentChecker.isReachable(this, "material");
    }

    /**
     * A newColor of -1 leaves the tray background unchanged; the dark color is passed on, where -1
     * makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int newColor, int darkColor) {
        if (newColor != -1) {
            toolbarColor = newColor;

            // color the music controls tray
            LinearLayout mcTray = (LinearLayout) findViewById(R.id.music_controls);
            if (mcTray != null) {
                mcTray.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(darkColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // onCreate requires audio_main to contain the music_controls stub and the recycler view;
        // the recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio226277_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /*
     *
     * Public methods
     *
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio226277_activity_title);

        // inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; NO_ID lets the inflated root keep its
        // own id, which onToolbarSwatchReady later looks up as a LinearLayout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, prev, next, shuffle and repeat all route to onClick; any control missing
        // from the layout is skipped.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is the share text of last resort in the share actions.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Restores the track info state, the status title and the menu flags written by
        // onSaveInstanceState; restoringTrackInfo is true when a fetch was running or the dialog
        // was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastPageHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again right away instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        pendingAutoStart = false;
        // If the playlist manager is already loading for this screen, for example after a
        // rotation, no new load is started; its broadcast will deliver the playlist.
        if (!Audio226277_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and files resource arrays; an
            // expandable playlist is loaded through the manager and gets a refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio226277_track_types,
                    R.array.Audio226277_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to 86400000 ms, 24 hours, old is accepted on a normal start;
                // a restore with track info pending or showing passes 0 instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // build the playlist straight from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio226277/playlist_706532_633959_226277";
                Playlist.PlaylistBuilder resourceBuilder = builder.addResources(this,
                        R.array.Audio226277_track_files,
                        R.array.Audio226277_track_titles,
                        R.array.Audio226277_track_descriptions,
                        R.array.Audio226277_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else {
            // On a fresh start while the manager is loading, the flags are computed here because
            // there is no bundle to restore them from.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio226277_track_types, R.array.Audio226277_track_files);
            }
            // An expansion in progress shows the refresh spinner, or defers it until the menu
            // exists.
            if (Audio226277_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme-based tints are applied now; onToolbarSwatchReady may replace them once the
        // toolbar swatch is known.
        applyThemeColors(-1);
    }

    //
    // ItemClickListener interface
    //

    @Override
    public final void onItemClick (int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrack(position);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    //region ContextMenuListener interface
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                               int track) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the track index, which onContextItemSelected reads back.
        // An invalid index adds no entries at all.
        if (playlist != null && playlist.isValidIndex(track) == true) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only when the item exists.
                menu.add(6, track, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a cell radio, matching the check in
            // setAsRingtone.
            if (ringtoneMenuEnabled && hasCellRadio()) {
                menu.add(1, track, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, track, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, track, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, track, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region Menu action processing
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // if sharing is not allowed, remove the menu item
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // update the state of the refresh menu item
        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending == true) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Null whenever the menu has no refresh item, which makes showRefreshSpinner defer the
     * request.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressPending;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update the shuffle menu to reflect the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem selected = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        // update the repeat menu to reflect the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();
                // The switch has no default, so an unlisted mode keeps the initial repeat_mode_off
                // selection.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                // The stop item counts as handled even without a service.
                handled = true;
                break;
            case R.id.refresh:
                // force a playlist refresh
                saveListPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This action always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String title = "";
                boolean hasTrack = false;

                // The share text prefers the service's current title (skipping the no_track text)
                // plus the url for a remote item, then the local playlist's current item through
                // listeningText, then the app name. Example: a paused local file titled "Song"
                // gives the listening_to text for "Song".
                if (audioService != null && audioService.hasCurrentTrack() == true) {
                    hasTrack = true;

                    // get the current track title
                    title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                        title = getString(R.string.listening_to, title);
                    }
                    else {
                        title = "";
                    }

                    // if the track is a stream append its uri
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote() == true) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += current.url;
                    }
                }

                if (hasTrack == false) {
                    // get the current playlist track title
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = listeningText(playlist.getCurrentItem());
                    }
                }

                if (title.length() == 0) {
                    // last resort when the track is undefined
                    title = AppInfo.getAppName(this, appNameResId);
                    title = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                handled = true;
                break;
            }
            // The shuffle items leave handled false, so super.onOptionsItemSelected is also called
            // for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists; otherwise the item is
                // passed on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;

        // The item id is the track index set in onCreateItemContextMenu; -1 means no track and
        // goes to super.
        int id = menuItem.getItemId();
        if (id != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs WRITE_SETTINGS first; without it the settings
                        // screen is opened, and onActivityResult resumes with the storage
                        // permission, which in turn leads to setAsRingtone.
                        if (canWriteSettings()) {
                            requestWriteStorage(1, id);
                        }
                        else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(2, id);
                        }
                        else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(3, id);
                        }
                        else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                case 4: {
                    if (shareMenuEnabled) {
                        // The intent is started only when the item text was built; missing items
                        // or playlists end with a toast instead.
                        Intent intent = null;

                        // get the selected track title
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String title = listeningText(item);
                                // An item with neither title nor url is shared with the app name.
                                if (title.length() == 0) {
                                    title = AppInfo.getAppName(this, appNameResId);
                                    title = getString(R.string.listening_to, title);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            item.source.isLive();
                            // The item is stored for onPrepareDialog, which starts the fetch when
                            // the progress dialog is shown.
                            trackInfoItem = item;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                /*region Cache handling*/

                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        // Only remote, non-live items can be downloaded; group 11 asks for the
                        // download with auto play and group 12 without, matching the AUTOPLAY
                        // extra of the intent fallback.
                        if (item != null && item.isRemote() == true && item.source.isLive() == false) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(item.url, false, true);
                            }
                            else {
                                // Without a binding the download is requested by intent, which
                                // starts AudioCacheService if needed.
                                Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", item.url);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isRemote() == true && item.source.isLive() == false) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(item.url, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", item.url);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; otherwise nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    break;

                /*endregion*/

                case 14:
                case 15:
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(id);

                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act only when the service holds our playlist and
                        // the row is its current track.
                        if (playlist.isSameAs(audioService.getPlaylist()) == true && playlist.isCurrentIndex(id) == true) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        // Stop follows the same rule as pause: our playlist in the service and the
                        // row being its current track.
                        if (playlist.isSameAs(audioService.getPlaylist()) == true && playlist.isCurrentIndex(id) == true) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // Rewind seeks to 0 only for the current track of our playlist; in both
                        // branches the cache record's size for the url is set to 0 when the cache
                        // service is bound, and the list is redrawn if anything changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) == true && playlist.isCurrentIndex(id) == true) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(id), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(id), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed == true) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            // Deleting uses the bound service or, failing that, a DELETE intent to
                            // AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteAudio(item.url);
                            }
                            else {
                                Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go straight to super, skipping the handled flag below.
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /*endregion*/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 comes back from the write-settings screen opened by requestWriteSettings.
            // resultCode is not read; the permission is checked again with canWriteSettings.
            case 50: {
                if (canWriteSettings()) {
                    // continue with the pending operation
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestWriteStorage(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Every result, granted, denied or foreign, clears the pending request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // get the user's default player type
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service
        if (serviceBound == false && serviceStartRequested == false) {
            serviceStartRequested = true;

            Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.audio.action.START", null,
                    this, AudioService.class);
            // The START intent asks the service for player type 0.
            intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // The cache service keeps this screen's download records in its own cache file.
        if (cacheServiceBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // register the receivers to receive service state changes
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

        // register the receiver to receive ringtone set messages
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register the receiver for the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // onStop cleared the seek bar field, so this looks it up again; audioService is not
        // cleared in onStop, so after a restart this call uses the reference from the earlier
        // binding until the new connection arrives.
        updateSeekBar();
    }
    /**
     * A null receiver field means that receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause () {
        super.onPause();

        // The list position, playback state and current track are saved on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop () {
        super.onStop();

        // save the playlist
        if (playlistExpandable) {
            if (Audio226277_PlaylistManager.isSaving(this) == false) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from the audio service
        if (serviceBound == true || serviceStartRequested == true) {
            // The connection is unbound even if only requested, since bindService registered it in
            // either case. unbindService does not call onServiceDisconnected, so the flags are
            // cleared here.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound == true) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // Clearing the cache reference makes the context menu use intents until the next
            // binding.
            cacheService = null;
        }

        // unregister the receivers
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

        // clear temporary variables
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a restart an expandable playlist follows the manager's saved status: EXPANDED
        // expands again, SAVED loads a copy up to 24 hours old, and any other status does nothing.
        if (playlistExpandable == true) {
            AdLoader.onActivityRestart();

            // refresh the playlist according to the playlist manager's state
            PlaylistStatus status = Audio226277_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back; the scroll position is captured
        // only while the info dialog is showing.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastPageHtml);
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
    /**
     * Chooses the manager-driven load and save path over the resource-built playlist; it is
     * restored from the bundle across recreation.
     */
    private boolean playlistExpandable;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set during a configuration change; onPause resets it to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    private boolean retainingInstance;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play installs this playlist in the service and asks for its current track;
                // without a playlist index 0 is sent, and a playlist with no current track sends
                // -1.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;

                        int currentIndex = 0;
                        if (playlist != null) {
                            currentIndex = playlist.getCurrentIndex();
                        }

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this playlist, prev and next go to the service;
                    // otherwise only the local current index moves and the list is redrawn, with
                    // nothing played.
                    if (isPlayingCurrentPlaylist() == true) {
                        Intent intent = new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist() == true) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // toggle shuffle mode
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat: {
                    // cycle the repeat mode
                    Playlist.RepeatMode mode = getRepeatMode();
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast for each.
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
                    }
                    break;
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info fetch is cancelled so its callback does not act on a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The blink of a paused track ends with the screen.
        if (progressBlinker != null) {
            // The blink of a paused track ends with the screen.
            progressBlinker.stop();
        }
        audioService = null;
    }

    /*region Playlist management*/

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the playlist from its JSON file if it is no older than maxAge
        // ms; the answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.action.LOAD", null,
                this, Audio226277_PlaylistManager.class);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", "Audio226277_playlist.json");
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // Expansion rebuilds the playlist from the resource arrays in the manager and saves it
        // when done; PLAYLIST_EXPANDED or an ERROR_EXPANDING status later hides the spinner.
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio226277_PlaylistManager.class);

        // generate the playlist from the resources
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio226277/playlist_706532_633959_226277";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The built playlist carries only the id, the modes and the owner class; the manager adds
        // the tracks from the array ids passed in the intent.
        Playlist tempPlaylist = builder.build();

        // pass the temp playlist into the playlist manager
        Audio226277_PlaylistManager.setPlaylist(tempPlaylist);

        // pass other parameters to the playlist manager
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio226277_track_files);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio226277_track_titles);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio226277_track_descriptions);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio226277_track_types);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", "Audio226277_playlist.json");
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.action.SAVE", null,
                this, Audio226277_PlaylistManager.class);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", "Audio226277_playlist.json");

        // pass the playlist into the playlist manager
        Audio226277_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    /*endregion*/

    /*region Track info*/
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Fills the track info fields from the item and, for live streams, its metadata.
     **/
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Non-empty stream metadata adds the stream title after a blank line and builds the
        // SHOUTcast block: online status, current and unique listeners, peak, maximum and bitrate,
        // one per line. A nonzero onlineStatus counts as online.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getStreamTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.onlineStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch ends; the dialog work is posted to the handler's thread because the
     * caller may run elsewhere. The fetch state is cleared before the post, so a cancel in between
     * finds no task.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // so only one of the two is ever on screen.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream whose status page gave nothing is not queried again.
                    if (isNewHtml(item.url) && (metadata == null || metadata == StreamMetadata.empty())) {
                        lastPageHtml = item.url;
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
        trackInfoItem = null;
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
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; the inflated info
     * view is kept so onPrepareDialog and onSaveInstanceState can reach its fields and scroll
     * view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            //
            // Track information dialog
            //
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // shown again after recreation.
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
            }
            //
            // Progress while the track info is fetched
            //
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the fetch and removes the dialog so the next request
                        // builds a fresh one; with no task running the cancel only closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing, including re-shows after recreation, so the views are set from
        // the saved fields every time.
        super.onPrepareDialog(id, dialog);

        //
        // this is called before showing the dialog
        // let's set the data
        //
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (title, artist, album, year, SHOUTcast, description) is shown with
                // its heading and line when its text is non-empty and hidden otherwise; a missing
                // title shows the track_has_no_title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    //
                    // Title section
                    //
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    //
                    // Artist section
                    //
                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistHeadLine != null) {
                            artistHeadLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }

                    else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistHeadLine != null) {
                            artistHeadLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    //
                    // Album section
                    //
                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumHeadLine != null) {
                            albumHeadLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumHeadLine != null) {
                            albumHeadLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    //
                    // Release year section
                    //
                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearHeadLine != null) {
                            yearHeadLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearHeadLine != null) {
                            yearHeadLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    //
                    // SHOUTcast section
                    //
                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeadLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastHeadLine != null) {
                            shoutcastHeadLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastHeadLine != null) {
                            shoutcastHeadLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    //
                    // Description section
                    //
                    View descHead = trackInfoView.findViewById(R.id.description_heading);
                    View descHeadLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHead != null) {
                            descHead.setVisibility(View.VISIBLE);
                        }
                        if (descHeadLine != null) {
                            descHeadLine.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);


                            // Only a shown description restores the saved scroll position, posted
                            // so it runs after layout; updateTrackInfoViews resets the position to
                            // 0 for new info.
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
                    }
                    else {
                        if (descHead != null) {
                            descHead.setVisibility(View.GONE);
                        }
                        if (descHeadLine != null) {
                            descHeadLine.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream is queried only when its url differs from lastPageHtml;
                    // otherwise the info is shown at once with empty metadata.
                    if (item.source.isLive() == true) {
                        //
                        // Live stream info, fetched only when the page differs from the last one
                        //
                        if(isNewHtml(item.url)) {
                            trackInfoItem = item;
                            Audio226277_MetadataCallback listener = new Audio226277_MetadataCallback(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    //
                    // Asset or remote file info
                    //
                    else {
                        trackInfoItem = item;
                        Audio226277_TrackInfoCallback listener = new Audio226277_TrackInfoCallback(this, item);
                        // Local assets are read through an asset file descriptor; other non-live
                        // items are fetched by url.
                        if (item.isLocalAsset() == true) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String itemUri = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String path;
                                if (folder == null || "".equals(folder)) {
                                    path = itemUri;
                                }
                                else {
                                    // The asset path is the playlist folder joined with the item
                                    // url, or the url alone when there is no folder.
                                    path = folder + "/" + itemUri;
                                }
                                // openFd throws IOException for a missing or compressed asset; the
                                // fetch state is then cleared and Audio226277_ShowTrackInfoTask is
                                // posted for the item.
                                AssetFileDescriptor descriptor = getAssets().openFd(path);
                                task.execute(descriptor);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio226277_ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                }
                else {
                    // Without a pending item, Audio226277_ShowTrackInfoErrorTask is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new Audio226277_ShowTrackInfoErrorTask(this));
                    }
                }
        }

    }

    /**
     * Check if we need to update the information on this dialog.
     **/
    private boolean isNewHtml(String uri) {
        if(uri == null || uri.equals(lastPageHtml)) {
            return false;
        }
        return true;
    }

    //endregion

    /*region UI management*/
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; its which argument tells BUTTON_POSITIVE from
        // BUTTON_NEGATIVE.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /*endregion*/

    /*region Broadcast receivers*/

    //region AudioCacheService receiver
    /**
     * AudioCache service receiver.
     **/
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    //endregion

    //region Audio service receiver
    /**
     * Audio service receiver.
     **/
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == true) {
                if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED".equals(action) == true) {
                    String state = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.STATE");
                    intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopProgressBlinker();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Paused shows the play button and blinks the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }

                            break;

                        case Playing:
                            // Playing refreshes the seek bar, which restarts the once-a-second
                            // polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopProgressBlinker();

                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopProgressBlinker();

                            // On stop the title is cleared unless it already is the no_track text.
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list so the rows show the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED".equals(action) == true) {
                    if (seekBar != null) {
                        // A missing position extra is read as 0.
                        int position = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                    String title = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track; a non-empty one is blanked while
                    // the service is stopped, unless the title already is no_track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                title = "";
                            }
                        }
                    }

                    setTrackTitle(title);
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED".equals(action) == true) {
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR".equals(action) == true) {
                    String errorMessage = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.ERROR_MESSAGE");
                    // A service error replaces the title with its message.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }
    //endregion

    //region SetRingtone service receiver
    /**
     * SetRingtone service receiver.
     **/
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR".equals(action) == true) {
            }
        }
    }
    //endregion

    /**
     * Playlist manager receiver.
     **/
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {
                // bind is decided before the playlist field is replaced, because it must compare
                // the service's playlist with the old local one; it is true only when a service
                // exists.
                boolean bind = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSameAs(playlist)) {
                        bind = true;
                    }
                }

                // The saved modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio226277_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again, now carrying the current modes.
                    savePlaylist();

                    if (bind == true) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // A paused track of this playlist blinks its time again.
                    if (audioService != null && isPlayingCurrentPlaylist() == true) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startProgressBlinker();
                        }
                    }
                }
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
                expandPlaylist();
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
                // Same steps as for a loaded playlist, without saving, because the expand request
                // already asked the manager to save afterwards.
                boolean bind = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.isSameAs(playlist)) {
                        bind = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio226277_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (bind == true) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist came back.
                hideRefreshSpinner();
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226277.PlaylistManager.broadcast.ERROR".equals(action) == true) {
                String temp = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS");
                if (temp != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(temp);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*endregion*/

    /*region Playlist caching*/
    private PlaylistCacheTask cacheTask;

    /**
     * Reconciles the cache service's records with the playlist and the service's playback state on
     * a background thread, returning a Boolean that tells whether any record changed. The activity
     * field must be set before execute, since it is dereferenced without a check.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio226277 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean match = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is compared against, and every use of
                    // isCurrentTrack also requires match.
                    AudioItem audioItem = match ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops at the next track once the task is cancelled.
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            boolean isCurrentTrack = item.matches(audioItem);
                            if (activity.cacheService.containsItem(uri) == true) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // mark the track as uncached unless its cache file is confirmed
                                if (cacheItem.cached && !(cachingEnabled && activity.isValidCacheFile(uri))) {
                                    activity.cacheService.setItemCached(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, a queued remote, non-live track starts
                                // downloading without auto play.
                                if (autoDownloadEnabled == true &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() == true && item.source.isLive() == false) {
                                        activity.cacheService.downloadAudio(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (match == false || isCurrentTrack == false)) {
                                    // the track is no longer playing
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // put the track in the playing or paused states
                            if (match == true && isCurrentTrack == true) {
                                if (activity.audioService.isPlaying() == true) {
                                    if (activity.audioService.isStreaming() == true) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused() == true) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached-flag check runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.containsItem(uri)
                                    && activity.cacheService.getItem(uri).cached
                                    && !(cachingEnabled && activity.isValidCacheFile(uri))) {
                                // mark the track as uncached
                                activity.cacheService.setItemCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                changed = false;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold; the list is
            // redrawn on the main thread only when the task was not cancelled and something
            // changed.
            Boolean changed = (Boolean) result;
            if (isCancelled() == false && changed == true && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*endregion*/
}
