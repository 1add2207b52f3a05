/*
 * Each intent loads one cache index file on the IntentService worker. read copies the whole file
 * into memory, unmarshals the bytes into a Parcel and rebuilds the map with AudioCacheMap.CREATOR.
 * The outcome becomes the suffix of the broadcast action, and the map goes along as an extra only
 * on success.
 */
package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index (an AudioCacheMap) that AudioCacheSaver wrote, and answers with a LOADED
 * broadcast that carries it, or ERROR. A file that does not exist yet loads as an empty index.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
        AudioCacheMap map = null;
        try {
            map = read(fileName);
        }
        catch (FileNotFoundException e) {
            // A missing file is not an error; it gives an empty index that can be filled.
            map = new AudioCacheMap();
        }
        catch (IOException | RuntimeException e) {
            // Any other failure, including a corrupt parcel that throws at runtime, ends as ERROR
            // with no map.
            map = null;
        }

        final Intent i = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheLoader.broadcast."
                + (map != null ? "LOADED" : "ERROR"));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.Extras.FILENAME, fileName);
        if (map != null) i.putExtra(AudioCacheService.Extras.AUDIO_CACHE, map);
        sendBroadcast(i);
    }

    private AudioCacheMap read(String fileName) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = openFileInput(fileName)) {
            final byte[] buffer = new byte[8192];
            // read returns -1 at end of file, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // unmarshall leaves the position at the end of the data, so it is reset to 0 before
            // reading.
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        }
        finally {
            parcel.recycle();
        }
    }
}
