package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache index (an AudioCacheMap) to a file of the app's own storage, and answers with a
 * SAVED or ERROR broadcast that names the file.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.Extras.AUDIO_CACHE);
        String result = "SAVED";
        final Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        }
        catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        finally {
            parcel.recycle();
        }

        final Intent i = new Intent("com.obvador.pikatanruakruak.ampuhmp3.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.Extras.FILENAME, fileName);
        sendBroadcast(i);
    }
}
