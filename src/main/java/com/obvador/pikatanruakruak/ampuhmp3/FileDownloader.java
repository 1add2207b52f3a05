/*
 * Each request carries a source uri and a target path. onStartCommand handles a cancel at once by
 * marking the uri in a shared set, while every other request is queued for the worker thread.
 * onHandleIntent downloads into a ".part" file beside the target and moves it into place only when
 * the copy finishes. The copy loop checks the cancel set between buffers. The reply carries the
 * request's uri, path and autoplay flag so the receiver can match it to its cache record.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time, and reports each step
 * to AudioCacheService's FileDownloaderReceiver: DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 * The CANCEL action stops the transfer of FROM_URI; the partial file is removed.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.obvador.pikatanruakruak.ampuhmp3.FileDownloader.";

    /**
     * Written on the main thread by onStartCommand and read by the worker thread, so it must be a
     * concurrent set.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
        // A cancel must reach the transfer that is running, so it does not wait in the queue.
        if ((PREFIX + "action.CANCEL").equals(intent.getAction())) {
            // The mark stays until the copy loop of that uri consumes it or a new request for the
            // same uri clears it.
            if (fromUri != null) cancelled.add(fromUri);
            return START_NOT_STICKY;
        }
        // A fresh request clears any earlier cancel for the uri, so a stale mark cannot stop the
        // new download.
        if (fromUri != null) cancelled.remove(fromUri);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.Extras.TO_PATH);
        final File target = new File(toPath);

        final Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.Extras.FROM_URI, fromUri);
        reply.putExtra(AudioCacheService.Extras.TO_PATH, toPath);
        // AUTOPLAY is only passed through to the reply.
        reply.putExtra(AudioCacheService.Extras.AUTOPLAY, intent.getBooleanExtra(AudioCacheService.Extras.AUTOPLAY, false));

        String result = "DOWNLOADED";
        // An existing target without OVERWRITE is reported as DOWNLOADED, with no transfer and no
        // DOWNLOADING broadcast.
        if (!target.exists() || intent.getBooleanExtra(AudioCacheService.Extras.OVERWRITE, false)) {
            sendBroadcast(new Intent(reply).setAction(PREFIX + "broadcast.DOWNLOADING"));
            // The target only appears once complete, so an existing file is never a partial one.
            final File part = new File(toPath + ".part");
            try {
                result = download(intent, fromUri, part) ? "DOWNLOADED" : "CANCELLED";
                // A failed rename counts as an error with the target path as its message.
                if (result.equals("DOWNLOADED") && !part.renameTo(target)) {
                    throw new IOException(toPath);
                }
            }
            catch (IOException e) {
                result = "ERROR";
                reply.putExtra(AudioCacheService.Extras.ERROR_MESSAGE, getString(R.string.download_failed, fromUri, e.getMessage()));
            }
            // After a successful rename there is no part file left; after a cancel or an error
            // this removes the partial data.
            part.delete();
        }
        sendBroadcast(reply.setAction(PREFIX + "broadcast." + result));
    }

    /**
     * Copies the response into part. Returns false when the download was cancelled.
     */
    private boolean download(Intent intent, String fromUri, File part) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            final String accept = intent.getStringExtra("com.obvador.pikatanruakruak.ampuhmp3.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails, for example 404 / 100 = 4 becomes an error
            // reading "HTTP 404".
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.obvador.pikatanruakruak.ampuhmp3.extra.UNACCEPTABLE_MIME_TYPES");
            final String type = connection.getContentType();
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(type);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The check runs once per buffer of up to 8192 bytes, so a cancel takes effect
                    // after the current read returns.
                    if (cancelled.remove(fromUri)) return false;
                    out.write(buffer, 0, n);
                }
            }
            return true;
        }
        finally {
            // Runs on success, cancel and every thrown error alike.
            connection.disconnect();
        }
    }
}
