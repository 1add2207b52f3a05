/*
 * Each track gets a fresh MediaPlayer. playCurrentTrack releases the old player, sets the new
 * one's source and prepares it asynchronously; onPrepared starts it, onCompletion asks the
 * playlist to advance and either plays on or stops, and onError reports and stops. Every state
 * change goes through setPlaybackState, which copies the state into the playlist and broadcasts it
 * to this app's package. The prepared flag guards each call that needs a ready player, and
 * releasePlayer clears it before dropping the player.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player: plays the tracks of the playlist that a screen hands over, one MediaPlayer at a
 * time, bundled assets from their file descriptor and remote tracks from their url. Screens bind
 * to it to ask its state and send it the play, pause, stop, previous and next actions; it tells
 * them about every change by broadcast. At the end of a track it moves on as the playlist's
 * repeat and shuffle modes say.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from the source being set until onPrepared; Stopped is also the state after
     * any error.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PACKAGE = "com.obvador.pikatanruakruak.ampuhmp3";
    static final String ACTION_START = PACKAGE + ".audio.action.START";
    static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    static final String ACTION_PREV = PACKAGE + ".audio.action.PREV";
    static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    /**
     * Read by the play action; without it the play falls back to trackIndex.
     */
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    /** The track that a play action naming no track plays. */
    public int trackIndex;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private Playlist playlist;
    /**
     * Only setPlaylist reads this, so it must be set before the playlist is handed over for that
     * list to start at once.
     */
    private boolean autoPlay;
    private MediaPlayer player;
    /**
     * False while the player is still preparing, so a non-null player alone does not mean it can
     * report position or duration.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Asking for the paused track resumes it where it stopped instead of restarting it
            // (see play).
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // At the first track without all-tracks repeat the index stays put, so the current
                // track restarts from the beginning.
                playlist.previous();
                playCurrentTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL keeps one-track repeat from holding the track; at the last track without
            // all-tracks repeat advance returns false and the playing track goes on.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrentTrack();
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist to play; with auto play on, its current track starts at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Plays the list's current index; with -1 that is the first track in play order.
        if (autoPlay && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // True only while playing a remote item, not while preparing or paused.
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    /**
     * True once the current track is ready to play, and until the player stops.
     */
    public boolean hasCurrentTrack() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    /** The position in the current track in milliseconds; -1 with no track ready. */
    public int getPosition() {
        // prepared implies a live player, so the player is never touched after release.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The current track's length in milliseconds; -1 with no track ready. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millisecs) {
        if (prepared) {
            player.seekTo(millisecs);
            // The broadcast carries the requested position, not a value read back from the player.
            sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millisecs));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the modes read as sequential and no repeat, and setRepeatMode has
        // nothing to change.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Resumes the paused track when it is the one asked for; otherwise starts the track at index,
     * or the first one in play order when index names no track.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Resume needs all three checks: paused on track 3, play(3) resumes mid-track, while
        // play(4) falls through and prepares track 4 from the start.
        if (playbackState == PlaybackState.Paused && prepared && index == playlist.getCurrentIndex()) {
            player.start();
            setPlaybackState(PlaybackState.Playing);
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else {
            // With index -1, indexOf gives -1, advance moves to position 0, and the first entry of
            // the play order becomes current; in shuffle mode that is the random order's first.
            playlist.setCurrentIndex(-1);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        }
        playCurrentTrack();
    }

    private void playCurrentTrack() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Only one player exists at a time; releasing first also clears prepared, so position and
        // duration read -1 until the new track is ready.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocalAsset()) {
                String folder = playlist.folder;
                // Folder "music" and url "a.mp3" give "music/a.mp3"; an empty or null folder uses
                // the url as is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    // The offset and length pick this asset out of the file the descriptor opens.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException | RuntimeException e) {
            reportError(item.title + ": " + e.getMessage());
            return;
        }
        // Screens get Preparing, then the new track and its title, before preparation begins;
        // onPrepared arrives later as a callback.
        setPlaybackState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
        player.prepareAsync();
    }

    private void pause() {
        // Ignored while preparing or stopped, so a pause never reaches a player that has not
        // started.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start so position and duration are readable as soon as Playing is broadcast.
        prepared = true;
        mp.start();
        setPlaybackState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With one-track repeat advance keeps the index and returns true, so the same track is
        // replayed on a new player.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        reportError(getString(R.string.unable_to_play_track, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion and a move to another track.
        return true;
    }

    private void reportError(String message) {
        // Stopping first means screens see Stopped before the error message.
        stop();
        sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Copied into the playlist so a screen holding the playlist object can read the state
            // without binding.
            playlist.playbackState = state;
        }
        sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private Intent newBroadcast(String action) {
        // setPackage confines the broadcast to receivers in this app.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }
}
