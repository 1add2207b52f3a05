/*
 * Keeps a persistent map of audio downloads keyed by source URI. Each MetadataLoader call is
 * forwarded to that map, and the map is handed to helper services to do the work. FileDownloader
 * fetches files, DeleteTask removes them in the background, and AudioCacheSaver and
 * AudioCacheLoader write the map to a file and read it back. Three inner receivers take the
 * helpers' result broadcasts, update item states and re-announce them as this service's own
 * Broadcasts. Saves and loads are tracked by pending file names, which drop duplicate requests and
 * stale results. Switching files runs in a fixed order: save the current map first, then load the
 * new file once the save reports back.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.obvador.pikatanruakruak.ampuhmp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Clients drive the service either by Intents built from Actions and Extras, or by binding through
 * onBind and calling the public methods directly. Each path ends in the same map, and results come
 * back only as asynchronous broadcasts.
 */
public class AudioCacheService extends Service implements MetadataLoader {
    // PUBLIC

    /**
     * The actions a client can ask this service to do.
     */
    public static final class Actions {
        /**
         * START and SET_ITEM only start the service; onStartCommand takes no further action for
         * either of them.
         */
        public final static String START = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.START";
        public final static String SET_ITEM = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.SET_ITEM";
        public final static String DOWNLOAD = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DOWNLOAD";
        public final static String DELETE = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.DELETE";
        public final static String SAVE_CACHE = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.SAVE_CACHE";
        public final static String LOAD_CACHE = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.action.LOAD_CACHE";

        private Actions() { }
    }

    /**
     * Extras for actions this service can service.
     */
    public static final class Extras {
        /**
         * These keys are shared with the helper services. FROM_URI and TO_PATH go to
         * FileDownloader and come back in its broadcasts. FILENAME and AUDIO_CACHE go to
         * AudioCacheSaver and come back from AudioCacheLoader.
         */
        public final static String FROM_URI = "com.obvador.pikatanruakruak.ampuhmp3.extra.FROM_URI";
        public final static String TO_PATH = "com.obvador.pikatanruakruak.ampuhmp3.extra.TO_PATH";
        public final static String OVERWRITE = "com.obvador.pikatanruakruak.ampuhmp3.extra.OVERWRITE";
        public final static String AUTOPLAY = "com.obvador.pikatanruakruak.ampuhmp3.extra.AUTOPLAY";
        public static final String FILENAME = "com.obvador.pikatanruakruak.ampuhmp3.extra.FILENAME";
        public static final String AUDIO_CACHE = "com.obvador.pikatanruakruak.ampuhmp3.extra.AUDIO_CACHE";
        public final static String ERROR_MESSAGE = "com.obvador.pikatanruakruak.ampuhmp3.extra.ERROR_MESSAGE";
        public final static String STATUS = "com.obvador.pikatanruakruak.ampuhmp3.extra.STATUS";
        public final static String FILE = "com.obvador.pikatanruakruak.ampuhmp3.extra.FILE";

        private Extras() { }
    }

    /**
     * Broadcasts we can send to tell listeners about cache events.
     */
    public static final class Broadcasts {
        /**
         * Every broadcast here is sent with CATEGORY_DEFAULT. A receiver's IntentFilter must
         * therefore add that category to match, as the filters in onCreate do.
         */
        public final static String STATUS_CHANGE = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.broadcast.STATUS_CHANGE";
        public final static String ERROR = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.broadcast.ERROR";
        public final static String DOWNLOADING = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.broadcast.DOWNLOADING";
        public final static String DOWNLOADED = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.broadcast.DOWNLOADED";
        public final static String ALREADY_IN_CACHE = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.broadcast.ALREADY_IN_CACHE";
        public final static String DELETED = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.broadcast.DELETED";
        public static final String CANCELLED = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.broadcast.CANCELLED";
        public static final String LOADED = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.broadcast.LOADED";
        public static final String SAVED = "com.obvador.pikatanruakruak.ampuhmp3.AudioCache.broadcast.SAVED";

