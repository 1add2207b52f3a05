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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
 * Registered as the click listener of the player buttons and, through PlaylistAdapter, as the row
 * click and row context-menu listener, so taps on the list end in onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio226278 extends AndromoActivity
    implements View.OnClickListener, 
               PlaylistAdapter.ItemClickListener, 
               PlaylistAdapter.ContextMenuListener
{
    /**
     * Request codes 1 to 3 double as the type numbers that onContextItemSelected passes to
     * requestStoragePermission and that pendingType holds; a permission result with code 2, for
     * example, becomes setRingtone(pendingItemId, TYPE_NOTIFICATION).
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * checks the permission itself instead of reading the result code.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * -1 means not yet resolved; onCreate resolves it once, and the share actions pass it to
     * AppInfo.getAppName for their fallback text.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Type and playlist position of a ringtone, notification or alarm request that is waiting for
     * a permission dialog or the settings screen; -1 means none. Both are set together and reset
     * together after each outcome.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private Playlist playlist;
    private AudioCacheService cacheService;
    private Toast toast = null;

    /**
     * serviceBinding is set as soon as bindService is called, before the connection callback sets
     * serviceBound, so onStart does not bind twice; onStop unbinds when either is set and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True between the cache connection callback and onStop. The context-menu actions test
     * cacheService rather than this flag and fall back to start intents when it is null.
     */
    private boolean cacheBound;

    private RefreshCacheTask cacheTask;
    private MetadataLoader metadataLoader;

    /**
     * Switches for the per-track menu actions; onCreateItemContextMenu adds an item only when its
     * switch is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the share item of the options menu, separately from shareEnabled, which governs the
     * per-track share action.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the paused-time blink: each blinker tick applies the current phase to
     * currentTimeView and then flips it, so the time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    private static boolean firstRun = true;
    /**
     * Static, so shared by all instances of this screen; only isParentReachable uses it.
     */
    private static ParentActivityChecker activityHelper = new ParentActivityChecker();

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True when the track arrays need the playlist manager to expand them; it chooses between the
     * manager-based load and the direct resource build in onCreate, and gates saving in onStop and
     * reloading in onRestart. It survives recreation through saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or adapter refresh starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingConfig;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshItem is found, and it is carried through saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists, whose
     * contents can be expanded again on demand.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle, saved and restored so the title line survives recreation,
     * and compared with the no-track string by the service receiver to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * Null until onCreateOptionsMenu runs, and null again when the menu has no refresh item; the
     * spinner methods check it before touching the menu.
     */
    private MenuItem refreshItem;

    /**
     * True while the track info dialog (id 2) is meant to be open; cleared by its OK button or by
     * cancelling, and saved so onCreate can tell a recreation with the dialog open.
     */
    boolean showingTrackInfo;
    /**
     * Text of the info dialog's sections; onPrepareDialog hides a section's heading, divider and
     * text when its field is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose details are being looked up for dialog 3; it is put into saved state as a
     * parcelable so a recreated screen can run the lookup again, and it is cleared when the lookup
     * ends or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Vertical scroll of the info dialog's description, captured on save and reapplied after the
     * dialog is laid out; a newly filled info dialog resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * The running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set to null as soon as its result is handed over.
     */
    TrackInfoTask infoTask;
    /**
     * Page text returned by the last live-stream lookup that yielded no stream title; a lookup
     * that finds a title clears it, isHtmlChanged compares against it, and it is kept across
     * recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    private View trackInfoView;
    /**
     * These views are looked up lazily and cached; onStop drops seekBar and titleView so they are
     * looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for enabled and disabled indicators; both start at the same fixed value and are
     * replaced by applyToolbarTheme, which onCreate calls and onToolbarSwatchReady calls again.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Display rotation read once in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Runs on connection to AudioService: takes the service out of the binder, refreshes the seek
     * bar, and reconciles playlists so the screen and the service point at one Playlist object
     * when they hold the same list.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar now that the service is known; before this, bindSeekBar
            // leaves it disabled.
            bindSeekBar();
            // A paused track shows its time blinking, the same as the Paused broadcast would do.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) blinker.start();
            }
            if (playlist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();
                // Three cases: the service holds a non-empty playlist that is the same list, so
                // the screen adopts the service's object with its current index and state; it
                // holds a different non-empty list, which is left alone; or it holds none or an
                // empty one, so it is given this screen's playlist.
                if (activePlaylist != null && activePlaylist.size()!=0)
                {
                    if (playlist.isSameAs(activePlaylist))
                    {
                        playlist = activePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(activePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A play request queued through pendingRefresh is carried out only once the
                // service exists, starting from the first track.
                if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, which afterwards serves downloads, deletions, cancellations
     * and item sizes for the context-menu actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Points the service at this screen's own cache file right after binding, before any
            // request can be sent through cacheService.
            cacheService.setCacheFileName("Audio226278_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the main thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Started when playback pauses and stopped on Preparing, Stopped, Playing and in onDestroy;
     * its ticks make the current time blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Ticks before the time view has been looked up do nothing, and blinkVisible then
            // keeps its phase.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Seek-bar refresher: reads the service position, shows it on the bar and the time label, and
     * posts itself again a second later while playing.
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
                    int seekTime = audioService.getPosition();
                    // getPosition returns -1 when no position is available. The -1 still
                    // goes to the seek bar, but the label shows 0:00.
                    if (seekTime!=-1)
                    {
                        seekBar.setProgress(seekTime);
                        setCurrentTime(TimeFormatter.format(seekTime));
                    }
                    else
                    {
                        seekBar.setProgress(seekTime);
                        setCurrentTime("0:00");
                    }
                    // The chain ends by itself: once the service reports not playing, no further
                    // post is made, and bindSeekBar starts a new chain when playback is found
                    // running.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater,1000L);
                }
            }
        }
    };

    /**
     * Builds the controls and the list, restores the info-dialog and status state, and then gets a
     * playlist by one of three paths: a load request to the playlist manager, a direct build from
     * the resource arrays, or waiting for a load already in progress.
     */
    @Override public void onCreate(Bundle state)
    {
        super.onCreate(state);

        setToolbarTitle(R.string.Audio226278_activity_title);

        // The player controls come from a stub; if inflating gives no view, the stub is hidden so
        // it takes no space.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from the layout file.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) musicControls.setVisibility(View.GONE);
        }
        // Each button may be missing from the layout, so each listener is attached only when
        // found; play and pause are kept in fields because their visibility changes with playback.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The list view is required: it is used without a null check here, in playTrackAt and in
        // the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name's resource id is resolved once and then reused.
        if (appNameResId == -1) appNameResId = AppInfo.getAppNameResId(this);
        // Becomes true when the saved state shows the info dialog open or a lookup in progress;
        // this changes the maximum age sent with the load request below.
        boolean retainedTrackInfo = false;

        if (state != null)
        {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes, spelling included.
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrack = state.getParcelable("GettingTrackInfo");
            // A saved pending track is enough on its own, because it means a lookup had not
            // finished.
            retainedTrackInfo = pendingTrack != null ? true : showingTrackInfo;
            trackTitle = state.getString("TrackInfoTitle");
            trackAlbum = state.getString("TrackInfoAlbum");
            trackArtist = state.getString("TrackInfoArtist");
            trackYear = state.getString("TrackInfoYear");
            trackShoutcast = state.getString("TrackInfoShoutcast");
            trackDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY",0);
            statusText = state.getString("StatusText");
            // Restores the title line from before recreation; setTrackTitle stores the same text
            // back into statusText.
            if (statusText!=null) setTrackTitle(statusText);
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // When the manager is not already loading, this screen decides the path itself; otherwise
        // the playlist arrives later with the manager's PLAYLIST_LOADED broadcast.
        if (!Audio226278_PlaylistManager.isLoading(this))
        {
            // Expandability is decided from the track types and file arrays; an expandable list
            // also keeps the refresh action in the menu.
            playlistExpandable = Playlist.isExpandable(this,R.array.Audio226278_track_types,R.array.Audio226278_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, one day, on a fresh start and 0 after a
                // recreation with the info dialog open or being fetched. For example, state null
                // leaves showingTrackInfo and retainedTrackInfo false, so 86400000 is sent.
                startPlaylistLoad(!showingTrackInfo && !retainedTrackInfo?86400000L:0L);
            }
            else
            {
                // A plain list is built synchronously from the four resource arrays with the
                // stored shuffle and repeat modes and shown at once; the id string matches the one
                // expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio226278/playlist_706532_633959_226278";
                Playlist.PlaylistBuilder loaded = builder.addResources(this,R.array.Audio226278_track_files,R.array.Audio226278_track_titles,R.array.Audio226278_track_descriptions,R.array.Audio226278_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While a load is running, a fresh start still works out expandability for the menu; a
            // recreation keeps the values restored above.
            if (state == null)
            {
                playlistExpandable = Playlist.isExpandable(this,R.array.Audio226278_track_types,R.array.Audio226278_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the spinner; if the menu does not exist yet,
            // startRefreshSpinner defers it.
            if (Audio226278_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Insert ad.
        AdLoader.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 asks applyToolbarTheme to take the colors from the toolbar theme instead of a given
        // color.
        applyToolbarTheme(-1);
    }

    @Override protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the two managed dialogs: id 2 shows track details, id 3 is an indeterminate progress
     * dialog while they are fetched. Other ids go to the base class.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface,int which)
                    {
                        // Clearing the flag on OK and on cancel tells onPrepareDialog and
                        // onSaveInstanceState that the dialog is closed; the flag is what gets
                        // saved.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) builds a fresh one; with no task running, nothing is
                        // cleared or removed.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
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
     * Fills dialog 2 from the track fields or, for dialog 3, starts the lookup for pendingTrack;
     * the live-stream path ends in showTrackInfo, which replaces dialog 3 with dialog 2.
     */
    @Override protected void onPrepareDialog(int id,Dialog dialog)
    {
        super.onPrepareDialog(id,dialog);
        if (id==2)
        {
            // Nothing is filled unless the dialog is marked open and its view exists; a dialog
            // shown with the flag off keeps its previous contents.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the fixed no-title text rather than a blank line.
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        titleText.setText(trackTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section (artist, album, year, stream details, description) is
                // shown with its heading and divider only when its text is non-empty, and hidden
                // whole otherwise, so an empty field leaves no gap.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the view has been laid out with
                        // the new text, restoring the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0,trackInfoScrollY);
                            }
                        });
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id==3)
        {
            // Dialog 3 drives the lookup. A live stream is fetched only when isHtmlChanged passes
            // for its URL; otherwise empty metadata is shown straight away.
            final AudioItem track = pendingTrack;
            if (track != null)
            {
                if (track.source.isLive())
                {
                    // isHtmlChanged is false for a null URL or one equal to lastBadHtml, and in
                    // that case no request is made.
                    if (isHtmlChanged(track.url))
                    {
                        pendingTrack = track;
                        final RemoteInfoTask.ProgressListener listener = new RemoteInfoTask.ProgressListener()
                        {
                            public final void onStart()
                            {
                            }

                            public final void onMetadata(StreamMetadata result,String html)
                            {
                                // A lookup that found a stream title clears lastBadHtml; one
                                // without a title remembers the returned page, as an error does.
                                if (!TextUtils.isEmpty(result.getStreamTitle()))
                                {
                                    lastBadHtml = null;
                                }
                                else
                                {
                                    lastBadHtml = html;
                                }
                                showTrackInfo(track,result);
                            }

                            public final void onError(String result,String html)
                            {
                                lastBadHtml = html;
                                showTrackInfo(track,StreamMetadata.empty());
                            }

                            public final void onProgress(int progress)
                            {
                            }
                        };
                        // The task is stored in infoTask before it starts, so cancelling dialog 3
                        // can stop it.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{track.url});
                    }
                    else
                    {
                        showTrackInfo(track,StreamMetadata.empty());
                    }
                }
                else
                {
                    // Recorded tracks report to the callback object; a bundled asset is read
                    // through an asset file descriptor, any other source by URL.
                    pendingTrack = track;
                    final Audio226278_TrackInfoCallback listener = new Audio226278_TrackInfoCallback(this,track);
                    if (track.isLocalAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try
                        {
                            // Asset paths are relative to the playlist folder when there is one:
                            // folder music and url a.mp3 open music/a.mp3, while a null or empty
                            // folder opens a.mp3 as it is.
                            String assetPath = track.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                                assetPath = assetFolder + "/" + assetPath;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup state is cleared and
                            // Audio226278_ShowTrackInfoTask is posted to the handler in its place.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Audio226278_ShowTrackInfoTask(this,track));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{track.url});
                    }
                }
            }
            else
            {
                // With no pending track there is nothing to look up; the dialog removal is posted,
                // so it happens after the current show call has finished, and a toast explains it.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                            showToast(getString(R.string.no_current_track));
                        }
                    });
                }
            }
        }
    }

    /**
     * Entry point for lookup results, which may arrive from task callbacks: it clears the lookup
     * state at once and posts the dialog switch to the main thread.
     */
    void showTrackInfo(final AudioItem track,final StreamMetadata metadata)
    {
        infoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // Worked title: track title Radio and stream title Song give Radio, two line
                    // separators, then Song; without a stream title only Radio is kept.
                    String separator = System.getProperty("line.separator");
                    // Real metadata is anything other than null or the object
                    // StreamMetadata.empty() returns; it fills the stream section with status,
                    // listeners, peak, maximum and bitrate, one per line separator.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            trackTitle = track.title + separator + separator + metadata.getStreamTitle();
                        }
                        else
                        {
                            trackTitle = track.title;
                        }
                        String status = metadata.onlineStatus != 0?getString(R.string.metadata_status_online):getString(R.string.metadata_status_offline);
                        trackShoutcast = status + separator + getString(R.string.metadata_current_listeners,metadata.currentListeners,metadata.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners,metadata.peakListeners) + separator + getString(R.string.metadata_max_listeners,metadata.maxListeners) + separator + getString(R.string.metadata_bitrate,metadata.bitrate);
                    }
                    else
                    {
                        trackTitle = track.title;
                        trackShoutcast = "";
                    }
                    // Stream lookups supply no artist, album or year, so those sections are
                    // hidden; the description comes from the playlist item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = track.description;
                    // The new dialog starts at the top of its description, and showDialog(2) runs
                    // onPrepareDialog with the fields set above.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(track.url);
                }
            });
        }
    }

    /**
     * The lookup is over: the task and the pending track are dropped, as showTrackInfo does.
     */
    void clearTrackInfo()
    {
        infoTask = null;
        pendingTrack = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void refreshTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so that the next one is laid out afresh.
     */
    void updateTrackInfoDisplay()
    {
        removeDialog(2);
    }

    /**
     * Shows `playlist` in the list, creating the adapter once and swapping the playlist on later
     * calls, then restores the saved scroll position and, if a refresh is pending, starts
     * playback.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter()==null)
            {
                // The activity is passed twice, as row-click listener and as context-menu
                // listener.
                recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio226278));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // listIndex is written by saveListPosition; with none saved, the list starts at
                // the top.
                int listIndex = preferences.getInt("listIndex",0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
            // Auto-play after a refresh starts only when it would not interrupt another list: the
            // service is stopped, or it is paused on a different playlist.
            if (pendingRefresh && playlist!=null && audioService!=null)
            {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist))
                {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Label used in the error toasts; only the three RingtoneManager types are valid, and any
     * other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        String typeLabel;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: typeLabel = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: typeLabel = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: typeLabel = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; with lastBadHtml null, any
     * non-null string passes.
     */
    private boolean isHtmlChanged(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requests a full expansion from the playlist manager: a playlist with no tracks added,
     * carrying this screen's id, owner and modes, is handed to the manager, and the intent names
     * the four resource arrays and the JSON file and asks for a save afterwards. The receiver
     * handles PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio226278_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio226278/playlist_706532_633959_226278";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The playlist travels through the manager's static setter rather than the intent, so it
        // is set before startService.
        Audio226278_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID",R.array.Audio226278_track_files);
        expandIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio226278_track_titles);
        expandIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio226278_track_descriptions);
        expandIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio226278_track_types);
        expandIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME","Audio226278_playlist.json");
        expandIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
        startService(expandIntent);
        // The spinner stops when the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status,
        // and onStop stops it too.
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAgeMillis as the maximum age;
     * PLAYLIST_LOADED brings the list, and PLAYLIST_NOT_LOADED makes the receiver fall back to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.action.LOAD",null,this,Audio226278_PlaylistManager.class);
        loadIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME","Audio226278_playlist.json");
        loadIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Writes the current playlist to the JSON file through the manager; the intent carries only
     * the file name, and the list itself goes through the static setter first.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.action.SAVE",null,this,Audio226278_PlaylistManager.class);
        intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME","Audio226278_playlist.json");
        Audio226278_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null)
            {
                Playlist.prepareCompare();
                // The service's playlist is matched against the new one only when it differs from
                // the local playlist. A playlist from another screen (not isSameAs) is left
                // untouched, and the method returns before setPlaylist.
                if (!activePlaylist.isIdenticalTo(playlist))
                {
                    if (!activePlaylist.isSameAs(newPlaylist)) return;
                    // If the service's index points at the item it is playing, that index is
                    // reused for the new list. Otherwise the playing item is searched in the new
                    // list, first as an item and then by URL: service at index 3 but playing
                    // another item, found at 5 in the new list, gives index 5. The index is
                    // applied only if newPlaylist.isValidIndex accepts it.
                    int currentIndex = activePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(activePlaylist.getItem(currentIndex),audioService.getCurrentItem()))
                    {
                        AudioItem foundItem = audioService.getCurrentItem();
                        if (foundItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(foundItem);
                            if (currentIndex == -1) currentIndex = newPlaylist.indexOf(foundItem.url);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes the service's playback state, so it reports the same state as
                // the list it replaces in the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Selects the row, then, with a service reference, makes this screen's playlist the service's
     * and sends the play action with the row index; with no service nothing plays.
     */
    private void playTrackAt(int index)
    {
        // The current index moves even when nothing can be played.
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) track = (AudioItem) adapter.getItem(index);
        // Nothing is sent unless the adapter returns a track for the index.
        if (track != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
                audioIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX",index);
                startService(audioIntent);
                // Nulling titleView makes the next bindSeekBar call setTrackTitle with the
                // service's current title, since it does so only when titleView is null.
                titleView = null;
                // When not bound, the play intent also binds, and onServiceConnected then
                // refreshes the seek bar; when bound, the bar is refreshed now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(audioIntent,serviceConnection,BIND_AUTO_CREATE);
                }
                else
                {
                    bindSeekBar();
                }
            }
        }
    }

    /**
     * Sets up the seek bar for the service's current track; it is enabled only while the service
     * holds this screen's playlist, and otherwise is disabled and left as it is.
     */
    private void bindSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    // Bar units are whatever getDuration and getPosition return, and TimeFormatter
                    // turns the same values into labels; -1 from either is shown as 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) setTrackTitle(audioService.getCurrentTitle());
                    int position = audioService.getPosition();
                    if (position!=-1)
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
                    if (duration!=-1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second progress chain when the track is already playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater,1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only on this
                // screen's playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * False without a service or a playlist; otherwise isSameAs decides whether the service holds
     * this screen's list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean currentPlaylist = false;
        if (audioService != null && playlist != null)
        {
            currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return currentPlaylist;
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
     * so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean currentPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (currentPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (currentPlaying)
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
     * These setters look their view up on first use and do nothing if the layout lacks it.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when the title view is missing, so the text is still saved on
        // recreation.
        statusText = title;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Shows the refresh spinner on the menu item, or records the request in startProgressWhenReady
     * when the menu is not built yet.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.b(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner when the item exists, and drops a deferred request either way.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.a(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state name and current index; commit writes synchronously, so the values are
     * stored before the call returns.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex",firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState",playlist.playbackState.name());
                        editor.putInt("currentTrack",playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * color -1 means use the toolbar theme: its primary text color becomes activeColor.
     * inactiveColor starts equal to it and is replaced by the theme's secondary text color when a
     * theme is found. Buttons, title and times get activeColor, and the shuffle and repeat
     * indicators start with inactiveColor.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveAttributeResId(this,R.attr.toolbar_theme);
            // With no toolbar theme, activeColor keeps its previous value.
            if (themeId != 0) activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this,themeId));
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveAttributeResId(this,R.attr.toolbar_theme);
        if (themeId != 0) inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this,themeId),activeColor);
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setTextColor(activeColor);
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setTextColor(activeColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setTextColor(activeColor);
    }

    /**
     * Binds to the audio service unless bound or a bind is pending, binds the cache service,
     * registers the three receivers, each only if not already registered, and refreshes the seek
     * bar. onStop undoes each step.
     */
    @Override protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.audio.action.START",null,this,AudioService.class);
            audioIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE",0);
            bindService(audioIntent,serviceConnection,Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps this screen's download records in its own cache file.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are null after onStop, so each start registers a fresh one; the null check
        // keeps a repeated onStart from registering twice.
        if (serviceReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) registerReceiver(serviceReceiver,serviceFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter setFilter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET");
            setFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR");
            setFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver,setFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver,playlistFilter);
        }
        // Refreshes the seek bar with whatever service is known; without one the bar is disabled,
        // and onServiceConnected refreshes it again.
        bindSeekBar();
    }

    /**
     * Handles the playlist manager's results: a load or expansion replaces `playlist`, a failed
     * load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean currentPlaylist = true;
                // currentPlaylist is decided before `playlist` is replaced, because afterwards
                // isSameAs would compare against the new instance. It is true when the service has
                // no playlist yet, and false when there is no service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    currentPlaylist = false;
                }
                // The modes in effect now, from preferences, override whatever the loaded list
                // carries, so a reload keeps the user's shuffle and repeat choice.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio226278_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to the JSON file through savePlaylist.
                    savePlaylist();
                    // currentPlaylist true implies a service, as a null service sets it false, so
                    // audioService is not null here.
                    if (currentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    // The seek bar and the blink are refreshed for the new object, since
                    // isPlayingCurrentPlaylist now compares against it.
                    bindSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the arrays are expanded instead; the result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as PLAYLIST_LOADED without the extra save, since the expansion
                // request already asked the manager to save afterwards. The spinner stops even if
                // no playlist came back.
                boolean currentPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    currentPlaylist = false;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio226278_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226278.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String code = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS");
                if (code != null)
                {
                    // The status travels as an enum name, and valueOf throws on a name
                    // PlaylistStatus does not define. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects the audio service's broadcasts in the controls, but only while the service holds
     * this screen's playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.STATE");
                    intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE",0);
                    // The state arrives as an enum name; valueOf throws on null or on an unknown
                    // name.
                    AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
                    switch (audioState)
                    {
                        // Preparing shows pause at once and a steady 0:00 before any position
                        // arrives.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getCurrentTitle());
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets the bar and time, shows play, stops the blink, and blanks
                        // the title unless it already reads the no-track text.
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        // Playing reruns bindSeekBar, which sets the duration and restarts the
                        // progress chain, then makes the time steady.
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;
                        default:
                            break;
                    }
                    // The whole list is redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.SEEK_POSITION",0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. Non-empty text while the service is
                    // stopped is blanked unless the title already reads no-track, matching the
                    // Stopped case.
                    if (nowPlaying != null && nowPlaying.length() != 0)
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlaying = "";
                            }
                        }
                    }
                    else
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR".equals(action))
                {
                    // Errors are shown in the title line; a broadcast without a message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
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

    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only the first result is checked, since each request asks for the single storage permission.
     * Codes 1 to 3 are the pending types, and the pending request is cleared after any result,
     * including codes passed to the base class.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingItemId,RingtoneManager.TYPE_RINGTONE);
            } break;
            case REQUEST_NOTIFICATION_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingItemId,RingtoneManager.TYPE_NOTIFICATION);
            } break;
            case REQUEST_ALARM_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setRingtone(pendingItemId,RingtoneManager.TYPE_ALARM);
            } break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Coming back from the write-settings screen, the permission is checked directly; if it is now
     * granted and a request is still pending, the flow continues to the storage permission step,
     * otherwise the pending request is dropped.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent intent)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            boolean canWrite = canWriteSettings();
            if (canWrite)
            {
                if (pendingType != -1 && pendingItemId != -1)
                {
                    requestStoragePermission(pendingType,pendingItemId);
                }
            }
            else
            {
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode,resultCode,intent);
    }

    /**
     * Everything onCreate reads back is written here; the scroll offset is stored only while the
     * info dialog is open with its view, otherwise no offset is stored and onCreate falls back to
     * 0.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending track is stored only while a lookup is in progress; its absence on restore
        // means none.
        if (pendingTrack != null) outState.putParcelable("GettingTrackInfo",pendingTrack);
        outState.putString("LastBad7Html",lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackTitle);
        outState.putString("TrackInfoAlbum",trackAlbum);
        outState.putString("TrackInfoArtist",trackArtist);
        outState.putString("TrackInfoYear",trackYear);
        outState.putString("TrackInfoShoutcast",trackShoutcast);
        outState.putString("TrackInfoDescription",trackDescription);
        outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this,"material");
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the options menu: share is pinned to the bar with its icon when shareMenuEnabled,
     * otherwise removed; the refresh item is kept only when needRefreshAction, and a spinner
     * requested before the menu existed starts now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item!=null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    /**
     * Ticks the submenu entries matching the stored shuffle and repeat modes each time the menu is
     * prepared; an unknown repeat mode ticks off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item!=null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu!=null)
            {
                int resId;
                if (getShuffleMode()== Playlist.ShuffleMode.SEQUENTIAL)
                {
                    resId = R.id.shuffle_mode_off;
                }
                else
                {
                    resId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(resId);
                if (item!=null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item!=null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu!=null)
            {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF: resId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: resId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
                    default: resId = R.id.repeat_mode_off; break;
                }
                item = subMenu.findItem(resId);
                if (item!=null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * bgColor -1 leaves the controls' background alone; fgColor goes to applyToolbarTheme, where
     * -1 again means the theme's colors.
     */
    @Override protected void onToolbarSwatchReady(int bgColor,int fgColor)
    {
        if (bgColor!=-1)
        {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls!=null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(fgColor);
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override protected void onUserLeaveHint()
    {
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio226278_activity_title);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Context-menu items carry the playlist position as item id and the action in the group id, as
     * set in onCreateItemContextMenu. An item id of -1 and unknown groups go to the base class;
     * every listed group counts as handled even when its checks stop it from acting.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId!=-1)
        {
            switch (item.getGroupId())
            {
                // Groups 1 to 3 set a ringtone, notification sound or alarm: without
                // write-settings permission the settings screen comes first, then the storage
                // permission, and only then setRingtone.
                case 1:
                    if (ringtoneEnabled)
                    {
                        boolean canWrite = canWriteSettings();
                        if (canWrite)
                        {
                            requestStoragePermission(1,itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1,itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        boolean canWrite = canWriteSettings();
                        if (canWrite)
                        {
                            requestStoragePermission(2,itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2,itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        boolean canWrite = canWriteSettings();
                        if (canWrite)
                        {
                            requestStoragePermission(3,itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3,itemId);
                        }
                    }
                    break;
                // Share builds its text with buildTrackLabel; an empty label falls back to the
                // listening-to text with the app name.
                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedTrack = playlist.getItem(itemId);
                            if (selectedTrack != null)
                            {
                                String text = buildTrackLabel(selectedTrack);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,AppInfo.getAppName(this,appNameResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,text);
                            }
                            else
                            {
                                Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                        }
                        if (intent!=null) startActivity(intent);
                    }
                    break;
                // Track info: the chosen item becomes pendingTrack, and dialog 3 starts its lookup
                // in onPrepareDialog.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null)
                        {
                            selectedTrack.source.isLive();
                            pendingTrack = selectedTrack;
                            showDialog(3);
                        }
                    }
                    break;
                // Download with auto-play, only for remote, non-live tracks; the bound cache
                // service is called directly, otherwise a start intent carries the URL and the
                // auto-play flag.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null && selectedTrack.isRemote() && !selectedTrack.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadAudio(selectedTrack.url,false,true);
                            }
                            else
                            {
                                Intent requestIntent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                                requestIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI",selectedTrack.url);
                                requestIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY",true);
                                startService(requestIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 with auto-play off.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null && selectedTrack.isRemote() && !selectedTrack.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadAudio(selectedTrack.url,false,false);
                            }
                            else
                            {
                                Intent requestIntent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                                requestIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI",selectedTrack.url);
                                requestIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY",false);
                                startService(requestIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it the request is
                // dropped.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null) cacheService.cancelDownload(selectedTrack.url);
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the service's
                // playlist, which must be this screen's list.
                case 16:
                    if (audioService!=null && playlist!=null)
                    {
                        boolean pausePlayback = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (pausePlayback)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService!=null && playlist!=null)
                    {
                        boolean stopPlayback = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (stopPlayback)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Rewind: for the track playing here, seek to 0 and reset its cached size to 0;
                // for any other track, only reset the size, which needs the cache service. The
                // list is redrawn only when something changed.
                case 18:
                    if (audioService!=null && playlist!=null)
                    {
                        boolean changed = false;
                        boolean rewindPlayback = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (rewindPlayback)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setItemSize(playlist.getUrl(itemId),0);
                            changed = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getUrl(itemId),0);
                                changed = true;
                            }
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or by a start intent.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteAudio(selectedTrack.url);
                            }
                            else
                            {
                                Intent requestIntent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
                                requestIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI",selectedTrack.url);
                                startService(requestIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Reads the shuffle mode from preferences, default SEQUENTIAL; valueOf throws on a stored name
     * ShuffleMode does not define. The playlist, service and SEQUENTIAL fallbacks apply only if
     * the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        // The preferences file has a fixed name, so every screen using the same name shares these
        // modes.
        SharedPreferences prefs = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity",Context.MODE_PRIVATE);
        if (prefs!=null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode==null)
        {
            if (playlist!=null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService!=null)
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

    /**
     * Applies a shuffle mode to the local list and the service's list, updates the indicator,
     * stores the mode and toasts a non-empty message. The service's list is shuffled only when its
     * order differs from the just-shuffled local one, so a list whose order already matches is not
     * shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,String message)
    {
        if (playlist!=null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist activePlaylist = null;
        if (audioService!=null) activePlaylist = audioService.getPlaylist();
        if (activePlaylist!=null)
        {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null && activePlaylist.hasSameOrder(playlist))) activePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity",Context.MODE_PRIVATE);
        if (prefs!=null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null)
            {
                editor.putString("PLAYLIST_MODE",shuffleMode.name());
                editor.commit();
            }
        }
        if (message!=null && message.length()>0) showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity",Context.MODE_PRIVATE);
        if (prefs!=null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode==null)
        {
            if (playlist!=null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService!=null)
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

    /**
     * Sets repeat on the service and the local list, updates the indicator, stores the mode and
     * toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,String message)
    {
        if (audioService!=null) audioService.setRepeatMode(repeatMode);
        if (playlist!=null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity",Context.MODE_PRIVATE);
        if (prefs!=null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null)
            {
                editor.putString("REPEAT_MODE",repeatMode.name());
                editor.commit();
            }
        }
        if (message!=null && message.length()>0) showToast(message);
    }

    /**
     * Worked format: title "Song", artist "A" and year "2000" give "Song (A, 2000)". A web URI is
     * appended after a space. With no title, the URI alone is used. The result is passed through
     * the "listening to" string, unless it is empty.
     */
    private String buildTrackLabel(AudioItem trackInfo)
    {
        String label = "";
        if (trackInfo!=null)
        {
            if (trackInfo.title!=null && trackInfo.title.length()>0)
            {
                String trackArtist = trackInfo.artist;
                String trackAlbum = trackInfo.album;
                String trackYear = trackInfo.year;
                boolean hasArtist = trackArtist!=null && trackArtist.length()>0;
                boolean hasAlbum = trackAlbum!=null && trackAlbum.length()>0;
                boolean hasYear = trackYear!=null && trackYear.length()>0;
                // More cases: album B and year 1999 with no artist give Song (B, 1999); only year
                // 1999 gives Song (1999); no artist, album or year gives plain Song.
                if (hasArtist || hasAlbum || hasYear)
                {
                    label = trackInfo.title + " (";
                    if (hasArtist)
                    {
                        label += trackArtist;
                        if (hasAlbum) label += ", " + trackAlbum;
                        if (hasYear) label += ", " + trackYear;
                    }
                    else if (hasAlbum)
                    {
                        label += trackAlbum;
                        if (hasYear) label += ", " + trackYear;
                    }
                    else if (hasYear)
                    {
                        label += trackYear;
                    }
                    label += ")";
                }
                else
                {
                    label = trackInfo.title;
                }
                if (trackInfo.isRemote())
                {
                    if (label.length() > 0) label += " ";
                    label += trackInfo.url;
                }
            }
            else
            {
                // With neither title nor URL the label stays empty, and the share handlers then
                // use their own fallback.
                String uri = trackInfo.url;
                if (uri != null && uri.length() > 0)
                    label = trackInfo.url;
            }
        }
        if (label.length()>0) label = getString(R.string.listening_to,label);
        return label;
    }

    /**
     * Records the pending request, then either acts at once when storage permission is held, or
     * asks for it, with a rationale dialog first when the platform suggests one. Results return to
     * onRequestPermissionsResult with the type as request code.
     */
    private void requestStoragePermission(int type,int itemId)
    {
        pendingType = type;
        pendingItemId = itemId;
        boolean granted = PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat
                .checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!granted)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog,int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the request code here, equal to the type recorded
                                // above.
                                ActivityCompat.requestPermissions(Audio226278.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                        }
                    }
                },new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},type);
            }
        }
        else
        {
            // Types outside 1 to 3 do nothing; the pending request is cleared either way.
            switch (type)
            {
                case REQUEST_RINGTONE_PERMISSION: setRingtone(itemId,RingtoneManager.TYPE_RINGTONE); break;
                case REQUEST_NOTIFICATION_PERMISSION: setRingtone(itemId,RingtoneManager.TYPE_NOTIFICATION); break;
                case REQUEST_ALARM_PERMISSION: setRingtone(itemId,RingtoneManager.TYPE_ALARM); break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Both buttons call okListener, whose default branch handles the negative button;
     * cancelListener covers the dialog being cancelled.
     */
    private void showPermissionDialog(String message,DialogInterface.OnClickListener okListener,DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the previous one and shows it again;
     * null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message!=null && message.length()>0)
        {
            if (toast == null) toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Opens the system screen for this package's write-settings permission; its return arrives in
     * onActivityResult with code 50. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type,int itemId)
    {
        pendingType = type;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog,int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obvador.pikatanruakruak.ampuhmp3"));
                        startActivityForResult(intent,REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                }
            }
        },new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Before API level M there is no separate write-settings permission check, so it counts as
     * granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    /**
     * True unless the telephony manager reports no phone type; a missing manager counts as
     * telephony.
     */
    private boolean hasTelephony()
    {
        boolean telephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager!=null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) telephony = false;
        return telephony;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and, for ringtones only, telephony. Each failure shows a toast; success starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int itemId,int type)
    {
        String extStorage = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorage))
        {
            if (playlist!=null)
            {
                AudioItem selectedTrack = null;
                if (playlist.isValidIndex(itemId)) selectedTrack = playlist.getItem(itemId);
                if (selectedTrack!=null)
                {
                    if (selectedTrack.source.isLive())
                    {
                        Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getTypeLabel(type)),Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean available = hasTelephony();
                        if (!available && type==RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent setRingtone = new Intent(this,SetRingtoneService.class);
                            setRingtone.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_ITEM",selectedTrack);
                            setRingtone.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
                            setRingtone.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_TYPE",type);
                            startService(setRingtone);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getTypeLabel(type)),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, ALL_TRACKS the plain icon ending in the active tint; other values fall back to
     * the off look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView!=null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this,R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the current icon and
     * switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton!=null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * For expandable lists, the manager's last status decides: EXPANDED runs a new expansion,
     * SAVED loads the file with a one-day maximum age, and other statuses leave the list as it is.
     */
    @Override protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio226278_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    /**
     * Refresh stores the list position first, so refreshPlaylistAdapter scrolls back to it once
     * the expanded list arrives.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService!=null)
                {
                    startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                }
                handled = true;
                break;
            // Share text comes from the service's current track when it has one (its title unless
            // that is the no-track text, plus the URL for remote tracks), else from the local
            // current item, else from the app name.
            case R.id.share:
                String text = "";
                if (audioService!=null && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getCurrentTitle();
                    if (trackTitle!=null && trackTitle.length()>0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to,trackTitle);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo!=null && trackInfo.isRemote())
                    {
                        if (text.length()>0) text += " ";
                        text += trackInfo.url;
                    }
                }
                else if (playlist!=null && playlist.getCurrentIndex() != -1)
                {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this,appNameResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,text);
                startActivity(shareIntent);
                handled = true;
                break;
            // Shuffle changes apply to both lists and do not depend on a playlist; repeat changes
            // do nothing without one.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;
            case R.id.repeat_mode_off:
                if (playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This action only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * The list position is saved on every pause, so the next refreshPlaylistAdapter scrolls back
     * to it.
     */
    @Override protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving, unbinds both
     * services and unregisters the receivers, nulling each so the next onStart redoes them. Cached
     * seek bar and title views are dropped and the spinner stopped.
     */
    @Override protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio226278_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            // This unbinds when bound, and also a bind still pending when the activity stops.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (serviceReceiver!=null)
        {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver!=null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver!=null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Stops a running info lookup and the blink; pendingTrack has already gone into saved state
     * when a lookup was in progress.
     */
    @Override protected void onDestroy()
    {
        super.onDestroy();
        if (infoTask!=null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        // The blink of a paused track ends with the screen.
        if (blinker != null)
        {
            blinker.stop();
        }
        audioService = null;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override public final void onItemClick(int position)
    {
        if (position>=0)
        {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Player buttons: play hands this screen's playlist to the service and plays its current
     * index, or 0 without a playlist; prev and next go to the service when it holds this list,
     * else they only move the local current index and redraw the list.
     */
    @Override public void onClick(View v)
    {
        if (v!=null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService!=null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent service = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
                    service.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX", playlist!=null?playlist.getCurrentIndex():0);
                    service.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
                    startService(service);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService!=null)
                {
                    Intent service = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService!=null)
                {
                    Intent service = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent service = new Intent(audioService.getPrevAction(),null,this,audioService.getClass());
                    startService(service);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter!=null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent service = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
                    startService(service);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter!=null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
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
     * Adds actions for a valid row with the position as item id and the action code as group id,
     * matching onContextItemSelected; track info needs an item, and the ringtone action also needs
     * telephony.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu,int position)
    {
        if (playlist!=null && playlist.isValidIndex(position))
        {
            AudioItem selectedTrack = playlist.getItem(position);
            if (selectedTrack!=null)
            {
                menu.setHeaderTitle(selectedTrack.title);
                menu.add(6,position,0,R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) menu.add(1,position,0,R.string.audio_context_menu_ringtone);
            if (notificationEnabled) menu.add(2,position,0,R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3,position,0,R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Background pass over the playlist that brings cache records in line with files and playback.
     * The activity field supplies the playlist and both services, and the result says whether any
     * record changed.
     */
    final class RefreshCacheTask extends AsyncTask
    {
        Audio226278 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist!=null && activity.cacheService!=null)
            {
                // With caching disabled, every cached flag is cleared even when its file exists,
                // because the existence check is skipped.
                boolean deleteCache = !CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService!=null)
                {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, currentPlaylist is false and the
                    // decisions below do not depend on currentItem, so the placeholder item only
                    // fills the comparison.
                    AudioItem activeItem = currentPlaylist?activity.audioService.getCurrentItem(): AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i=0; i<count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem!=null)
                        {
                            String sourceUri = audioItem.url;
                            boolean currentItem = audioItem.matches(activeItem);
                            if (activity.cacheService.containsItem(sourceUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = false;
                                    if (!deleteCache)
                                    {
                                        if (activity.cacheService!=null)
                                        {
                                            if (sourceUri!=null && sourceUri.length()>0)
                                            {
                                                File cacheFile = new File(activity.cacheService.getItemPath(sourceUri));
                                                if (cacheFile.exists()) fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setItemCached(sourceUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Worked cases: auto-download on and state QUEUED starts a
                                // download for a remote, non-live track; any other combination
                                // only resets a PLAYING or STREAMING record to STOPPED when it is
                                // not the item playing in this list.
                                if (!autoDownload || cacheState!=CacheItem.CacheState.QUEUED)
                                {
                                    if ((cacheState==CacheItem.CacheState.PLAYING || cacheState==CacheItem.CacheState.STREAMING) && (!currentPlaylist || !currentItem))
                                    {
                                        activity.cacheService.setItemStatus(sourceUri,CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                                else if (audioItem.isRemote() && !audioItem.source.isLive())
                                {
                                    activity.cacheService.downloadAudio(audioItem.url,false,false);
                                }
                            }
                            // The item playing in this list is marked STREAMING, PLAYING or PAUSED
                            // whether or not containsItem found a record for it.
                            if (currentPlaylist && currentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(sourceUri,CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run.
                    int count = activity.playlist.size();
                    for (int i=0; i<count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem!=null)
                        {
                            String sourceUri = audioItem.url;
                            if (activity.cacheService.containsItem(sourceUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = false;
                                    if (!deleteCache)
                                    {
                                        if (activity.cacheService!=null)
                                        {
                                            if (sourceUri!=null && sourceUri.length()>0)
                                            {
                                                File cacheFile = new File(activity.cacheService.getItemPath(sourceUri));
                                                if (cacheFile.exists()) fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setItemCached(sourceUri, false);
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
                if (activity.playlist!=null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The adapter is refreshed only for an uncancelled run that changed something and
            // while the list view exists.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView!=null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
