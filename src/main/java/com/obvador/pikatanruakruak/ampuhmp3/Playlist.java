package com.obvador.pikatanruakruak.ampuhmp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with a current track and a play order that follows the shuffle
 * mode; the repeat mode decides what comes after the last track. The player service plays it.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * How a playlist built from resources is expanded: AUTOMATIC lets its manager refresh it.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why the current track moves on: the user asked for the next one, or the track ended.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    public final String id;
    public final String title;
    /** The assets folder that the tracks' file names are relative to; "" for the top. */
    public String folder = "";
    public String ownerClassName;
    /** The list's own details, which a list expanded from it keeps. */
    public String author, description, extra, source, version;
    public String url, imageUrl, descriptionDir, imageDir, typeDir;
    public long timestamp;
    public String copyright, category;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Track indexes in play order; shuffled tells whether it is a random order or the rows'. */
    private final List<Integer> order = new ArrayList<Integer>();
    private boolean shuffled;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * True when the resource arrays hold remote tracks, whose list the screen's playlist manager
     * builds, saves and refreshes.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Source.of(files[i], i < types.length ? types[i] : "") != AudioItem.Source.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing needs preparing before playlists are compared; kept for the screens that call it.
     */
    public static void prepareCompare() {
    }

    public int size() {
        return items.size();
    }

    /**
     * True for the same playlist, even when it was loaded again: the ids are equal.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the tracks in a new random play order that starts with the current track.
     */
    public void shuffle() {
        Collections.shuffle(order);
        if (order.remove((Integer) currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffled = true;
    }

    /**
     * The play order for the shuffle mode: the rows' order while SEQUENTIAL, a random one from the
     * current track on while SHUFFLE, also when the mode was set after the list was made.
     */
    private List<Integer> playOrder() {
        if (shuffled != (shuffleMode == ShuffleMode.SHUFFLE)) {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                shuffle();
            } else {
                Collections.sort(order);
                shuffled = false;
            }
        }
        return order;
    }

    /**
     * Moves the current track back in play order; before the first track comes the last one when
     * all tracks repeat.
     */
    public void previous() {
        int position = playOrder().indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !order.isEmpty()) {
            currentIndex = order.get(order.size() - 1);
        }
    }

    /**
     * Moves the current track on in play order. A track that ended plays again when one track
     * repeats; after the last track comes the first one when all tracks repeat, in shuffle mode
     * of a new order. Returns false when there is no track to move on to.
     */
    public boolean advance(AdvanceReason reason) {
        if (order.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = playOrder().indexOf(currentIndex) + 1;
        if (position == order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A new random order, with the track that just played last.
                Collections.shuffle(order);
                if (order.remove((Integer) currentIndex)) {
                    order.add(currentIndex);
                }
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Work that a playlist manager runs and may cancel: pending until it starts, running until it
     * ends.
     */
    public abstract static class Task {
        protected volatile boolean cancelled, started, running;

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Builds a playlist from track lists: the four parallel arrays of files, titles, descriptions
     * and types that a screen keeps in its resources.
     */
    public static class PlaylistBuilder extends Task {
        public String playlistId;
        public String playlistTitle;
        public String ownerClassName;
        public String author, description, extra, source, version;
        public String folder = "";
        public String url, imageUrl, descriptionDir, imageDir, typeDir;
        public long timestamp;
        public String copyright, category;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
            playlistTitle = "";
        }

        public PlaylistBuilder(String playlistId, String playlistTitle) {
            this.playlistId = playlistId;
            this.playlistTitle = playlistTitle;
        }

        public PlaylistBuilder addResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                // A remote track list is expanded into its tracks.
                List<AudioItem> listed = RemoteList.isList(i < types.length ? types[i] : "")
                        ? RemoteList.read(files[i], i < descriptions.length ? descriptions[i] : "") : null;
                if (listed != null) {
                    items.addAll(listed);
                    continue;
                }
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Source.of(files[i], i < types.length ? types[i] : "")));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistId, playlistTitle, new ArrayList<AudioItem>(items));
            playlist.ownerClassName = ownerClassName;
            playlist.author = author;
            playlist.description = description;
            playlist.extra = extra;
            playlist.source = source;
            playlist.version = version;
            playlist.timestamp = timestamp;
            playlist.copyright = copyright;
            playlist.category = category;
            playlist.url = url;
            playlist.imageUrl = imageUrl;
            playlist.folder = folder;
            playlist.descriptionDir = descriptionDir;
            playlist.imageDir = imageDir;
            playlist.typeDir = typeDir;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files.
     */
    public static class PlaylistLoader extends Task {
        /** When the file read by load was last written, in milliseconds since the epoch. */
        public long lastModified;

        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("source", item.source.name()));
                }
                json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public void load(Context context, String fileName) throws IOException {
            started = running = true;
            try {
                File file = context.getFileStreamPath(fileName);
                if (!file.exists()) {
                    throw new FileNotFoundException(file.getPath());
                }
                lastModified = file.lastModified();
                json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        /**
         * True when load read a playlist without tracks.
         */
        public boolean isEmpty() {
            return json == null || json.optJSONArray("tracks") == null || json.optJSONArray("tracks").length() == 0;
        }

        /**
         * The playlist that load read, or null when the file does not hold one.
         */
        public Playlist getPlaylist(Context context) {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length() && !cancelled; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
                            track.optString("description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist playlist = new Playlist(json.getString("id"), json.optString("title"), items);
                playlist.folder = json.optString("folder");
                playlist.ownerClassName = json.optString("ownerClassName", null);
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.currentIndex = json.optInt("currentIndex", -1);
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                return null;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            started = running = true;
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                running = false;
            }
        }
    }
}