        private Broadcasts() { }
    }

    /**
     * With no file loaded yet, the new file loads at once. Otherwise the current map is saved
     * first and the new name is parked in pendingCacheFileName, and AudioCacheSaverReceiver starts
     * the load when the save reports SAVED, CANCELLED or ERROR. Example: current "a.dat", call
     * with "b.dat": saveCache("a.dat") starts, and loadCache("b.dat") runs only after the saver
     * answers. Passing the current name clears any parked switch instead.
     */
    public final void setCacheFileName(final String fileName) {
        // The caller must pass a non-null name; an empty name is ignored.
        if (fileName.length() == 0) return;

        if (cacheFileName == null || cacheFileName.length() == 0) {
            //  No cache file yet, so load the new one directly
            loadCache(fileName);
        }
        else {
            //  Load the new cache file, saving any current cache contents first
            if (!fileName.equals(cacheFileName)) {
                // This must be set before saveCache, because the saver's result handler reads it
                // to decide what to load next.
                pendingCacheFileName = fileName;
                // If a save of this same name is already pending, saveCache returns early. The
                // parked name is then picked up when that earlier save reports back.
                saveCache(cacheFileName);
            }
            else pendingCacheFileName = "";
        }
    }

    /**
     * Only an item in DOWNLOADING state gets a cancel request; QUEUED and every other state are
     * left as they are. The status turns CANCELLED later, when FileDownloaderReceiver gets the
     * downloader's CANCELLED broadcast for this uri.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return;

        final CacheState cacheState = cache.getItemStatus(fromUri);
        if (cacheState == CacheState.QUEUED) return;

        if (cacheState == CacheState.DOWNLOADING) {
            // This is an explicit intent to FileDownloader carrying its cancel action, with the
            // uri in FROM_URI to pick the transfer.
            final Intent i = new Intent("com.obvador.pikatanruakruak.ampuhmp3.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            i.putExtra(Extras.FROM_URI, fromUri);
            startService(i);
        }
    }

    /**
     * Returns true when a download was started or an existing cached file is reused. Returns false
     * when the map is gone, the uri is empty, or storage is unavailable. The item moves to QUEUED
     * here, then to DOWNLOADING and DOWNLOADED, CANCELLED or ERROR as FileDownloaderReceiver gets
     * the downloader's reports.
     */
    public final boolean downloadAudio(
            final String fromUri, final boolean overwrite, final boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // With overwrite false, a cached entry is reused only if its file is still on disk. If the
        // file was removed outside the service, the code falls through and downloads it again.
        if (!overwrite && cache.isCached(fromUri)) {
            //  Use the cached file if it is still there
            final String toPath = cache.getItemPath(fromUri);
            if (new File(toPath).exists()) {
                // The entry goes back to READY before ALREADY_IN_CACHE is sent. That broadcast
                // carries the autoplay flag, so a listener can start playback without any
                // download.
                cache.setItemStatus(fromUri, CacheState.READY);

                //  Broadcast an event notifying that the file already exists
                final Intent i = new Intent();
                i.setAction(Broadcasts.ALREADY_IN_CACHE);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(AudioCacheService.Extras.FROM_URI, fromUri);
                i.putExtra(AudioCacheService.Extras.TO_PATH, toPath);
                i.putExtra(AudioCacheService.Extras.AUTOPLAY, autoplay);
                sendBroadcast(i);
                return true;
            }
        }

        // Without storage, the item's state is left untouched and false is returned.
        if (CacheSettings.isStorageAvailable()) {
            cache.setItemStatus(fromUri, CacheState.QUEUED);

            //  Make sure the cache directory exists
            (new File(cache.getCacheDirPath())).mkdirs();

            //  Get the pathname of the download
            final String toPath = cache.generateItemPath(fromUri);
            cache.setItemPath(fromUri, toPath);

            //  Start the download
            final Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
            i.putExtra(Extras.FROM_URI, fromUri);
            i.putExtra(Extras.TO_PATH, cache.getItemPath(fromUri));
            // Asks the server for audio and lists text/html as unacceptable, for the downloader to
            // check the response type against.
            i.putExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra(Extras.AUTOPLAY, autoplay);
            // The downloader always gets OVERWRITE false, whatever the caller passed. The
            // overwrite argument only decides whether the cached copy above is skipped.
            i.putExtra(Extras.OVERWRITE, false);

            final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            i.putStringArrayListExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);

            startService(i);
            return true;
        }

