/*
 * Shows one screen's audio playlist and drives playback through a bound AudioService, caching
 * through a bound AudioCacheService, and ringtone setting through SetRingtoneService. onStart
 * binds both services and registers three broadcast receivers, and onStop undoes all of it, so
 * each start/stop pair binds and registers once. The playlist is either built at once from four
 * resource arrays or, when expandable, loaded or expanded by Audio226282_PlaylistManager, whose
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast swaps the new list in and hands it to the
 * service. Shuffle and repeat modes live in shared preferences and are pushed to both the local
 * and the service playlist. Track details are fetched by background tasks behind a progress dialog
 * (id 3) and then shown in a details dialog (id 2).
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
 * Acts as the click listener for every transport and indicator button, and as both the row-click
 * and row-context-menu listener of the PlaylistAdapter that updateAdapter creates with this
 * activity in those roles.
 */
public class Audio226282 extends AndromoActivity
	implements View.OnClickListener,
	 PlaylistAdapter.ItemClickListener,
	 PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static ParentActivityChecker parentActivityChecker = new ParentActivityChecker();

	private int toolbarColor;
	/**
	 * -1 means the app-name resource id has not been looked up yet; onCreate fills it once, and
	 * the share paths pass it to AppInfo.getAppName.
	 */
	int appNameResId = -1;
	/**
	 * Together with pendingIndex, holds the context-menu action (1 ringtone, 2 notification sound,
	 * 3 alarm) and the track index while the write-settings and storage permission steps run; -1
	 * means nothing is pending, and every denial or completion resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text given to setTrackTitle; it is saved with the instance state and compared with the
	 * no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	/**
	 * Created once by showToast and reused, so quick repeated mode toggles replace the shown text
	 * instead of queueing one toast per tap.
	 */
	private Toast toast = null;

	/**
	 * applyThemeColors recomputes both colors; the active one tints the transport buttons and the
	 * indicators of modes that are on, the inactive one tints indicators of modes that are off.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;

	private AudioService audioService;	
	private boolean serviceBound = false;
	/**
	 * Binding callbacks for AudioService; the connected callback is where the local playlist and
	 * the service playlist are reconciled.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service's binder is a ServiceBinder whose serviceRef holds the service; it is
			// read before updateSeekBar below, which does nothing useful without audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			AudioService.PlaybackState playerState = audioService.getPlaybackState();
			// A service already paused on connect gets the blinking time display at once, as it
			// would on a Paused broadcast.
			if (playerState == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service already holds a non-empty list that isSameAs ours, the service's
			// object is adopted so both sides share one current index and state; otherwise our
			// list is handed to the service, with autoplay off so it does not start on its own.
			if (playlist != null && audioService != null) {
				// Check if service has same playlist and update our copy
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Add our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A pending refresh starts playback at track 0 and clears the flag, so it fires
				// only once per refresh.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps pointing at the old service object
			// until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Set only while bound to the cache service; the menu actions fall back to starting the
	 * service with an intent when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache service keeps this screen's download records in the named file, so other
			// screens keep their own records.
			cacheService.setCacheFileName("Audio226282_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	private MetadataLoader cacheHandle;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * True from bindService until onStop; it stops onStart from binding twice while the first
	 * connection is still pending, and onStop unbinds if either this or serviceBound is set.
	 */
	private boolean serviceBinding = false;
	/**
	 * Whether the track resource arrays need expanding by Audio226282_PlaylistManager; it selects
	 * the load path in onCreate and onRestart and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * The trackInfo fields feed the details dialog in onPrepareDialog and are saved and restored
	 * with the instance state, so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details lookup is running; listeners compare it by identity with the item
	 * they were made for and drop results from an older lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup task; onCancelled callbacks only act when the task they report is still
	 * this one.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream url in hasNewHtml; a live stream whose url equals it shows empty
	 * metadata without a fetch.
	 */
	volatile String lastHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists;
	 * onCreateOptionsMenu starts the spinner once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * These switches gate which context-menu entries and options-menu items are offered and
	 * whether the matching actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each tick flips blinkVisible and shows or hides the current time accordingly, so repeated
	 * ticks make the time blink while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = ! blinkVisible;
				}
			}
		});
	/**
	 * Polls the service position once a second and reposts itself only while the service is
	 * playing, so pausing or stopping ends the loop; a position of -1 is passed to the bar as is
	 * but shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int pos = audioService.getPosition();
						if (pos != -1) {
							seekBar.setProgress(pos);
							setCurrentTimeText(TimeFormatter.format(pos));
						} else {
							seekBar.setProgress(pos);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(this, 1000);
						}
					}
				}
			}
		};
	private AudioServiceReceiver serviceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True while the details dialog is up; its OK button and cancel listener clear it, and
	 * onSaveInstanceState stores it so onCreate knows to restore the dialog state.
	 */
	boolean showingTrackInfo;
	private int displayRotation = -1;

	@Override
	public final void onItemClick(int itemIndex) {
		// Negative indexes, such as a row with no adapter position, are ignored.
		if (itemIndex >= 0) {
			playTrack(itemIndex);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio226282_activity_title);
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
		return parentActivityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 is the system write-settings screen opened by
		// requestWriteSettingsPermission; if the permission is now granted, the stored action
		// resumes with the storage-permission step, else the pending action is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					checkStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands our list to the service and asks it to play the list's current
					// index, or 0 without a list; player type 0 is the same value onStart sends
					// when binding.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this list, prev and next are sent to the service;
				// otherwise only the local cursor moves and the rows are redrawn, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle has two states and a tap flips between them, with a toast naming the new
				// state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
		boolean result;
		int index = item.getItemId();
		if (index != -1) {
			result = true;
			int groupId = item.getGroupId();
			switch (groupId) {
			// Groups 1 to 3 need the system write-settings permission first (only enforced from
			// Android M on); once it is held the storage permission is checked next, and the track
			// is set when both are granted.
			case 1:
				// Ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				// Notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				// Alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				// Share this track
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// A track with a title or uri gives a non-empty label already wrapped
							// in listening_to, which becomes the text of a plain-text share
							// intent.
							String messageText = formatTrackLabel(audioItem);
							
							// A track with neither title nor uri gives an empty label.
							if (messageText.length() == 0) {
								// Blank track -- share the app name instead
								messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, messageText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				// Track Info dialog
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.source.isLive();
						// The item is remembered before showing the progress dialog, because
						// onPrepareDialog for dialog 3 reads pendingTrackInfoItem to start the
						// lookup.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 11:
				// Play & cache item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Only remote items that are not live streams can be cached. A bound cache
						// service is called directly; otherwise the cache service is started with
						// a DOWNLOAD intent, whose AUTOPLAY extra true is the counterpart of the
						// last argument here.
						boolean downloadable = audioItem.isRemote();
						boolean liveStream = audioItem.source.isLive();
						if (downloadable && !liveStream) {
							if (cacheService != null) {
								cacheService.downloadAudio(audioItem.url,
															false, true);
							} else {
								Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD",
														   null,
														   getApplicationContext(),
														   AudioCacheService.class);
								intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

			case 12:
				// Cache item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Same checks as group 11, but the download is queued without playing,
						// shown by AUTOPLAY false and the last argument false.
						boolean downloadable = audioItem.isRemote();
						boolean liveStream = audioItem.source.isLive();
						if (downloadable && !liveStream) {
							if (cacheService != null) {
								cacheService.downloadAudio(audioItem.url,
															false, false);
							} else {
								Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD",
														   null,
														   getApplicationContext(),
														   AudioCacheService.class);
								intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			case 13:
				// Cancel the download of the selected file
				if (playlist != null) {
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
				}
				break;

			case 14:
				// Play track
				{
					playTrack(index);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case 15:
				// Start playback using default player
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause audio playback
				if (audioService != null && playlist != null) {
					boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (currentPlaylist && playlist.isCurrentIndex(index)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null,
																		this, audioService.getClass()));
					}
				}
				break;

			case 17:
				// Stop audio playback
				if (audioService != null && playlist != null) {
					boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (currentPlaylist && playlist.isCurrentIndex(index)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null,
																		this, audioService.getClass()));
					}
				}
				break;

			case 18:
				// Restart item
				{
					boolean updated = false;
					// For the current track the service seeks to 0 and the cached size is reset;
					// for another row only the cached size is reset, which needs the bound cache
					// service. Rows are redrawn only if something changed.
					if (audioService != null && playlist != null) {
						boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (currentPlaylist && playlist.isCurrentIndex(index)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUrl(index), 0);
							}
							updated = true;
						} else {
							if (cacheService != null) {
								// Reset the cached position
								cacheService.setItemSize(playlist.getUrl(index), 0);
								updated = true;
							}
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

			case 19:
				// Delete item's cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							// A bound cache service deletes directly; otherwise a DELETE intent
							// carries the item url to the cache service.
							cacheService.deleteAudio(audioItem.url);
						} else {
							Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DELETE",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);
							intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;

			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			// item.getItemId() returned -1 so let the default implementation handle it
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio226282_activity_title);

		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id of their own layout root.
			controls.setInflatedId(View.NO_ID);
			// If inflating gives no view, the stub is hidden so no empty control strip takes
			// space.
			View view = controls.inflate();
			if (view == null) {
				controls.setVisibility(View.GONE);
			}
		}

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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
        // Editor & Viewer use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// -1 marks the id as unset, so it is looked up only once.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean gettingTrackInfo = false;
		// A saved pendingTrackInfoItem means a lookup was interrupted; gettingTrackInfo then joins
		// showingTrackInfo in choosing the playlist load age below.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// When the manager is not already loading, an expandable list is loaded from its saved
		// file with a maximum age of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), or 0 while
		// track info is shown or being fetched; a non-expandable list is built here from the four
		// resource arrays.
		refreshPending = false;
		boolean playlistLoading = Audio226282_PlaylistManager.isLoading(this);
		if (! playlistLoading) {
			playlistExpandable = Playlist.isExpandable(this, 
											R.array.Audio226282_track_types,
											R.array.Audio226282_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {				
                // Create playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio226282/playlist_706532_633959_226282";
            			builder = builder.addResources(this,
										R.array.Audio226282_track_files,
										R.array.Audio226282_track_titles,
										R.array.Audio226282_track_descriptions,
										R.array.Audio226282_track_types);
			// The builder takes the stored shuffle and repeat modes and the owner class name, so
			// the built list starts in the modes the user last chose.
			builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
			builder.shuffleMode = getShuffleMode();
			builder.repeatMode = getRepeatMode();
			builder.ownerClassName = getClass().getName();
			playlist = builder.build();

				// Initialize the RecyclerView
				updateAdapter();
			}
		} else {
			// While the manager is already loading, a new instance still works out expandability
			// so the refresh action appears; a recreated one keeps the restored flags.
			if (savedInstanceState == null) {
                // Force loading if new instance         
				playlistExpandable = Playlist.isExpandable(this, 
												R.array.Audio226282_track_types,
												R.array.Audio226282_track_files);
				needRefreshAction = playlistExpandable;
			}
			// startRefreshSpinner only records the request here, as the menu does not exist yet;
			// onCreateOptionsMenu starts it later.
			if (Audio226282_PlaylistManager.isExpanding(this)) {
				// Playlist expansion currently running (probably new instance)
				startRefreshSpinner();
			}
		}

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the icon colors from the toolbar theme, as no toolbar
		// swatch is known yet.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2: // Track info
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill its
				// fields and onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
					.create();
			}
			break;

		case 3: // Progress dialog for getting track info
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and clears its state;
				// with no task running, the dialog is just dismissed.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						}
					});
			}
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

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling the lookup and dropping its item keeps a late result from opening a dialog on
		// a finished activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		// The blink of a paused track ends with the screen.
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.share:
			{
				// With a current track in the service, the text is listening_to with the service's
				// title (skipped when empty or equal to no_track), then a space and the url for
				// remote items; otherwise the local current item's label is used, and a blank
				// result falls back to the app name.
				String trackText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getCurrentTitle();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						! nowPlaying.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (trackText.length() > 0) {
							trackText += " ";
						}
						trackText += audioItem.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						trackText = formatTrackLabel(playlist.getCurrentItem());
					}
				}

				if (trackText.length() == 0) {
					// Blank track -- share the app name instead
					trackText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackText);
				startActivity(intent);
				result = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;

		case R.id.refresh:
			// The list position is saved before expanding, so updateAdapter can scroll back to it
			// when the expanded list arrives.
			savePlaylistState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			result = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		// This item only shows a toast saying there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save our playlist state so we can continue where we left off
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Each field's heading, divider and text are shown only when the field is non-empty and
		// hidden otherwise; a missing title shows track_has_no_title instead.
		case 2: // Track info
			{
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView =
						(TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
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
					View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText =
						(TextView) trackInfoView.findViewById(R.id.album_text);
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
					View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText =
						(TextView) trackInfoView.findViewById(R.id.year_text);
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
					View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
					View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText =
						(TextView) trackInfoView.findViewById(R.id.description_text);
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

							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the dialog's content has not been
								// laid out yet when it is being prepared, and scrolling before
								// layout has nothing to scroll.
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
			}
			break;

		case 3: // Get Track Info Dialog
			{
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					boolean shoutcastStream = audioItem.source.isLive();
					if (shoutcastStream) {
						if (hasNewHtml(audioItem.url)) {
							pendingTrackInfoItem = audioItem;

							MetadataFetchTask.Listener listener =
								new MetadataFetchTask.Listener() {
									// Only the currently running task may clear state; the posted
									// check then closes the progress dialog only if no newer
									// lookup has started and the item is unchanged.
									public final void onCancelled(TrackInfoTask task, String uri) {
										// Make sure we're processing the response to our request
										if (task == trackInfoTask) {
											trackInfoTask = null;
											if (handler != null) {
												handler.post(new Runnable() {
														@Override
														public final void run() {
															// Make sure we're processing the response to our request
															if (trackInfoTask == null &&
																audioItem == pendingTrackInfoItem) {
																pendingTrackInfoItem = null;
																removeDialog(3);
															}
														}
													});
											}
										}
									}

									@Override
									public final void onPostExecute(StreamMetadata trackResult) {
										// Make sure we're processing the response to our request
										if (audioItem == pendingTrackInfoItem) {
											showTrackInfo(audioItem, trackResult);
										}
									}
								};
							MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[]{audioItem.url});
						} else {
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					} else {
						pendingTrackInfoItem = audioItem;

						RemoteInfoTask.Listener listener =
							new RemoteInfoTask.Listener() {
								public final void onCancelled(TrackInfoTask task, String uri) {
									// Make sure we're processing the response to our request
									if (task == trackInfoTask) {
										trackInfoTask = null;
										if (handler != null) {
											handler.post(new Runnable() {
													@Override
													public final void run() {
														// Make sure we're processing the response to our request
														if (trackInfoTask == null &&
															audioItem == pendingTrackInfoItem) {
															pendingTrackInfoItem = null;
															removeDialog(3);
														}
													}
												});
										}
									}
								}

								@Override
								public final void onPostExecute(RemoteInfoCache.CacheItem trackResult) {
									// Make sure we're processing the response to our request
									if (audioItem == pendingTrackInfoItem) {
										showTrackInfo(audioItem, trackResult != null ? trackResult.metadata : StreamMetadata.empty());
									}
								}
							};
						boolean assetTrack = audioItem.isLocalAsset();
						if (assetTrack) {
							// The asset task reports back through an Audio226282_TrackInfoCallback
							// object built for this activity and item rather than through the
							// listener above.
							AssetInfoTask task = new AssetInfoTask(new Audio226282_TrackInfoCallback(this, audioItem));
							trackInfoTask = task;

							try {
								// The playlist's folder prefixes the asset path when set. Example:
								// folder "music" and url "a.mp3" give "music/a.mp3"; with a null
								// or empty folder the url is used as is.
								String assetPath = audioItem.url;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && ! "".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								AssetFileDescriptor afd =
									getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
											@Override
											public final void run() {
												Toast.makeText(Audio226282.this,
															   getString(R.string.no_track_info),
															   Toast.LENGTH_LONG).show();

												removeDialog(3);
											}
										});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.url});
						}
					}
				} else {
					// With no pending item there is nothing to look up, so the user gets the
					// no_track_info toast and the progress dialog is removed.
					if (handler != null) {
						handler.post(new Runnable() {
								@Override
								public final void run() {
									Toast.makeText(Audio226282.this,
												   getString(R.string.no_track_info),
												   Toast.LENGTH_LONG).show();

									removeDialog(3);
								}
							});
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;

		// Set the shuffle mode radio button
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				int shuffleModeId = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeId = R.id.shuffle_mode_off;
				}
				MenuItem item = subMenu.findItem(shuffleModeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Set the repeat mode radio button
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				int repeatModeId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;

					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(repeatModeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
		case 1:
			// Set ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			// Set notification sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			// Set alarm sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable list, an EXPANDED status from the manager triggers a fresh
		// expansion and a SAVED status reloads the saved file with a one-day maximum age.
		if (playlistExpandable) {	
			AdLoader.onActivityRestart();

			PlaylistStatus playlistStatus = Audio226282_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to service
		if (! serviceBound) {
			if (! serviceBinding) {
				// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
				// creates the service if it is not running.
				serviceBinding = true;
				Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.audio.action.START",
									   null,
									   this, AudioService.class);
				intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service keeps this screen's download records in its own cache file.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Listen for broadcasts from the AudioService
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(); 
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(); 
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Make sure seek bar is updated
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
			! Audio226282_PlaylistManager.isSaving(this)) {
			// Save playlist for next play session
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing trackTitleView makes the next updateSeekBar set the title again from the
		// service, since it only does so when this reference is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Automatically called when the Home key is pressed
	}

	@Override
	protected void setContentView() {
		// Create and set our view		
		setContentView(R.layout.audio_main);
	}

	private void applyThemeColors(int highlightColor) {
		// -1 takes the active color from the toolbar theme's primary text color; the inactive
		// color is then the theme's secondary text color derived from the active one, or the
		// active color itself if no toolbar theme resolves.
		if (highlightColor == -1) {
			int themeResId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		} else {
			activeIconColor = highlightColor;
		}

		inactiveIconColor = activeIconColor;
		int themeResId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), activeIconColor);
		}

		ImageView imageView = null;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = null;
		textView = (TextView) findViewById(R.id.track_title);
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

	private void checkStoragePermission(int type, int index) {
		// The action and index are stored first because the permission result arrives later in
		// onRequestPermissionsResult. The type doubles as the request code, and with permission
		// already granted the track is set at once and the pending action cleared.
		this.pendingType = type;
		this.pendingIndex = index;

		// Check for permission to write to external storage (required by MediaStore)
		if (ContextCompat.checkSelfPermission(this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier refusal the user first sees an explanation; OK requests the
				// permission using the stored pendingType as request code, while Cancel, any other
				// button or dismissing drops the pending action.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id) {
							switch (id) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// Request permission
								String[] permissions = new String[] {
									Manifest.permission.WRITE_EXTERNAL_STORAGE
								};
								ActivityCompat.requestPermissions(Audio226282.this,
																  permissions,
																  pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
							}

						}
					};
				showConfirmDialog(getString(R.string.file_save_permission_request),
									  listener,
									  new DialogInterface.OnCancelListener() {
										  @Override
										  public final void onCancel(DialogInterface dialog) {
											  pendingType = -1;
											  pendingIndex = -1;
										  }
									  });
			} else {
				// Request permission
				String[] permissions = new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				ActivityCompat.requestPermissions(Audio226282.this,
												  permissions,
												  type);
				
			}
		} else {
			// We already have permission, just set audio
			switch (type) {
			case 1:
				setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAudioAs(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private boolean hasNewHtml(String html) {
		// True when the url is non-null and differs from lastHtml. Example: with lastHtml null,
		// any non-null url gives true; a null url always gives false.
		return (html != null && ! html.equals(lastHtml));
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android M the settings permission is granted at install time, so this is always
		// true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (! Settings.System.canWrite(this)) {
				result = false;
			}
		}

		return result;
	}

	private boolean isCachedFileAvailable(String key) {
		// Needs a bound cache service and a non-empty key, then checks that the file at the cache
		// service's path for that key exists.
		return cacheService != null && key != null && key.length() > 0
			&& new File(cacheService.getItemPath(key)).exists();
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Example: title "Song", album "A", year "1999" gives "Song (A, 1999)". Web links append the
	 * uri. With no title, the uri alone is used. The result is wrapped in listening_to unless it
	 * is empty.
	 */
	private String formatTrackLabel(AudioItem audioItem) {
		String trackLabel = "";

		if (audioItem != null) {
			trackLabel = audioItem.title;
			if (trackLabel != null && trackLabel.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Fields present are joined with ", " in the order album, artist, year. Example:
				// no album, artist "B", year "2001" gives "Song (B, 2001)"; no extra fields leaves
				// "Song".
				if (hasAlbum || hasArtist || hasYear) {
					trackLabel += " (";
					if (hasAlbum) {
						trackLabel += album;
						if (hasArtist) {
							trackLabel += ", " + artist;
						}
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else if (hasArtist) {
						trackLabel += artist;
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else {
						if (hasYear) {
							trackLabel += year;
						}
					}
					trackLabel += ")";
				}
				if (audioItem.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += audioItem.url;
				}
			} else {
				trackLabel = audioItem.url;
				if (trackLabel == null || trackLabel.length() <= 0) {
					trackLabel = "";
				}
			}
		}
		if (trackLabel.length() > 0) {
			trackLabel = getString(R.string.listening_to, trackLabel);
		}

		return trackLabel;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored name defaults to OFF; valueOf throws IllegalArgumentException on an unknown
		// name. The playlist and service fallbacks below are reached only when no preferences
		// object is returned.
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs =
			getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity",
									 Context.MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE",
										   Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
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

	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
		// default.
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs =
			getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity",
									 Context.MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE",
										   Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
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

	private String getTypeName(int type) {
		// Maps the three RingtoneManager types to their display names for toasts; any other type
		// throws.
		String result;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
		
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	private boolean hasTelephony() {
		// A device counts as having telephony unless the manager exists and reports
		// PHONE_TYPE_NONE, so a missing manager is treated as a phone.
		boolean result = true;

		TelephonyManager tele =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tele != null && tele.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}

		return result;
	}

	private boolean isPlayingCurrentPlaylist() {
		// True whenever the service holds a list that isSameAs ours, whatever its playback state;
		// every control path uses it to decide whether commands go to the service or only move the
		// local cursor.
		boolean playing = false;

		if (audioService != null && playlist != null) {
			playing = playlist.isSameAs(audioService.getPlaylist());
		}

		return playing;
	}

	private void loadPlaylist(long maxAge) {
		// The manager loads the named JSON file if it is not older than maxAge and answers with a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter triggers expandPlaylist.
		Intent serviceIntent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.action.LOAD",
										   null, this, Audio226282_PlaylistManager.class);
		serviceIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME",
								"Audio226282_playlist.json");
		serviceIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
							   maxAge);
		startService(serviceIntent);
	}

	private void playTrack(int index) {
		// The local cursor moves even without a service; playback needs both a row the adapter can
		// return and a service. Title and seek bar refresh after starting, and an unbound activity
		// rebinds with the play intent.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent =
					new Intent(audioService.getPlayAction(), null,
								   this, audioService.getClass());
				intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX",
									index);
				startService(intent);

				trackTitleView = null;
				if (! serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void requestWriteSettingsPermission(final int type, final int index) {
		// Explains why the permission is needed; OK opens the system write-settings screen for
		// this package with request code 50, which onActivityResult handles, and any other outcome
		// drops the pending action.
		pendingType = type;
		pendingIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int id) {
					switch (id) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						// Show App Settings screen
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.obvador.pikatanruakruak.ampuhmp3"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
					}

				}
			};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
							  listener, new DialogInterface.OnCancelListener() {
							  @Override
							  public final void onCancel(DialogInterface dialog) {
								  pendingType = -1;
								  pendingIndex = -1;
							  }
						  });
	}

	private void savePlaylistState() {
		// Stores the first fully visible row, using 0 when none is fully visible, plus the
		// playlist's playback state name and current index; commit writes synchronously, before
		// the activity can be killed.
		if (layoutManager != null) {
			int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePos == RecyclerView.NO_POSITION) {
				firstVisiblePos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePos);
					if (playlist != null) {
						// Save the rest of our playlist state
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		// The manager reads the list to save from its static current playlist, so it is set before
		// the service is started.
		Intent serviceIntent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.action.SAVE",
										   null, this, Audio226282_PlaylistManager.class);
		serviceIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME",
								"Audio226282_playlist.json");
		Audio226282_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void setAudioAs(int index, int type) {
		// Requires mounted external storage; live streams and ringtones on devices without a phone
		// are refused with a toast, and otherwise SetRingtoneService receives the item, the
		// playlist folder and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						// Can't set a live stream
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream,
												 getTypeName(type)),
									   Toast.LENGTH_LONG).show();
					} else if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Can't set a ringtone on WiFi only devices
						Toast.makeText(this,
									   R.string.unable_to_set_ringtone_on_wifi,
									   Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_ITEM",
										audioItem);
						intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_FOLDER",
										playlist.folder);
						intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_TYPE",
										type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage,
									 getTypeName(type)),
						   Toast.LENGTH_LONG).show();

		}
	}

	private void setCurrentTimeText(String text) {
		// The view is looked up lazily and cached, so calls made before the controls exist are
		// skipped without error.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void startRefreshSpinner() {
		// With the refresh item present the spinner is applied to it and the deferred flag
		// cleared; without it the request is stored for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.b(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		// The deferred flag is cleared even when there is no menu item, so a stopped refresh is
		// not started later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.a(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		// The local list is shuffled when shuffle turns on. The service list is shuffled only if
		// its order differs from ours, so a shared list is not shuffled a second time. The mode is
		// stored under PLAYLIST_MODE for getShuffleMode.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = true;
				if (playlist != null) {
					// Check if active playlist is the same
					if (servicePlaylist.hasSameOrder(playlist)) {
						reshuffle = false;
					}
				}
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs =
			getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity",
									 Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}		
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The mode goes to the service and the local list, the indicator is redrawn, and the mode
		// is stored under REPEAT_MODE for getRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs =
			getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity",
									 Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}		
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so the text can be saved and
		// reapplied later.
		statusText = text;
		// Refresh view reference
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancel) {
		// One listener receives both buttons and tells them apart by the which argument; the
		// cancel listener covers dismissal by back or by touching outside.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancel)
			.create()
			.show();
	}

	private void showToast(String message) {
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

	/**
	 * The track info has arrived, so the lookup is over: the task and its item are dropped.
	 */
	void stopTrackInfoLookup() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * New track info starts scrolled to the top; onPrepareDialog shows the fields.
	 */
	void updateTrackInfoMessage() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the info dialog of an earlier track, so that the next one is laid out afresh.
	 */
	void refreshTrackInfo() {
		removeDialog(2);
	}

	void showTrackInfo(final AudioItem audioItem, final StreamMetadata trackResult) {
		// Lookup state is cleared at once; the rest is posted so the dialog switch runs on the
		// main thread after the current callback. Empty metadata, compared by reference with
		// StreamMetadata.empty(), leaves the title alone and the stream block blank.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);

						if (trackResult != null && trackResult != StreamMetadata.empty()) {
							String newline = System.getProperty("line.separator");
							if (trackResult.getStreamTitle().length() > 0) {
								// Example: item title "Radio" and stream title "Song" give
								// "Radio", a blank line, then "Song".
								trackInfoTitle = audioItem.title + 
									newline + newline +
									trackResult.getStreamTitle();
							} else {
								trackInfoTitle = audioItem.title;
							}
							// The stream block lists online status, current and unique listeners,
							// peak listeners, maximum listeners and bitrate, one per line.
							trackInfoShoutcast = "" +
								(trackResult.onlineStatus != 0 ?
								  getString(R.string.metadata_status_online) :
								  getString(R.string.metadata_status_offline)) +
								newline +
								getString(R.string.metadata_current_listeners,
										  trackResult.currentListeners,
										  trackResult.uniqueListeners) +
								newline +
								getString(R.string.metadata_peak_listeners,
										  trackResult.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners,
										  trackResult.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate,
										  trackResult.bitrate);
						} else {
							trackInfoTitle = audioItem.title;
							trackInfoShoutcast = "";
						}
						// Artist, album and year are blanked so fields from an earlier track do
						// not show; the scroll resets to the top.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);

						hasNewHtml(audioItem.url);
					}
				});
		}
	}

	// Hands the new playlist to the service, keeping the current track when the service plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareCompare();
				// If the service list is neither identical to ours nor the same list as the new
				// one, the service plays something else and is left alone. Otherwise the service's
				// current track is found in the new list, first by item and then by url, and
				// becomes its current index.
				if (! servicePlaylist.isIdenticalTo(playlist)) {
					if (! servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
						! AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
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
				// The new list takes over the service's playback state before being handed to it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	private void updateAdapter() {
        // The adapter is created once with this activity as both listeners; later calls only swap
        // in the new playlist. The saved scroll position is then restored.
        if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// Create and bind the playlist adapter
				recyclerView.setAdapter(new PlaylistAdapter(this,
                            									this, this, playlist,
														  R.layout.audio_list_row_audio226282));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Load saved list position
			int firstVisiblePos = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				firstVisiblePos = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisiblePos);
				}
			}

			// On a pending refresh, playback restarts at track 0 when the service is stopped, or
			// paused on a different list; a playing service is left alone.
			if (refreshPending && playlist != null && audioService != null) {
				boolean replay = false;
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				if (audioService.isStopped()) {
					replay = true;
				} else if (audioService.isPaused()) {
					if (! samePlaylist) {
						replay = true;
					}
				}

				if (replay) {
					// Start playing from first item
					playTrack(0);
				}
				refreshPending = false;
			}
        }		
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service holds this list, so another screen's
			// playback never changes this screen's controls.
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED".equals(action)) {
					String playbackStateString =
						intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.STATE");

					intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);

					// valueOf throws on a missing or unknown state name, so the service must
					// always send the STATE extra.
					AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(playbackStateString);
					switch (playbackState) {
					// Preparing shows the new title and the pause button, stops the blink with the
					// time visible and resets progress to 0:00.
					case Preparing:
						{
							if (audioService != null) {
								setTrackTitle(audioService.getCurrentTitle());
							}

							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								// Make sure time is visible
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
						}
						break;

					// Stopped resets the seek bar and time, shows the play button and stops the
					// blink; the title is blanked unless it is the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								// Make sure time is visible
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null) {
							if (! statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;

					case Playing:
						// updateSeekBar also restarts the once-a-second progress updater, since
						// the service is now playing.
						updateSeekBar();

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							// Make sure time is visible
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
					}

					// Rows are redrawn after every state change so they show the current track's
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; non-empty text is blanked when the service is
					// stopped and the title is not no_track, matching the Stopped case.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							AudioService.PlaybackState playerState = audioService.getPlaybackState(); 
							if (playerState == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (! statusText.equals(getString(R.string.no_track))) {
										text = "";
									}
								}
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR".equals(action)) {
					String errorMessage =
						intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies from Audio226282_PlaylistManager to load, expand and save requests.
			String action = intent.getAction();
			if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The PlaylistManager should still have our playlist at this point
				boolean servicePlaying = (audioService != null &&
										  (audioService.getPlaylist() == null ||
										   audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist =
					Audio226282_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// The manager's list replaces ours with the stored modes applied; it is synced
					// to the service, shown, saved again and then given to the service if it was
					// playing our list.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save it so we have the latest available
					savePlaylist();

					if (servicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState playerState = audioService.getPlaybackState();
						if (playerState == AudioService.PlaybackState.Paused) {
							// Start blinker again
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file exists, so the list is built afresh by expanding the
				// resource arrays.
				expandPlaylist();
			} else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The PlaylistManager should still have our playlist at this point
				boolean servicePlaying = (audioService != null &&
										  (audioService.getPlaylist() == null ||
										   audioService.getPlaylist().isSameAs(playlist)));
				// Same swap as PLAYLIST_LOADED but without saving, as the expand request already
				// asked the manager to save afterwards; the spinner stops in every case.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist =
					Audio226282_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (servicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else {
				if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusName =
						intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						// valueOf throws on an unknown status name; only ERROR_EXPANDING has a
						// reaction, stopping the spinner.
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);
						switch (status) {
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
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Reconciles cache records with the files on disk and with playback, reading playlist and
		 * services through the activity field.
		 */
		Audio226282 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... ignored) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean startQueue = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					AudioItem audioItem = null;
					// When the service holds our list its current item is the one to match;
					// otherwise AudioItem.empty() stands in, so current is judged against that
					// placeholder.
					boolean servicePlaying =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (servicePlaying) {
						audioItem =
							activity.audioService.getCurrentItem();
					} else {
						audioItem = AudioItem.empty();
					}
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							boolean current = item.matches(audioItem);
							CacheItem cacheItem = null;
							if (activity.cacheService.containsItem(key)) {
								cacheItem =
									activity.cacheService.getItem(key);
								// Marked as cached but the file is gone (or caching is off)
								if (cacheItem.cached && !(cachingEnabled && activity.isCachedFileAvailable(key))) {
									activity.cacheService.setItemCached(key, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, QUEUED remote items that are not live
								// streams are queued for download; other states are checked for
								// stale playing flags.
								if (startQueue && state == CacheItem.CacheState.QUEUED) {
									// Queue for cache
									if (item.isRemote() && ! item.source.isLive()) {
										// Add to cache queue
										activity.cacheService.downloadAudio(item.url,
																					false, false);
									}
								} else {
									// A PLAYING or STREAMING record is set to STOPPED unless it is
									// the current item of the service's list, so only one row
									// shows as active.
									if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
										if (! servicePlaying || ! current) {
											activity.cacheService.setItemStatus(key,
																					CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it
							// unchanged.
							if (servicePlaying && current) {
								// Current item
								if (activity.audioService.isPlaying()) {
									// Playing
									if (activity.audioService.isStreaming()) {
										// Streaming
										activity.cacheService.setItemStatus(key,
																				CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setItemStatus(key,
																				CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else {
									if (activity.audioService.isPaused()) {
										// Paused
										activity.cacheService.setItemStatus(key,
																				CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service only stale cached flags are cleared.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							if (activity.cacheService.containsItem(key)
								&& activity.cacheService.getItem(key).cached
								&& !(cachingEnabled && activity.isCachedFileAvailable(key))) {
								activity.cacheService.setItemCached(key, false);
								changed = true;
							}
						}
					}
				}
			}

			// Reports whether any record changed; onPostExecute redraws the rows only then, and
			// not after cancellation.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			if (! isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing and the service holds this list; exactly one of the
		// two buttons is visible.
		boolean showPause = (playing && isPlayingCurrentPlaylist());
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

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK uses the repeat-one icon; ALL_TRACKS shows the same icon as OFF but in the
		// active color, so color alone tells them apart.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateSeekBar() {
		// The bar is looked up on every call because onStop drops the reference. It is enabled
		// only when the service holds this list, and then takes its max from the service duration,
		// its position from the service, and posts the progress updater while playing.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getCurrentTitle());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int durationSecs = audioService.getDuration();
					if (durationSecs != -1) {
						setTotalTimeText(TimeFormatter.format(durationSecs));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service still holds this list; the time
				// text follows the drag even when it does not.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
														boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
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

				updatePlayPauseButtons((audioService.isPlaying()));
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps the current drawable and only switches to the active color; other modes
		// reset the icon and use the inactive color.
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void expandPlaylist() {
		// The manager is seeded with an empty playlist carrying this screen's id and stored modes
		// before it starts expanding the four resource arrays. It saves to the JSON file when done
		// and answers with PLAYLIST_EXPANDED or an ERROR broadcast, either of which stops the
		// spinner started here.
		Intent serviceIntent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226282.PlaylistManager.action.EXPAND",
										   null, getApplicationContext(), Audio226282_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio226282/playlist_706532_633959_226282";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio226282_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID",
							   R.array.Audio226282_track_files);
		serviceIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID",
							   R.array.Audio226282_track_titles);
		serviceIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							   R.array.Audio226282_track_descriptions);
		serviceIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							   R.array.Audio226282_track_types);

		serviceIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME",
								"Audio226282_playlist.json");
		serviceIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							   true);

		startService(serviceIntent);

		startRefreshSpinner();
	}
}
