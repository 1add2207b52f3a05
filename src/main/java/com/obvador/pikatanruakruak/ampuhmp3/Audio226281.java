/*
 * Runs one audio playlist screen: a RecyclerView of tracks, a music bar that mirrors a bound
 * AudioService, and a long-press menu for track info, sharing, sound settings and cached
 * downloads. The playlist is either built at once from resource arrays or obtained from
 * Audio226281_PlaylistManager through intents, whose reply broadcasts PlaylistManagerReceiver
 * turns into the shared playlist field. onStart binds the player and registers three receivers,
 * and onStop undoes both, so service fields may be null or stale outside that span. Shuffle and
 * repeat modes persist in a named preferences file, while list position and player state go to the
 * activity's own preferences.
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

public class Audio226281 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	private static boolean activeFlag = true;

	private ImageButton pauseButton;
	private ImageButton playButton;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recycler;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;

	/**
	 * Storage step of the ringtone flow. The request code and row are parked in pendingRequestCode
	 * and pendingItemIndex because the system's answer arrives later in
	 * onRequestPermissionsResult, which reads the row from there. When the permission is already
	 * held the action runs at once: REQUEST_ALARM_SOUND with row 4 calls setAsRingtoneOrSound(4,
	 * TYPE_ALARM), and then both fields return to -1, the value every path uses for nothing
	 * pending.
	 */
	private void ensureStoragePermission(final int requestCode, final int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The explanation dialog appears only when the system says a rationale is due; its
			// positive button then requests the permission with the parked code, and any other
			// button or a cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is read here instead of the argument, so it
								// must still hold the code parked at the top when the user answers
								// the dialog.
								ActivityCompat.requestPermissions(Audio226281.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				// No rationale is needed, so the system prompt appears directly; its outcome goes
				// to onRequestPermissionsResult under this same request code.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Codes other than the three sound requests do nothing here, but they still clear the
			// pending state below.
			switch (requestCode)
			{
				case REQUEST_ALARM_SOUND:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				case REQUEST_NOTIFICATION_SOUND:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_RINGTONE:
					setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Used on API 23 and later when canWriteSettings is false. The positive button opens the
	 * system screen that grants WRITE_SETTINGS to this package. The screen's result code is not
	 * relied on: onActivityResult re-checks canWriteSettings under CODE_WRITE_SETTINGS_PERMISSION
	 * and, if access was given, resumes with ensureStoragePermission using the parked code and
	 * row.
	 */
	private void showBindWriteSettingsDialog(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data uri names this app's package, so the settings screen opens on
						// this app's own entry.
						intent.setData(Uri.parse("package:com.obvador.pikatanruakruak.ampuhmp3"));
						startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
						break;
					}

					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Final step of the sound flow, reached only after both permissions are settled. Each
	 * precondition fails with its own long toast: external storage must be mounted, a playlist
	 * must exist, the row must be valid, the track must not be a live stream, and a ringtone also
	 * needs telephony. The work itself goes to SetRingtoneService with the item, the playlist
	 * folder and the RingtoneManager type; its result broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsRingtoneOrSound(int index, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if ((hasTelephony() == false) && (soundType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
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
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string for the toast messages. Any other type
	 * throws IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION
	 * or TYPE_ALARM, as every call here does.
	 */
	private String getSoundTypeName(int soundType)
	{
		String name;

		switch (soundType)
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return name;
	}

	/**
	 * Builds the share text for a track wrapped in the listening_to string, or an empty text when
	 * the inner description is empty. With a title, the metadata present is appended in
	 * brackets in artist, album, year order with commas: title Song, artist A, no album, year 1999
	 * gives Song (A, 1999), then a space and the uri when isRemote is true. Without a title
	 * the uri alone is used, and a null item gives an empty inner description.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			description = item.title;

			if ((description != null) && (description.length() > 0))
			{
				//
				// Build out title with artist/album/year if present
				//
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasArtist || hasAlbum || hasYear)
				{
					description += " (";

					if (hasArtist)
					{
						description += artist;

						if (hasAlbum)
						{
							description += ", " + album;
						}

						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						description += album;

						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else if (hasYear)
					{
						description += year;
					}

					description += ")";
				}

				// The isRemote check applies only in the titled branch; an untitled item uses
				// its uri whatever isRemote says.
				if (item.isRemote())
				{
					if (description.length() > 0)
					{
						description = description + " ";
					}

					description = description + item.url;
				}
			}
			else
			{
				String uri = item.url;

				if ((uri != null) && (uri.length() > 0))
				{
					description = item.url;
				}
				else
				{
					description = "";
				}
			}
		}

		return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Asks the playlist manager service to read PLAYLIST_FILENAME, passing maxCacheAge as
	 * MAX_AGE_MILLISECS. Callers pass 86400000 ms (one day) normally and 0 while a track info
	 * dialog is showing or being fetched. The reply arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxCacheAge)
	{
		Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.action.LOAD", null, this, Audio226281_PlaylistManager.class);
		intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(intent);
	}

	/**
	 * Fills the trackInfo fields that onPrepareDialog copies into the track info dialog and
	 * onSaveInstanceState persists. Album, artist and year are always set to empty strings here,
	 * so their rows stay hidden. With real metadata the title becomes the item title, two line
	 * separators and the song title, for example Radio, a blank line, then Song; the shoutcast
	 * text is five lines: online status, current and unique listeners, peak listeners, max
	 * listeners and bitrate.
	 */
	private void applyTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		String title = "";
		String artist = "";
		String album = "";
		String year = "";
		String shoutcast = "";
		String description = "";

		// The comparison is by reference against StreamMetadata.empty(), so only a distinct
		// metadata object counts as real metadata.
		if ((metadata != null) && (metadata != StreamMetadata.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			String songTitle = metadata.getStreamTitle();
			// Relies on getStreamTitle returning a non-null string, since length() is called on it
			// directly.
			boolean hasSongTitle = (songTitle.length() > 0);

			//
			// Put the item title on the first line,
			// then a blank line before the song title.
			//
			title = item.title;

			if (hasSongTitle)
			{
				title = title + lineSeparator + lineSeparator + songTitle;
			}

			shoutcast = (metadata.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
				lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
				lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
				lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
				lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			title = item.title;
		}

		description = item.description;

		trackInfoTitle = title;
		trackInfoAlbum = album;
		trackInfoArtist = artist;
		trackInfoYear = year;
		trackInfoShoutcast = shoutcast;
		trackInfoDescription = description;
	}

	/**
	 * Called from the fetch listeners once track info is ready. The pending fields are cleared at
	 * once so a later cancel or save no longer sees a running fetch. The dialog work is posted to
	 * the handler created in the constructor, so it runs on the activity's thread.
	 * showingTrackInfo is set before showDialog because onPrepareDialog fills the views only while
	 * it is true.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		pendingInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					applyTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * The track info has arrived, so the fetch is over: the task and its item are dropped.
	 */
	void clearTrackInfo()
	{
		pendingInfoTask = null;
		pendingItem = null;
	}

	/**
	 * New track info starts scrolled to the top; onPrepareDialog shows the fields.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the info dialog of an earlier track, so that the next one is laid out afresh.
	 */
	void updateTrackInfoLayout()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * True for any non-null uri except the last stream whose status fetch came back empty; that
	 * uri is then shown directly instead of being fetched again.
	 */
	private boolean hasNewHtml(String uri)
	{
		return (uri != null) && (uri.equals(lastBadHtml) == false);
	}

	/**
	 * A track counts as cached on disk only while the cache service is bound and a file exists at
	 * the path it reports for the uri; null or empty uris never count.
	 */
	private boolean hasCachedFile(String uri)
	{
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getItemPath(uri)).exists();
	}

	/**
	 * WRITE_SETTINGS is a special grant only from API 23 (M); older versions always report true,
	 * so the settings dialog is never shown there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Called from onPause and before a refresh. Stores the first fully visible row, or 0 when
	 * there is none (NO_POSITION), so refreshAdapter can scroll back to it, plus the player state
	 * name and current index when a playlist exists. These keys go to the activity-private
	 * preferences from getPreferences, not the named file that holds shuffle and repeat modes;
	 * commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisibleCompletelyItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleCompletelyItem == RecyclerView.NO_POSITION)
			{
				firstVisibleCompletelyItem = 0;
			}

			//
			// Remember the list position so the list reopens where the user left it.
			//
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt(PREFERENCES_KEY_SCROLL_POSITION, firstVisibleCompletelyItem);

					if (playlist != null)
					{

						editor.putString(PREFERENCES_KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREFERENCES_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares by content, not identity, so the service counts as playing this playlist even when
	 * it holds a separate Playlist object with the same tracks. Button state, the seek bar and the
	 * service receiver are all gated on this.
	 */
	private boolean isPlayingPlaylist()
	{
		return (playerService != null) && (playlist != null) && playlist.isSameAs(playerService.getPlaylist());
	}

	/**
	 * If no TelephonyManager is returned the device is assumed to have telephony; only
	 * PHONE_TYPE_NONE counts as no phone, which hides the ringtone menu entry and blocks setting a
	 * ringtone.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasTelephony;
	}

	/**
	 * refreshItem exists only after onCreateOptionsMenu has run. If it is not there yet,
	 * startProgressWhenReady records the request and onCreateOptionsMenu calls this again once the
	 * item is found; the flag is also kept in the instance state across recreation.
	 */
	private void showRefreshItem()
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
	 * Always clears the deferred request, so a hide that comes before the menu exists cancels an
	 * earlier show.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.a(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * While the player is paused the current-time text blinks through blinkTicker; stopBlinking
	 * also forces the text visible so it never stays hidden mid-blink.
	 */
	private void startBlinking()
	{
		if (blinkTicker != null)
		{
			blinkTicker.start();
		}
	}

	private void stopBlinking()
	{
		if ((blinkTicker != null) && (timeCurrentView != null))
		{
			blinkTicker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Re-reads both modes from preferences and recolours the indicators; called after the player
	 * connects and after a playlist arrives from the manager.
	 */
	private void applyModes()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is playing this playlist, so a different list playing in the service still shows
	 * play here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Used for the Stopped state: zeroes the progress and the current time but leaves the total
	 * time as it was.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Re-syncs the whole music bar with the service. The seek bar is looked up on every call
	 * because onStop clears the cached reference. It is disabled unless the service plays this
	 * playlist; otherwise max becomes the duration, a position or duration of -1 shows 0:00, and
	 * while playing progressUpdater is scheduled one second later. The listener is reinstalled
	 * each call and seeks only on user drags; if another list starts meanwhile, a drag only moves
	 * the time text.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((playerService == null) || (isPlayingPlaylist() == false))
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);

				if (playerService.hasCurrentTrack())
				{
					seekBar.setMax(playerService.getDuration());

					// trackTitleView is nulled by playTrackAt and onStop, so the title is taken
					// from the service only after one of those.
					if (trackTitleView == null)
					{
						setTrackTitle(playerService.getCurrentTitle());
					}

					int currentPosition = playerService.getPosition();

					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = playerService.getDuration();

					if (totalTime != -1)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (playerService.isPlaying())
					{
						// From here progressUpdater keeps rescheduling itself while playback
						// continues.
						seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						//
						// Seek only when the change comes from the user.
						//
						if (fromUser && (playerService != null))
						{
							if (isPlayingPlaylist())
							{
								playerService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(playerService.isPlaying());
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

	/**
	 * Views are looked up lazily and may be absent if the music bar stub did not inflate; the call
	 * then does nothing.
	 */
	private void setCurrentTime(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * statusText is kept even when the view is missing, so the title is saved with the instance
	 * state and restored in onCreate.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Starts playback of a row. The activity's playlist cursor moves first, the item is fetched
	 * from the adapter to confirm the row exists, then the service gets this playlist with
	 * autoplay off and a play intent carrying TRACK_INDEX. Without a service reference nothing is
	 * sent. recycler must already be set, which onCreate does before any playlist can be shown.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem selectedItem = null;

		if (playlistAdapter != null)
		{
			selectedItem = (AudioItem)playlistAdapter.getItem(trackIndex);
		}

		if (selectedItem != null)
		{
			if (playerService != null)
			{
				playerService.setPlaylist(playlist);
				playerService.trackIndex = 0;
				playerService.setAutoPlay(false);

				Intent startIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				startIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX", trackIndex);

				startService(startIntent);
				// Dropping the cached title view makes the next updateSeekBar take the title from
				// the service.
				trackTitleView = null;

				// serviceBindRequested stops onStart from binding again while this bind is
				// pending; when the connection arrives, onServiceConnected calls updateSeekBar
				// itself.
				if (serviceBound == false)
				{
					serviceBindRequested = true;
					bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					//
					// Service is already bound so we need to update the timer ourself.
					//
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays. The builder carries
	 * no tracks, only the key, modes and owner class, and is handed over through the manager's
	 * static setCurrentPlaylist before the intent goes out. SAVE_AFTER_EXPANDING makes the manager
	 * save the result, which is why the PLAYLIST_EXPANDED handler does not save. The refresh item
	 * stays shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio226281_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

		// Same key string as the one built in onCreate for the non-expandable case:
		// Audio226281/playlist_706532_633959_226281.
		playlistBuilder.playlistId = "Audio226281/" + "playlist_" + "706532_633959_226281";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();

		Audio226281_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio226281_track_files);
		intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio226281_track_titles);
		intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio226281_track_descriptions);
		intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio226281_track_types);
		intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshItem();
	}

	/**
	 * Attaches the playlist to the list, creating the adapter on first use and only swapping its
	 * playlist afterwards, then scrolls to the row saved by savePlaybackState. The saved row is
	 * restored on every call, including after a refresh.
	 */
	private void refreshAdapter()
	{
		if (recycler != null)
		{
			if (recycler.getAdapter() == null)
			{
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio226281));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			//
			// Scroll back to the saved list position.
			//
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				int scrollPosition = prefs.getInt(PREFERENCES_KEY_SCROLL_POSITION, 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(scrollPosition);
				}
			}

			// With a refresh pending, playback restarts at row 0 when the service has finished, or
			// is paused on different content; a service already busy with this list is left alone.
			// The flag is cleared once this check has run with a service present.
			if (refreshPending && (playlist != null) && (playerService != null))
			{
				boolean isSamePlaylist = playlist.isSameAs(playerService.getPlaylist());

				if (playerService.isStopped() || (playerService.isPaused() && (isSamePlaylist == false)))
				{
					playTrackAt(0);
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the icon and use inactiveColor; SHUFFLE keeps the current
	 * drawable and only switches the tint to activeColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's. The activity's
	 * list is reshuffled whenever SHUFFLE is chosen; the service's list only when its queue
	 * differs from the activity's or the activity has none. The mode name is committed to the
	 * named AudioActivity preferences file that getShuffleMode reads, and the toast shows only
	 * when text is given, which the options menu never passes.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist playlistPlayerService = null;

		if (playerService != null)
		{
			playlistPlayerService = playerService.getPlaylist();
		}

		if (playlistPlayerService != null)
		{
			playlistPlayerService.shuffleMode = shuffleMode;

			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? (playlistPlayerService.hasSameOrder(playlist) == false) : true))
			{
				playlistPlayerService.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		final SharedPreferences prefs = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREFERENCES_KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0))
		{
			showToast(toast);
		}
	}

	/**
	 * OFF uses the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
	 * activeColor, and ALL_TRACKS the plain icon in activeColor; the last setColorFilter call
	 * decides the tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Mirrors setShuffleMode: the service and the activity's playlist receive the mode, the icon
	 * is updated, and the mode name is committed to the same named preferences file.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if (playerService != null)
		{
			playerService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		final SharedPreferences prefs = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(PREFERENCES_KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0))
		{
			showToast(toast);
		}
	}

	/**
	 * The stored preference wins, with OFF as the default name when none is stored. Enum.valueOf
	 * never returns null and throws IllegalArgumentException for an unknown name, so the fallbacks
	 * below are reached only if getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		final SharedPreferences prefs = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFERENCES_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (playerService != null)
			{
				repeatMode = playerService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode with SEQUENTIAL as the default; a stored name that is not a
	 * ShuffleMode constant throws.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		final SharedPreferences prefs = getSharedPreferences("com.obvador.pikatanruakruak.ampuhmp3.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFERENCES_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (playerService != null)
			{
				shuffleMode = playerService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Hands the current playlist to the manager through its static field, then asks it to write
	 * PLAYLIST_FILENAME; a PLAYLIST_SAVED broadcast follows. onStop skips this while the manager
	 * reports it is already saving.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.action.SAVE", null, this, Audio226281_PlaylistManager.class);
		intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio226281_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Callers pass one click listener that must handle each DialogInterface button constant, plus
	 * a cancel listener; both sound-flow callers reset the parked request in every case except the
	 * positive button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A single Toast is reused and given new text, so quick mode changes replace the message
	 * instead of queuing new toasts. Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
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

	/**
	 * Reconciles a freshly loaded or expanded playlist with the service. The parameter shadows the
	 * field; callers assign the field first, so both name the same object. If the service holds no
	 * playlist, the new one is simply handed over. If it holds different content, the method
	 * returns without touching the service, which keeps its own list. For the same content, the
	 * cursor follows the playing track and the player state is copied before setPlaylist.
	 */
	private void applyPlaylistToService(Playlist playlist)
	{
		if (playerService != null)
		{
			if (playlist != null)
			{
				Playlist playlistPlayerService = playerService.getPlaylist();

				if (playlistPlayerService != null)
				{
					// Called whenever the service already has a playlist, before the content
					// check, so it happens even when the method returns early.
					Playlist.prepareCompare();

					if (playlistPlayerService.isIdenticalTo(this.playlist) == false)
					{
						if (playlistPlayerService.isSameAs(playlist) == false)
						{
							return;
						}

						//
						// Grab the current index from the service's playlist and check that
						// it still points at the track the service is playing.
						//
						int currentIndex = playlistPlayerService.getCurrentIndex();

						// Example: the service plays b.mp3 but its own cursor is -1 or points at
						// another track. The playing item is looked up in the new list, first as
						// an item, then by uri; found at row 3, the new list's cursor becomes 3.
						// Not found gives -1, which isValidIndex rejects, so the cursor stays
						// where it was.
						if ((currentIndex == -1) || (AudioItem.isSameTrack(playlistPlayerService.getItem(currentIndex), playerService.getCurrentItem()) == false))
						{
							//
							// Find the current index in the new playlist.
							//
							AudioItem currentItem = playerService.getCurrentItem();

							if (currentItem != null)
							{
								int index = playlist.indexOf(currentItem);

								if (index == -1)
								{
									currentIndex = playlist.indexOf(currentItem.url);
								}
								else
								{
									currentIndex = index;
								}
							}
							else
							{
								currentIndex = -1;
							}
						}

						if (playlist.isValidIndex(currentIndex))
						{
							playlist.setCurrentIndex(currentIndex);
						}
					}

					// Copied so savePlaybackState stores the service's real state together with
					// this playlist.
					playlist.playbackState = playerService.getPlaybackState();
				}

				playerService.setPlaylist(playlist);
				playerService.trackIndex = 0;
			}
		}
	}

	//
	// OnClickListener implementation.
	//
	@Override
	public void onClick(View v)
	{
		// Music bar clicks. Play and pause need a service reference; play hands over the playlist
		// and resumes at its current row, or row 0 without a playlist. Prev and next go to the
		// service only when it plays this playlist; otherwise they just move the activity's cursor
		// and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles
		// OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
		if (v != null)
		{
			final int id = v.getId();

			if (id == R.id.play)
			{
				if (playerService != null)
				{
					// This playlist is always pushed first, so play switches the service over even
					// when it was playing another list.
					playerService.setPlaylist(playlist);
					playerService.trackIndex = 0;

					Intent startIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					startIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);
					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (playerService != null)
				{
					Intent startIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService(startIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (playerService != null)
				{
					Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent startIntent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
					startService(startIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter playlistAdapter = recycler.getAdapter();

					if (playlistAdapter != null)
					{
						playlistAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent startIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
					startService(startIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter playlistAdapter = recycler.getAdapter();

					if (playlistAdapter != null)
					{
						playlistAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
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

	//
	// ItemClickListener implementation.
	//
	@Override
	public final void onItemClick(int trackIndex)
	{
		// Row taps from PlaylistAdapter; negative indices are ignored.
		if (trackIndex >= 0)
		{
			playTrackAt(trackIndex);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	//
	// ContextMenuListener implementation.
	//
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each menu item's id is the playlist row and its group id the action, which is how
		// onContextItemSelected recovers both. The track info entry needs a non-null item, the
		// ringtone entry needs telephony, and the show flags, all true from the constructor, gate
		// the rest.
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);

				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (showRingtoneOption && hasTelephony())
				{
					menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}

				if (showNotificationOption)
				{
					menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
				}

				if (showAlarmOption)
				{
					menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (showShareOption)
				{
					menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio226281_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	//
	// ActionBarActivity overrides.
	//
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the write-settings screen returns, access is checked directly rather than through
		// resultCode. If granted and a request is parked, the flow continues into the storage step
		// with the same code and row; otherwise the parked request is dropped. Every request code
		// is still passed to the superclass.
		if (requestCode == CODE_WRITE_SETTINGS_PERMISSION)
		{
			boolean granted = canWriteSettings();

			if (granted)
			{
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
				{
					ensureStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		// Item ids are playlist rows set in onCreateItemContextMenu; an id of -1 goes straight to
		// the superclass, as do unknown groups through the default case.
		int playlistIndex = item.getItemId();

		if (playlistIndex != -1)
		{
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(playlistIndex);

						if (selectedItem != null)
						{
							selectedItem.source.isLive();

							// The item is parked before the progress dialog opens because
							// onPrepareDialog for DIALOG_TRACK_INFO_PROGRESS reads pendingItem to
							// start the fetch.
							pendingItem = selectedItem;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_RINGTONE:
				{
					if (showRingtoneOption)
					{
						// Write-settings access is secured before the storage permission, and only
						// then can setAsRingtoneOrSound run; the notification and alarm cases
						// below follow the same two-step order.
						if (canWriteSettings())
						{
							ensureStoragePermission(REQUEST_RINGTONE, playlistIndex);
						}
						else
						{
							showBindWriteSettingsDialog(REQUEST_RINGTONE, playlistIndex);
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				{
					if (showNotificationOption)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(REQUEST_NOTIFICATION_SOUND, playlistIndex);
						}
						else
						{
							showBindWriteSettingsDialog(REQUEST_NOTIFICATION_SOUND, playlistIndex);
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_ALARM_SOUND:
				{
					if (showAlarmOption)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(REQUEST_ALARM_SOUND, playlistIndex);
						}
						else
						{
							showBindWriteSettingsDialog(REQUEST_ALARM_SOUND, playlistIndex);
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_SHARE:
				{
					if (showShareOption)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(playlistIndex);

							if (selectedItem != null)
							{
								String description = describeTrack(selectedItem);

								if (description.length() == 0)
								{
									//
									// Couldn't figure anything out about the track, so use a default description.
									//
									description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}

								// A plain-text ACTION_SEND lets the user pick any app that accepts
								// shared text.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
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

						if (intent != null)
						{
							startActivity(intent);
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_PLAY:
				{
					playTrackAt(playlistIndex);

					getEventName();
					getActivityTitleForAnalytics();

					break;
				}

				case CONTEXT_MENU_GROUP_RESUME_PLAY:
				{
					playTrackAt(playlistIndex);

					getEventName();
					getActivityTitleForAnalytics();

					break;
				}

				case CONTEXT_MENU_GROUP_PAUSE:
				{
					if (playerService != null)
					{
						if (playlist != null)
						{
							boolean isSamePlaylist = playlist.isSameAs(playerService.getPlaylist());

							if (isSamePlaylist && playlist.isCurrentIndex(playlistIndex))
							{
								// Pause acts only when the service plays this playlist and the row
								// is playable; autoplay is switched off before the pause intent is
								// sent, and the stop case below works the same way.
								playerService.trackIndex = 0;
								playerService.setAutoPlay(false);

								//
								// Send a pause message.
								//
								Intent startIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
								startService(startIntent);
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_STOP:
				{
					if (playerService != null)
					{
						if (playlist != null)
						{
							boolean isSamePlaylist = playlist.isSameAs(playerService.getPlaylist());

							if (isSamePlaylist && playlist.isCurrentIndex(playlistIndex))
							{
								playerService.trackIndex = 0;
								playerService.setAutoPlay(false);

								//
								// Send a stop message.
								//
								Intent startIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
								startService(startIntent);
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_STOP_RESET:
				{
					if (playerService != null)
					{
						if (playlist != null)
						{
							boolean isSamePlaylist = playlist.isSameAs(playerService.getPlaylist());
							boolean changed = false;

							// When this playlist is playing, the service seeks to 0 and the cached
							// size is reset to 0; otherwise only the cached size is reset, which
							// needs the cache service. The list is redrawn only if one of these
							// happened.
							if (isSamePlaylist && playlist.isCurrentIndex(playlistIndex))
							{
								playerService.trackIndex = 0;
								playerService.setAutoPlay(false);
								playerService.seekTo(0);

								if (cacheService != null)
								{
									cacheService.setItemSize(playlist.getUrl(playlistIndex), 0);
								}

								changed = true;
							}
							else if (cacheService != null)
							{
								cacheService.setItemSize(playlist.getUrl(playlistIndex), 0);
								changed = true;
							}

							if (changed)
							{
								RecyclerView.Adapter playlistAdapter = recycler.getAdapter();

								if (playlistAdapter != null)
								{
									playlistAdapter.notifyDataSetChanged();
								}
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_DOWNLOAD_PLAY:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(playlistIndex);

						if (selectedItem != null)
						{
							if (selectedItem.isRemote())
							{
								if (selectedItem.source.isLive() == false)
								{
									// With the cache service bound the download starts directly;
									// otherwise a DOWNLOAD intent starts AudioCacheService with
									// the uri and AUTOPLAY true. The plain download case differs
									// only in passing false.
									if (cacheService != null)
									{
										cacheService.downloadAudio(selectedItem.url, false, true);
									}
									else
									{
										Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", selectedItem.url);
										intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY", true);
										startService(intent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(playlistIndex);

						if (selectedItem != null)
						{
							if (selectedItem.isRemote())
							{
								if (selectedItem.source.isLive() == false)
								{
									if (cacheService != null)
									{
										cacheService.downloadAudio(selectedItem.url, false, false);
									}
									else
									{
										Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", selectedItem.url);
										intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL:
				{
					if (playlist != null)
					{
						// Cancelling needs the bound cache service; without it this choice does
						// nothing, unlike download and delete, which fall back to an intent.
						if (cacheService != null)
						{
							AudioItem selectedItem = playlist.getItem(playlistIndex);

							if (selectedItem != null)
							{
								cacheService.cancelDownload(selectedItem.url);
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_DELETE:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(playlistIndex);

						if (selectedItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteAudio(selectedItem.url);
							}
							else
							{
								Intent intent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI", selectedItem.url);
								startService(intent);
							}
						}
					}

					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			// Any recognised group counts as handled, even when its preconditions failed and
			// nothing happened.
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters here: the music bar stub is inflated before its buttons are looked up,
		// recycler and layoutManager exist before refreshAdapter can run, and saved state is
		// restored before choosing how to obtain the playlist, because showingTrackInfo and
		// pendingItem decide the cache age.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio226281_activity_title);

		ViewStub musicBar = (ViewStub)findViewById(R.id.music_controls);

		if (musicBar != null)
		{
			musicBar.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			musicBar.setInflatedId(View.NO_ID);

			View musicBarView = musicBar.inflate();

			if (musicBarView == null)
			{
				musicBar.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// -1 means not yet resolved; the constructor sets it and it is replaced once here.
		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean isGettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);

			lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_7_HTML);

			// A non-null item means a track info fetch was under way when the state was saved.
			pendingItem = savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
			isGettingTrackInfo = (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
		}

		// refreshPending starts false on every creation; refreshAdapter and onServiceConnected
		// check it.
		refreshPending = false;

		//
		// Load or build the playlist unless the playlist manager is already loading it.
		//
		if (Audio226281_PlaylistManager.isLoading(this) == false)
		{
			// An expandable playlist is loaded from the saved file, falling back to expansion when
			// PLAYLIST_NOT_LOADED arrives; otherwise it is built synchronously from the four
			// resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio226281_track_types, R.array.Audio226281_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms (one day) as the normal cache age; 0 while a track info dialog is
				// showing or being fetched.
				loadPlaylist((showingTrackInfo == false) && (isGettingTrackInfo == false) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

				playlistBuilder.playlistId = "Audio226281" + "/" + "playlist_" + "706532_633959_226281";
				playlistBuilder = playlistBuilder.addResources(this, R.array.Audio226281_track_files, R.array.Audio226281_track_titles, R.array.Audio226281_track_descriptions, R.array.Audio226281_track_types);

				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();

				playlist = playlistBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is already loading, the receivers will deliver the result; on a
			// fresh start the expandable flags are computed here because no saved state supplies
			// them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio226281_track_types, R.array.Audio226281_track_files);
				needRefreshAction = playlistExpandable;
			}

			//
			// Make sure the refresh item is showing.
			//
			if (Audio226281_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);

		//
		// Grab the display rotation.
		//
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the active colour from the toolbar theme;
		// onToolbarSwatchReady may later replace it.
		applyThemeColors(-1);
	}

	@Override
    protected Dialog onCreateDialog(final int id)
    {
        // Managed dialogs are created once per id and reused until removed, while onPrepareDialog
        // refreshes them before each showing. The progress dialog's cancel aborts the fetch task;
        // the info dialog's view is kept in trackInfoView so onPrepareDialog and
        // onSaveInstanceState can reach its children, and both its button and its cancel clear
        // showingTrackInfo.
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                	public void onCancel(DialogInterface dialog)
                    {
                        // Cancel acts only while a fetch task is still recorded; the progress
                        // dialog is removed so the next request creates a fresh one.
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                break;

            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new
                	android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
				break;
        }

        return dialog;
    }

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
		{
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only when the refresh action is needed, and a show requested earlier
		// through startProgressWhenReady is applied now that the item exists.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		// The pending fetch is cancelled and its item dropped; playerService is cleared only here,
		// so it keeps its last value between onStop and onDestroy.
		super.onDestroy();

		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}

		pendingItem = null;

		// The blink of a paused track ends with the screen.
		if (blinkTicker != null)
		{
			blinkTicker.stop();
		}
		playerService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				String description = "";

				// Share text prefers the live service title, skipped when it equals the no_track
				// string, and appends the playing item's uri when remote; without a service track
				// it describes the playlist's current item, and the default app title is the last
				// resort.
				if ((playerService != null) && playerService.hasCurrentTrack())
				{
					String title = playerService.getCurrentTitle();

					if ((title != null) && (title.length() > 0) && title.equals(getString(R.string.no_track)) == false)
					{
						description = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = playerService.getCurrentItem();

					if ((currentItem != null) && currentItem.isRemote())
					{
						if (description.length() > 0)
						{
							description = description + " ";
						}

						description = description + currentItem.url;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					description = describeTrack(playlist.getCurrentItem());
				}

				//
				// Couldn't figure anything out about the stream, so use a default description.
				//
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);

				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (playerService != null)
				{
					Intent startIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(startIntent);
				}

				handled = true;
				break;
			}

			// The list position is saved first because refreshAdapter scrolls back to it once the
			// expanded playlist arrives.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			// The shuffle items leave handled false, so the superclass also receives them after
			// the mode is applied.
			case R.id.shuffle_mode_on:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat items are applied and reported handled only when a playlist exists; otherwise
			// the superclass gets them.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}

				break;
			}

			// This item always shows the no_current_track toast, whatever is playing.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;

				break;
			}
		}

		if (handled == false)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause()
	{
		// Each pause stores the list row and playback state; retainingInstance is reset here and
		// set again by onRetainCustomNonConfigurationInstance during a configuration change.
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // For DIALOG_TRACK_INFO the five sections follow one rule: a non-empty value shows its
        // heading, divider and text, while an empty or null one hides all three; an empty title
        // shows track_has_no_title instead. For DIALOG_TRACK_INFO_PROGRESS, preparing the progress
        // dialog is what starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null)
                    {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeader != null)
                        {
                            artistHeader.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeader != null)
                        {
                            artistHeader.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeader != null)
                        {
                            albumHeader.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeader != null)
                        {
                            albumHeader.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeader != null)
                        {
                            yearHeader.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeader != null)
                        {
                            yearHeader.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeader != null)
                        {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeader != null)
                        {
                            shoutcastHeader.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeader != null)
                        {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

							// Posted so the scroll happens after the dialog lays out; it restores
							// the offset saved in onSaveInstanceState, or 0 for a newly opened
							// dialog.
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scroll != null)
							{
								scroll.post(new Runnable() {
									@Override
									public void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
                        }
                    }
                    else
                    {
                        if (descriptionHeader != null)
                        {
                            descriptionHeader.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
		else if (id == DIALOG_TRACK_INFO_PROGRESS)
		{
			// Three fetch paths: live streams read their status page unless the uri is the
			// remembered bad one, local tracks open an asset descriptor, and other tracks are
			// fetched remotely. A stream shows the metadata read from its status page, a local
			// track the tags read from its file, and the other paths end in showTrackInfo with
			// empty metadata; each removes the progress dialog.
			final AudioItem selectedItem = pendingItem;

			if (selectedItem != null)
			{
				if (selectedItem.source.isLive())
				{
					if (hasNewHtml(selectedItem.url))
					{
						// Kept in pendingItem so it is saved with the instance state while the
						// fetch runs.
						pendingItem = selectedItem;

						MetadataFetchTask.Listener fileFetchListener = new MetadataFetchTask.Listener() {

							@Override
							public void onPostExecute(StreamMetadata content)
							{
								//
								// Remember a stream whose status page could not be read
								// so it isn't fetched again.
								//
								if ((content == null) || (content == StreamMetadata.empty()))
								{
									lastBadHtml = selectedItem.url;
								}

								showTrackInfo(selectedItem, content);
							}

						};

						MetadataFetchTask task = new MetadataFetchTask(fileFetchListener);
						pendingInfoTask = task;
						task.execute(new String[] { selectedItem.url });
					}
					else
					{
						showTrackInfo(selectedItem, StreamMetadata.empty());
					}
				}
				else
				{
					pendingItem = selectedItem;

					RemoteInfoTask.Listener fileFetchListener = new RemoteInfoTask.Listener() {

						@Override
						public void onPostExecute(RemoteInfoCache.CacheItem content)
						{
							showTrackInfo(selectedItem, StreamMetadata.empty());
						}

					};

					if (selectedItem.isLocalAsset())
					{
						AssetInfoTask task = new AssetInfoTask(new Audio226281_TrackInfoCallback(this, selectedItem));
						pendingInfoTask = task;

						try
						{
							//
							// Local track, opened from the app's assets.
							//
							String filename = selectedItem.url;
							// Assets are addressed relative to the playlist folder: folder music
							// and uri a.mp3 give music/a.mp3, and a null or empty folder leaves
							// the uri as it is, as does a playlist not loaded yet.
							String folder = playlist != null ? playlist.folder : null;

							if ((folder != null) && ("".equals(folder) == false))
							{
								filename = folder + "/" + filename;
							}

							// openFd throws an IOException for a missing asset or one stored
							// compressed; the catch below then shows the dialog from the item's
							// own fields.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// The catch path clears the pending state itself and opens the info
							// dialog directly, the same steps showTrackInfo posts.
							pendingInfoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
										applyTrackInfo(selectedItem, StreamMetadata.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(fileFetchListener);
						pendingInfoTask = task;
						task.execute(new String[] { selectedItem.url });
					}
				}
			}
			else
			{
				// With no pending item the progress dialog is dismissed and the track-removed
				// message is shown.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);

							showToast(getString(R.string.error_track_has_been_removed));
						}
					});
				}
			}
		}
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries matching the stored modes each time the menu opens. Any
		// shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and an unknown repeat mode
		// checks repeat_mode_off.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeMenuItem != null)
		{
			SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();

			if (shuffleModeMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				shuffleMode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE);

				int subMenuItemId = -1;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					subMenuItemId = R.id.shuffle_mode_off;
				}
				else if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
					subMenuItemId = R.id.shuffle_mode_on;
				}

				MenuItem checkMenuItem = shuffleModeMenu.findItem(subMenuItemId);

				if (checkMenuItem != null)
				{
					checkMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenuItem != null)
		{
			SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();

			if (repeatModeMenu != null)
			{
				int subMenuItemId = -1;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						subMenuItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;

					default:
						subMenuItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem checkMenuItem = repeatModeMenu.findItem(subMenuItemId);

				if (checkMenuItem != null)
				{
					checkMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The row comes from pendingItemIndex, parked by ensureStoragePermission. A denied or
		// empty result does nothing, and the parked request is cleared after every code, including
		// ones passed to the superclass.
		switch (requestCode)
		{
			case REQUEST_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;

			case REQUEST_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;

			case REQUEST_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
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
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return. The manager's stored status picks the
		// path: EXPANDED expands again, SAVED reloads with the one-day cache age, and any other
		// status does nothing.
		if (playlistExpandable)
		{
			AdLoader.onActivityRestart();

			PlaylistStatus status = Audio226281_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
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
		// Set during configuration changes and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Everything onCreate restores is written here under the INSTANCE_ keys. The dialog's
		// scroll offset is read only while it is showing; otherwise no offset is written and
		// onCreate reads 0.
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(INSTANCE_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scroll = trackInfoView.findViewById(R.id.scrollview);

                if (scroll != null)
                {
					trackInfoScrollY = scroll.getScrollY();
                    outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(INSTANCE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(INSTANCE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Binding happens once: serviceBindRequested blocks a repeat until onStop resets both
		// flags, and the bind intent carries the START action and PLAYER_TYPE 0. Each receiver is
		// registered only when its field is null, and onStop unregisters and nulls it, keeping
		// registrations paired. updateSeekBar runs before the service connects, so the seek bar
		// starts disabled unless a reference remains from earlier.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if ((serviceBound == false) && (serviceBindRequested == false))
		{
			serviceBindRequested = true;

			Intent startIntent = new Intent("com.obvador.pikatanruakruak.ampuhmp3.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);

			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service keeps this screen's download records in its own cache file.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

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
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving. Unbinding also
		// clears serviceBindRequested so onStart binds again, but playerService keeps its
		// reference until onDestroy. Cached title and seek bar views are dropped and looked up
		// again later, and hideRefreshItem also cancels any deferred refresh display.
		if (playlistExpandable)
		{
			if (Audio226281_PlaylistManager.isSaving(this) == false)
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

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

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int bestColor)
	{
		// -1 means no vibrant colour, so the music bar keeps its background. applyThemeColors then
		// recolours all controls, falling back to the theme when bestColor is -1, and resets the
		// shuffle and repeat indicators to inactiveColor.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;

			LinearLayout musicBar = (LinearLayout)findViewById(R.id.music_controls);

			if (musicBar != null)
			{
				musicBar.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(bestColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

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
		// navigationHelper is static, so one checker is shared by every instance of this activity.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyThemeColors(int primaryColor)
	{
		// Picks activeColor from the argument, or from the toolbar theme style when it is -1; if
		// no style is found the previous activeColor stays. inactiveColor starts equal to
		// activeColor and is then resolved from the same style with activeColor as the second
		// argument. Controls and time texts get activeColor and the shuffle and repeat indicators
		// inactiveColor, so applyModes must run afterwards to show an active mode.
		if (primaryColor == -1)
		{
			int styleRes = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);

			if (styleRes != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, styleRes));
			}
		}
		else
		{
			activeColor = primaryColor;
		}

		inactiveColor = activeColor;

		int styleRes = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);

		if (styleRes != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, styleRes), activeColor);
		}

		ImageView button;
		button = (ImageView)findViewById(R.id.play);

		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.pause);

		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text;
		text = (TextView)findViewById(R.id.track_title);

		if (text != null)
		{
			text.setTextColor(activeColor);
		}

		text = (TextView)findViewById(R.id.time_current);

		if (text != null)
		{
			text.setTextColor(activeColor);
		}

		button = (ImageView)findViewById(R.id.prev);

		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.next);

		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);

		if (text != null)
		{
			text.setTextColor(activeColor);
		}
	}

	/**
	 * Request code for the write-settings screen opened with startActivityForResult and checked in
	 * onActivityResult.
	 */
	private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Context menu group ids select the action; the item id carries the playlist row.
	 */
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;

	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;

	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CANCEL = 13;

	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_PLAY = 11;

	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;

	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;

	private static final int CONTEXT_MENU_GROUP_PLAY = 14;

	private static final int CONTEXT_MENU_GROUP_RESUME_PLAY = 15;

	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;

	private static final int CONTEXT_MENU_GROUP_SHARE = 4;

	private static final int CONTEXT_MENU_GROUP_STOP = 17;

	private static final int CONTEXT_MENU_GROUP_STOP_RESET = 18;

	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Ids for the managed dialogs built in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Bundle keys for the state written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String INSTANCE_LAST_BAD_7_HTML = "LastBad7Html";

	private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String INSTANCE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

	private static final String INSTANCE_STATUS_TEXT = "StatusText";

	private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";

	/**
	 * File name passed to the playlist manager for both loading and saving.
	 */
	private static final String PLAYLIST_FILENAME = "Audio226281_playlist.json";

	/**
	 * Keys for the activity-private preferences written by savePlaybackState and read by
	 * refreshAdapter.
	 */
	private static final String PREFERENCES_KEY_CURRENT_TRACK = "currentTrack";

	private static final String PREFERENCES_KEY_PLAYER_STATE = "playerState";

	/**
	 * Keys for the shuffle and repeat mode names in the named AudioActivity preferences file.
	 */
	private static final String PREFERENCES_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String PREFERENCES_KEY_REPEAT_MODE = "REPEAT_MODE";

	private static final String PREFERENCES_KEY_SCROLL_POSITION = "listIndex";

	/**
	 * Milliseconds between progressUpdater ticks.
	 */
	private static final long PROGRESS_INTERVAL = 1000;

	/**
	 * Permission request codes; they share values with the first context menu groups but are used
	 * only with requestPermissions and the pending fields.
	 */
	private static final int REQUEST_ALARM_SOUND = 3;

	private static final int REQUEST_NOTIFICATION_SOUND = 2;

	private static final int REQUEST_RINGTONE = 1;

	private static AndromoActivity.ParentActivityChecker navigationHelper = new AndromoActivity.ParentActivityChecker();

	private int activeColor;

	private boolean cacheBound;

	private AudioCacheService cacheService;

	private MetadataLoader cacheObserver;

	private CacheSyncTask cacheSyncTask;

	private int displayRotation;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private MenuItem refreshItem;

	private boolean needRefreshAction;

	private boolean refreshPending;

	private int inactiveColor;

	AudioItem pendingItem;

	private boolean playlistExpandable;

	private Toast toast;

	private int toolbarColor;

	/**
	 * Sound request and row parked while a permission dialog or the settings screen is open; -1
	 * means none.
	 */
	private int pendingRequestCode;

	private int pendingItemIndex;

	/**
	 * The running track info fetch, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	TrackInfoTask pendingInfoTask;

	private boolean retainingInstance;

	/**
	 * serviceBound turns true in onServiceConnected; serviceBindRequested is set when bindService
	 * is called, so a bind in flight is not repeated.
	 */
	private boolean serviceBound;

	private boolean serviceBindRequested;

	private boolean showAlarmOption;

	private boolean showNotificationOption;

	private boolean showRingtoneOption;

	private boolean showShareAction;

	private boolean showShareOption;

	/**
	 * Records a refresh display asked for before the options menu existed.
	 */
	private boolean startProgressWhenReady;

	private String statusText;

	int appNameResId;

	private boolean blinkVisible;

	private BlinkTimer blinkTicker;

	/**
	 * Created in the constructor, so posted runnables run on the thread that created the activity.
	 */
	private final Handler handler;

	/**
	 * Written by the fetch listener and read by hasNewHtml; volatile makes the write visible
	 * across threads.
	 */
	volatile String lastBadHtml;

	private PlayerType playerMode;

	private AudioService playerService;

	private Playlist playlist;

	private Runnable progressUpdater;

	private AudioServiceReceiver audioServiceReceiver;

	private ServiceConnection cacheConnection;

	private ServiceConnection playerConnection;

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Inflated track info layout, kept so its children can be filled and its scroll offset saved.
	 */
	private View trackInfoView;
	/**
	 * Track info values shown by onPrepareDialog, set by applyTrackInfo, and carried through the
	 * instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	public Audio226281()
	{
		// Both colours start equal and are replaced by applyThemeColors in onCreate.
		activeColor = -536870913;
		blinkVisible = false;
		cacheBound = false;
		displayRotation = -1;
		handler = new Handler();
		inactiveColor = -536870913;
		needRefreshAction = false;
		pendingItem = null;
		pendingItemIndex = -1;
		pendingRequestCode = -1;
		pendingInfoTask = null;
		refreshPending = false;
		retainingInstance = false;
		playerMode = PlayerType.STREAM;
		appNameResId = -1;
		toast = null;
		trackInfoScrollY = 0;
		serviceBindRequested = false;
		serviceBound = false;
		showRingtoneOption = true;
		showNotificationOption = true;
		showAlarmOption = true;
		showShareOption = true;
		showShareAction = true;
		showingTrackInfo = false;
		playerService = null;
		cacheService = null;
		playlist = null;

		// Each tick flips the current-time text between visible and invisible; stopBlinking leaves
		// it visible.
		blinkTicker = new BlinkTimer(new Runnable() {
			@Override
			public void run()
			{
				if (timeCurrentView != null)
				{
					if (blinkVisible)
					{
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else
					{
						timeCurrentView.setVisibility(View.INVISIBLE);
					}

					blinkVisible = !blinkVisible;
				}
			}
		});

		// Points the bound cache service at this screen's own cache file as soon as it connects.
		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				ServiceBinder binder = (ServiceBinder)service;
				cacheService = (AudioCacheService) binder.serviceRef.get();
				cacheBound = true;

				cacheService.setCacheFileName("Audio226281_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;

				cacheObserver = null;
			}

		};

		playerConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				// Runs on each bind. It refreshes the music bar, blinks for a paused player, and
				// reconciles playlists: if the service holds a non-empty list with the same
				// content, the activity adopts the service's object so list highlights follow the
				// service's cursor; if the service holds none or an empty one, it receives the
				// activity's list. A different non-empty service list is left alone.
				ServiceBinder binder = (ServiceBinder)service;
				playerService = (AudioService) binder.serviceRef.get();
				serviceBound = true;

				// Initialize the seekbar, title, time displays
				updateSeekBar();

				if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}

				if ((playlist != null) && (playerService != null))
				{
					Playlist playlistPlayerService = playerService.getPlaylist();

					if (playlistPlayerService != null && playlistPlayerService.size() != 0)
					{
						if (playlist.isSameAs(playlistPlayerService))
						{
							playlist = playlistPlayerService;
							playerService.trackIndex = 0;
							playerService.setAutoPlay(false);

							RecyclerView.Adapter playlistAdapter = recycler.getAdapter();

							if (playlistAdapter != null)
							{
								((PlaylistAdapter)playlistAdapter).setPlaylist(playlistPlayerService);
							}
						}
					}
					else
					{
						playerService.setPlaylist(playlist);
						playerService.trackIndex = 0;
						playerService.setAutoPlay(false);
					}

					// A pending refresh starts row 0 once the service is available, then clears.
					if (refreshPending)
					{
						playTrackAt(0);

						refreshPending = false;
					}
				}

				applyModes();
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				serviceBound = false;
			}

		};

		// Self-rescheduling tick: while the service is playing and the seek bar reference is set,
		// it posts itself again every PROGRESS_INTERVAL. It stops once playback stops or onStop
		// clears seekBar. A position of -1 shows 0:00, and ProgressBar clamps the -1 progress into
		// range.
		progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				if (playerService != null)
				{
					if (seekBar != null)
					{
						int currentTime = playerService.getPosition();

						if (currentTime != -1)
						{
							seekBar.setProgress(currentTime);
							setCurrentTime(TimeFormatter.format(currentTime));
						}
						else
						{
							seekBar.setProgress(currentTime);
							setCurrentTime("0:00");
						}

						if (playerService.isPlaying())
						{
							seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL);
						}
					}
				}
			}

		};
	}

	/**
	 * Runs on a background thread and reads the activity's playlist, cacheService and
	 * playerService fields directly. It checks isCancelled on every row so the cancel in onStop
	 * ends it early, and only a true result on a task that was not cancelled redraws the list in
	 * onPostExecute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			//
			// Bring the cache service's item states in line with the playlist
			// and the player. Returns whether the list needs redrawing.
			//
			boolean cachingEnabled = CacheSettings.isCachingEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

			boolean updateList = false;

			if ((playlist != null) && (cacheService != null))
			{
				if (playerService != null)
				{
					boolean isSamePlaylist = playlist.isSameAs(playerService.getPlaylist());

					//
					// The item the player is on, if it plays this playlist.
					//
					AudioItem activeItem = (isSamePlaylist ? playerService.getCurrentItem() : AudioItem.empty());

					int length = playlist.size();

					for (int i = 0; i < length; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String itemUri = item.url;
							boolean isActive = item.matches(activeItem);

							if (cacheService.containsItem(itemUri))
							{
								CacheItem cacheItem = cacheService.getItem(itemUri);

								//
								// Unmark an item as cached unless its file can be found.
								//
								if (cacheItem.cached && ((cachingEnabled && hasCachedFile(itemUri)) == false))
								{
									// The cached flag survives only when caching is enabled and
									// the file exists; with caching off every cached flag is
									// cleared.
									cacheService.setItemCached(itemUri, false);
									updateList = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Only QUEUED items are downloaded, and only while auto-download
								// is on; live streams and items that cannot be cached are skipped.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									//
									// Start the download of a queued item that can be cached.
									//
									if (item.isRemote() && (item.source.isLive() == false))
									{
										cacheService.downloadAudio(item.url, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									//
									// This item isn't active, but the cache says it is. Stop it!
									//
									if ((isSamePlaylist == false) || (isActive == false))
									{
										cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
										updateList = true;
									}
								}
							}

							//
							// Give the active item the player's state.
							//
							if (isSamePlaylist && isActive)
							{
								// Streaming versus local playback decides between STREAMING and
								// PLAYING; a stopped player leaves the status unchanged here.
								if (playerService.isPlaying())
								{
									if (playerService.isStreaming())
									{
										cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
										updateList = true;
									}
									else
									{
										cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
										updateList = true;
									}
								}
								else if (playerService.isPaused())
								{
									cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				}
				else
				{
					//
					// Without a player only the cached flags are checked.
					//
					int length = playlist.size();

					for (int i = 0; i < length; ++i)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String itemUri = item.url;

							if (cacheService.containsItem(itemUri) && cacheService.getItem(itemUri).cached && ((cachingEnabled && hasCachedFile(itemUri)) == false))
							{
								cacheService.setItemCached(itemUri, false);
								updateList = true;
							}
						}
					}
				}
			}

			// Boxed because AsyncTask is used raw, with Object results.
			return new Boolean(updateList);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object updateList)
		{
			Boolean update = (Boolean)updateList;

			if ((isCancelled() == false) && update)
			{
				if (recycler != null)
				{
					RecyclerView.Adapter playlistAdapter = recycler.getAdapter();

					if (playlistAdapter != null)
					{
						playlistAdapter.notifyDataSetChanged();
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service plays this playlist, so another list's
			// playback never changes this screen. STATE must carry a PlaybackState name; a missing
			// or unknown value throws from valueOf.
			final String action = intent.getAction();

			if (isPlayingPlaylist())
			{
				if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.STATE");
					intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.PLAYER_TYPE", 0);

					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

					switch (playbackState)
					{
						// Paused shows play and blinks the time; Playing restarts the seek bar
						// sync; Preparing shows pause, the new title and 0:00; Stopped resets the
						// bar and clears the title unless it already shows the no_track text.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Preparing:
							if (playerService != null)
							{
								setTrackTitle(playerService.getCurrentTitle());
							}

							updatePlayPauseButtons(true);

							stopBlinking();

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;

						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();

							if ((statusText != null) && statusText.equals(getString(R.string.no_track)) == false)
							{
								setTrackTitle("");
							}

							break;

						default:
							break;
					}

					// Every state change redraws the list so the rows are rendered again with the
					// new player state.
					RecyclerView.Adapter adapter = recycler.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.POSITION_CHANGED".equals(action))
				{
					//
					// Update the SeekBar and the current time.
					//
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					//
					// Update the track title text.
					//
					String nowPlaying = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.NOW_PLAYING_TEXT");

					// Empty text shows the no_track string; a non-empty text is blanked when the
					// player is stopped and the title does not already show the no_track string.
					if ((nowPlaying == null) || (nowPlaying.length() == 0))
					{
						nowPlaying = getString(R.string.no_track);
					}
					else
					{
						//
						// A stopped player shows no track text.
						//
						if ((playerService != null) && (playerService.getPlaybackState() == AudioService.PlaybackState.Stopped))
						{
							if ((statusText != null) && statusText.equals(getString(R.string.no_track)) == false)
							{
								nowPlaying = "";
							}
						}
					}

					setTrackTitle(nowPlaying);
				}
				else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.obvador.pikatanruakruak.ampuhmp3.broadcast.ERROR".equals(action))
				{
					String error = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.ERROR_MESSAGE");

					if (error != null)
					{
						setTrackTitle(error);
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			//
			// Take over the playlist the manager loaded. If none could be
			// loaded, start expanding it.
			//
			if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares the service's list with
				// the previous playlist; a service with no list also counts as the same.
				boolean isSamePlaylist = ((playerService != null) && ((playerService.getPlaylist() == null) || (playerService.getPlaylist().isSameAs(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio226281_PlaylistManager.getCurrentPlaylist();

				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order: reconcile with the service, show the list, recolour the modes, save,
					// then hand the playlist to the service if it was on the old content.
					applyPlaylistToService(playlist);

					refreshAdapter();
					applyModes();

					//
					// Save the playlist to disk.
					//
					savePlaylist();

					if (isSamePlaylist)
					{
						playerService.setPlaylist(playlist);
						playerService.trackIndex = 0;
					}

					updateSeekBar();

					if (playerService != null && isPlayingPlaylist())
					{
						if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				//
				// It doesn't exist, so we should generate it.
				//
				expandPlaylist();
			}
			else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED except that nothing is saved, and the refresh
				// item is hidden afterwards even when the manager returned no playlist.
				boolean isSamePlaylist = ((playerService != null) && ((playerService.getPlaylist() == null) || (playerService.getPlaylist().isSameAs(playlist))));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio226281_PlaylistManager.getCurrentPlaylist();

				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);
					refreshAdapter();
					applyModes();

					//
					// The playlist manager was asked to save the playlist after expanding it.
					//
					if (isSamePlaylist)
					{
						playerService.setPlaylist(playlist);
						playerService.trackIndex = 0;
					}
				}

				hideRefreshItem();
			}
			else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				//
				// Nothing to do.
				//
			}
			else if ("com.obvador.pikatanruakruak.ampuhmp3.Audio226281.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorStatus = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.PlaylistManager.extra.STATUS");

				if (errorStatus != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Registered in onStart for the ringtone service's result broadcasts; both outcomes
			// are accepted without any UI change.
			final String action = intent.getAction();

			if ("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				//
				// Nothing to do.
				//
			}
			else if ("com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR".equals(action))
			{
				//
				// Nothing to do.
				//
			}
		}
	}
}