        return false;
    }

    /**
     * Returns false when the map is gone, the uri is empty, storage is unavailable, or the uri is
     * not marked cached. Otherwise it returns true, even though the delete finishes later in the
     * background, and even when the stored path is empty and nothing is done.
     */
    public final boolean deleteAudio(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !CacheSettings.isStorageAvailable()
                || !cache.isCached(uri)) {
            return false;
        }

        final String path = cache.getItemPath(uri);
        if (path != null && path.length() > 0) {
            // DeleteTask removes the file off the calling thread. Its callback either marks the
            // item uncached and READY and sends DELETED, or sends ERROR with a localized message
            // naming the path.
            if (new File(path).exists()) {
                //  Delete the file in the background, and broadcast the result
                new DeleteTask(new DeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            //  Notify the cache of the deleted file (ignored once the service is destroyed)
                            setItemCached(uri, false);
                            setItemStatus(uri, CacheState.READY);

                            //  Broadcast that the delete succeeded
                            broadcastDeleted(uri, path);
                        }
                        else {
                            //  Broadcast that a delete error occurred
                            final String errorMessage = getString(R.string.unable_to_delete_file, path);
                            broadcastError(uri, errorMessage);
                        }
                    }
                }).execute(path);
            }
            else {
                //  The file is already gone, so just update the cache
                cache.setItemCached(uri, false);
                cache.setItemStatus(uri, CacheState.READY);
            }
        }

        return true;
    }

    /**
     * This and the other MetadataLoader methods forward to cache. After onDestroy sets it to null,
     * readers return false, "", CacheItem.empty() or CacheState.NONE, and setters do nothing.
     */
    @Override
    public final boolean containsItem(String uri) {
        return cache != null ? cache.containsItem(uri) : false;
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheState getItemStatus(String uri) {
        return cache != null ? cache.getItemStatus(uri) : CacheState.NONE;
    }

    @Override
    public final String getItemPath(String uri) {
        return cache != null ? cache.getItemPath(uri) : "";
    }

    @Override
    public final String getItemFileName(String uri) {
        return cache != null ? cache.getItemFileName(uri) : "";
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final String generateItemPath(String uri) {
        return cache != null ? cache.generateItemPath(uri) : "";
    }

    /**
     * The listener is stored here rather than given to the map. The map's own listener broadcasts
     * STATUS_CHANGE first and then calls this one, so it keeps working when a load replaces the
     * map object.
     */
    @Override
    public final void setListener(final StatusListener l) {
        listener = l;
    }

    @Override
    public final void setItemSize(final String uri, final int size) {
        if (cache != null) cache.setItemSize(uri, size);
    }

    @Override
    public final void setItemSizeAndStatus(final String uri, final int size, CacheState status) {
        if (cache != null) cache.setItemSizeAndStatus(uri, size, status);
    }

    @Override
    public final void setItemStatus(String uri, CacheState status) {
        if (cache != null) cache.setItemStatus(uri, status);
    }

    @Override
    public final void setItemPath(String uri, String path) {
        if (cache != null) cache.setItemPath(uri, path);
    }

    @Override
    public final void setItemCached(String uri, boolean cached) {
        if (cache != null) cache.setItemCached(uri, cached);
    }


    // PRIVATE

    private final Handler handler = new Handler();

    /**
     * These receivers are registered in onCreate and unregistered in onDestroy; null means not
     * registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Starts as an empty map. It is replaced wholesale by each map AudioCacheLoaderReceiver
     * accepts, and set to null in onDestroy.
     */
    private MetadataLoader cache = new AudioCacheMap();
    /**
     * Name of the file the current map came from; it stays empty until a load succeeds.
     * setCacheFileName compares against it, and onDestroy saves to it.
     */
    private String cacheFileName = "";
    private StatusListener listener;

    //  Serialize successive cache saves/loads
    private boolean saving;
    /**
     * Name of the save in flight, or empty. A repeat request for the same name is dropped, and
     * saver results for any other name are ignored.
     */
    private String pendingSaveFileName;
    /**
     * The file to load once the running save reports back; empty when no switch is waiting.
     */
    private String pendingCacheFileName = "";
    private boolean loading;
    /**
     * Name of the load in flight, or empty; it dedups requests and filters loader results the same
     * way pendingSaveFileName does for saves.
     */
    private String pendingLoadFileName;


    /**
     * An ERROR broadcast with no message and an empty FILE extra. It is used when the loader or
     * saver fails, or when the downloader reports an error without a message.
     */
    final void broadcastError() {
        final Intent i = new Intent();
        i.setAction(Broadcasts.ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.Extras.FILE, "");
        sendBroadcast(i);
    }

    /**
     * Carries the message in ERROR_MESSAGE and the uri in FILE. broadcastError() without a
     * message puts an empty string in FILE.
     */
    private void broadcastError(final String fromUri, String errorMessage) {
        final Intent i = new Intent();
        i.setAction(Broadcasts.ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.Extras.ERROR_MESSAGE, errorMessage);
        i.putExtra(AudioCacheService.Extras.FILE, fromUri);
        sendBroadcast(i);
    }

    /**
     * Sent for each status change the map reports. The status travels as the enum name, which
     * CacheState.valueOf can turn back into the constant.
     */
    final void broadcastStatus(final String fromUri, final CacheState status) {
        final Intent i = new Intent();
        i.setAction(Broadcasts.STATUS_CHANGE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.Extras.STATUS, status.name());
        i.putExtra(AudioCacheService.Extras.FILE, fromUri);
        sendBroadcast(i);
    }

    /**
     * Sent when the downloader reports it has begun, along with the path it is writing to.
     */
    private void broadcastDownloading(
            final String fromUri, final String toPath) {
        final Intent i = new Intent();
        i.setAction(Broadcasts.DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.Extras.FROM_URI, fromUri);
        i.putExtra(AudioCacheService.Extras.TO_PATH, toPath);
        sendBroadcast(i);
    }

    /**
     * The autoplay flag makes a round trip: from downloadAudio, through FileDownloader's intent,
     * and back in its DOWNLOADED broadcast to here.
     */
    final void broadcastDownloaded(
            final String fromUri, final String toPath, final boolean autoplay) {
        final Intent i = new Intent();
        i.setAction(AudioCacheService.Broadcasts.DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.Extras.FROM_URI, fromUri);
        i.putExtra(AudioCacheService.Extras.TO_PATH, toPath);
        i.putExtra(AudioCacheService.Extras.AUTOPLAY, autoplay);
        sendBroadcast(i);
    }

    private void broadcastDeleted(String uri, String toPath) {
        final Intent i = new Intent();
        i.setAction(AudioCacheService.Broadcasts.DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.Extras.FROM_URI, uri);
        i.putExtra(AudioCacheService.Extras.TO_PATH, toPath);
        sendBroadcast(i);
    }

    /**
     * Used for both loader and saver cancellations. Only the file name is carried, so listeners
     * can tell the two apart only by name.
     */
    final void broadcastCancelled(String fileName) {
        final Intent i = new Intent();
        i.setAction(Broadcasts.CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.Extras.FILENAME, fileName);
        sendBroadcast(i);
    }

    /**
     * Starts AudioCacheLoader for the file, and AudioCacheLoaderReceiver swaps in the result when
     * it arrives. Only one pending name is kept, so a request for another name replaces it and the
     * earlier load's result is ignored. Example: load "a", then "b" before "a" answers; LOADED for
     * "a" no longer matches pendingLoadFileName and is dropped, and only "b" is applied.
     */
    final void loadCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null) return;

        //  If the service is already loading this file, simply ignore the request
        if (fileName.equals(pendingLoadFileName)) return;

        //  Load the cache map (MetadataLoader) if we have a filename
        final Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        i.putExtra(AudioCacheService.Extras.FILENAME, fileName);
        loading = true;
        pendingLoadFileName = fileName;
        startService(i);

        //  A queued switch to this same file is no longer needed
        if (fileName.equals(pendingCacheFileName)) pendingCacheFileName = "";
    }

    /**
     * Passes the whole map to AudioCacheSaver as a parcelable extra with the target name. The
     * outcome arrives at AudioCacheSaverReceiver, which also starts any parked load.
     */
    private void saveCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null) return;

        //  If the service is already saving this file, simply ignore the request
        if (fileName.equals(pendingSaveFileName)) return;

        //  Save the cache map (MetadataLoader)
        final Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The cast needs cache to be an AudioCacheMap. Every assignment in this class uses one:
        // the field initializer, onCreate, and the loader result.
        i.putExtra(AudioCacheService.Extras.AUDIO_CACHE, (AudioCacheMap) cache);
        i.putExtra(AudioCacheService.Extras.FILENAME, fileName);
        saving = true;
        // Like loads, a save for a different name while one is pending replaces the tracked name,
        // and the older save's result is then ignored.
        pendingSaveFileName = fileName;
        startService(i);
    }


    /**
     * Android 13 (TIRAMISU) added the export flag to registerReceiver. On those versions the
     * receivers are registered as not exported, so only broadcasts from this app reach them; older
     * versions take no flag.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }


    // SERVICE OVERRIDES

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, so bound clients call its public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Runs before any onStartCommand or bind. It replaces a null or EMPTY map, attaches the
     * forwarding listener, and registers the three receivers; the null checks keep each receiver
     * registered only once.
     */
    @Override
    public void onCreate() {
        //  Create the cache map if it has not been restored
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        //  Broadcast changes to the map
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheState status) {
                broadcastStatus(uri, status);
                if (listener != null) listener.onStatusChanged(uri, status);
            }
        });

        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.FileDownloader.broadcast.ERROR");
            // Needed because the helpers send their broadcasts with CATEGORY_DEFAULT, and an
            // IntentFilter built in code does not include it by default.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Clearing the pending name at registration means no stale name blocks or filters
                // the first save; the loader block below does the same for loads.
                saving = false;
                pendingSaveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Dispatches on the action. The intent and its action are read without null checks, so every
     * start request must carry an action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        String fromUri;
        String fileName;
        boolean autoplay;

        if (action.equals(AudioCacheService.Actions.START)) {
            //  Nothing to do
        }
        //  Requests from listeners
        else if (action.equals(Actions.SAVE_CACHE)) {
            //  Save the cache map (MetadataLoader) to the requested or default filename
            fileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
            // A missing or empty FILENAME falls back to the default file. This path does not touch
            // pendingCacheFileName, and cacheFileName changes only when a load succeeds.
            saveCache(fileName == null || fileName.length() == 0 ?
                    "com.obvador.pikatanruakruak.ampuhmp3_cache.dat" : fileName);
        }
        else if (action.equals(Actions.LOAD_CACHE)) {
            //  Load the cache map (MetadataLoader) from the requested or default filename
            fileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
            loadCache(fileName == null || fileName.length() == 0 ?
                    "com.obvador.pikatanruakruak.ampuhmp3_cache.dat" : fileName);
        }
        else if (action.equals(AudioCacheService.Actions.DOWNLOAD)) {
            fromUri = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
            // Missing boolean extras default to false, so a bare DOWNLOAD request neither
            // overwrites nor autoplays.
            final boolean overwrite = intent.getBooleanExtra(Extras.OVERWRITE, false);
            autoplay = intent.getBooleanExtra(AudioCacheService.Extras.AUTOPLAY, false);

            downloadAudio(fromUri, overwrite, autoplay);
        }
        else if (action.equals(AudioCacheService.Actions.DELETE)) {
            fromUri = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);

            deleteAudio(fromUri);
        }
        else if (action.equals(Actions.SET_ITEM)) {
            //  Nothing to do
        }

        //  Do not restart the service if it is killed
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        //  Allow rebind
        return true;
    }

    /**
     * Receivers are unregistered and their pending names cleared before the final save. With
     * nothing loaded, cacheFileName is empty and saveCache does nothing.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadFileName = "";
        }

        //  Always save the cache map so that any in-progress and/or unsaved downloads are persisted
        saveCache(cacheFileName);

        // Detaching the listener stops status callbacks into the destroyed service. Nulling cache
        // makes the MetadataLoader methods return defaults and turns the DeleteTask callback's
        // setters into no-ops.
        if (cache != null) cache.setListener(null);
        cache = null;
    }


    // INNER CLASSES

    /**
     * Processes broadcasts from the FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String toPath;
            boolean autoplay;

            final String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                //  Update the cache status
                fromUri = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    toPath = intent.getStringExtra(AudioCacheService.Extras.TO_PATH);

                    cache.setItemStatus(fromUri, CacheState.DOWNLOADING);

                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.obvador.pikatanruakruak.ampuhmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                //  Update the cache status and broadcast the path the downloader reported
                fromUri = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    toPath = intent.getStringExtra(AudioCacheService.Extras.TO_PATH);

                    // cached is set before the status, so isCached is already true when the
                    // DOWNLOADED change is reported.
                    cache.setItemCached(fromUri, true);
                    cache.setItemStatus(fromUri, CacheState.DOWNLOADED);

                    autoplay = intent.getBooleanExtra(Extras.AUTOPLAY, false);

                    // Re-announces the path from the downloader's broadcast, not the one stored in
                    // the map.
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    // Cancelled and failed downloads keep their map entry and path; only the
                    // status changes, and the cached flag stays as it was.
                    cache.setItemStatus(fromUri, CacheState.CANCELLED);
                }
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    cache.setItemStatus(fromUri, CacheState.ERROR);

                    final String errorMessage = intent.getStringExtra(AudioCacheService.Extras.ERROR_MESSAGE);
                    // With a message, the error carries both the message and the uri. Without one,
                    // broadcastError() sends an empty FILE, so listeners cannot tell which
                    // download failed.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        //  The message is sent as the error-message extra, with the uri as the file extra
                        broadcastError(fromUri, errorMessage);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    } //  end of inner class FileDownloaderReceiver


    /**
     * Completes loads started by loadCache. A result counts only if its FILENAME equals
     * pendingLoadFileName, and each accepted result clears that name so another load can run.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String loadFileName;

            final String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                //  Get the filename of the loaded map
                loadFileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);

                //  If this is not the file we are expecting to load, ignore the broadcast
                if (loadFileName != null && loadFileName.equals(pendingLoadFileName)) {
                    //  Make this the loaded cache file
                    cacheFileName = loadFileName;

                    //  Use the cache map loaded
                    cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.Extras.AUDIO_CACHE);
                    // If this file was also parked as a switch target, the switch is done, so the
                    // parked name is cleared.
                    if (cacheFileName.equals(pendingCacheFileName)) pendingCacheFileName = "";
                    //  Broadcast changes to the map
                    cache.setListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(final String uri, final CacheState status) {
                            broadcastStatus(uri, status);
                            if (listener != null) listener.onStatusChanged(uri, status);
                        }
                    });

                    //  Broadcast that we finished loading
                    final Intent i = new Intent();
                    i.setAction(AudioCacheService.Broadcasts.LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(AudioCacheService.Extras.FILENAME, loadFileName);
                    sendBroadcast(i);

                    //  Allow the service to process the next load request
                    loading = false;
                    pendingLoadFileName = "";
                }
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                //  Get the filename to load
                loadFileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
                // A cancelled load keeps the current map and file name and sends only CANCELLED.
                if (loadFileName != null && loadFileName.equals(pendingLoadFileName)) {
                    //  Broadcast that we were cancelled
                    broadcastCancelled(loadFileName);

                    //  Allow the service to process another load request
                    loading = false;
                    pendingLoadFileName = "";
                }
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                //  Get the filename to load
                loadFileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
                // A failed load also keeps the current map; the ERROR broadcast carries no file
                // name or message.
                if (loadFileName != null && loadFileName.equals(pendingLoadFileName)) {
                    //  Broadcast an error
                    broadcastError();

                    //  Allow the service to process another load request
                    loading = false;
                    pendingLoadFileName = "";
                }
            }
        }
    } //  end of inner class AudioCacheLoaderReceiver


    /**
     * Completes saves started by saveCache. Results are accepted only for pendingSaveFileName.
     * After any outcome of the tracked save, the parked load starts, which is how
     * setCacheFileName's save-then-load order is enforced.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String saveFileName;

            final String action = intent.getAction();
            if ("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                //  Get the filename to save
                saveFileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);

                //  If this is not the file we are expecting to save, ignore the broadcast
                if (saveFileName != null && saveFileName.equals(pendingSaveFileName)) {
                    //  Broadcast that we were saved
                    final Intent i = new Intent();
                    i.setAction(AudioCacheService.Broadcasts.SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(AudioCacheService.Extras.FILENAME, saveFileName);
                    sendBroadcast(i);

                    //  Allow the service to process the next save request
                    saving = false;
                    pendingSaveFileName = "";

                    //  See if a pending cache file loading request has been queued
                    if (pendingCacheFileName != null && pendingCacheFileName.length() > 0) {
                        //  Start loading that file
                        loadCache(pendingCacheFileName);
                        // loadCache clears this itself when names match, but it returns early for
                        // an empty map or a duplicate pending load, so the clear here makes sure
                        // the switch is never retried.
                        pendingCacheFileName = "";
                    }
                }
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                //  Get the filename to save
                saveFileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
                if (saveFileName != null && saveFileName.equals(pendingSaveFileName)) {
                    //  Broadcast that we were cancelled
                    broadcastCancelled(saveFileName);

                    //  Allow the service to process another save request
                    saving = false;
                    // Clearing the tracked name lets a later save of the same file start instead
                    // of being dropped as a duplicate.
                    pendingSaveFileName = "";

                    //  See if a pending cache file loading request has been queued
                    if (pendingCacheFileName != null && pendingCacheFileName.length() > 0) {
                        //  Start loading that file
                        loadCache(pendingCacheFileName);
                        pendingCacheFileName = "";
                    }
                }
            }
            else if ("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                //  Get the filename to save
                saveFileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
                if (saveFileName != null && saveFileName.equals(pendingSaveFileName)) {
                    //  Broadcast an error
                    broadcastError();

                    //  Allow the service to process another save request
                    saving = false;
                    // Same release as the other branches: the next save can start, and the parked
                    // load below runs even though this save failed.
                    pendingSaveFileName = "";

                    //  See if a pending cache file loading request has been queued
                    if (pendingCacheFileName != null && pendingCacheFileName.length() > 0) {
                        //  Start loading that file
                        loadCache(pendingCacheFileName);
                        pendingCacheFileName = "";
                    }
                }
            }
        }
    } //  end of inner class AudioCacheSaverReceiver

}
