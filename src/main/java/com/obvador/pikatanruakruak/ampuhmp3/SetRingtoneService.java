package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IntentService that makes a track the device's ringtone, notification or alarm sound, one intent
 * at a time. It copies the track (a bundled asset, or the cached file of a remote track) into the
 * shared Ringtones, Notifications or Alarms folder, registers the copy with the media store as
 * that kind of sound, makes it the default through RingtoneManager, and broadcasts RINGTONE_SET,
 * or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.obvador.pikatanruakruak.ampuhmp3.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.obvador.pikatanruakruak.ampuhmp3.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = (AudioItem) intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(RINGTONE_SET);
        try {
            File file = copyToSharedStorage(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result.setAction(ERROR);
            result.putExtra(ERROR_MESSAGE, e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Copies the track into the shared folder for its type, under the track's own file name. A
     * bundled asset sits under the playlist folder when that folder is not empty.
     */
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        boolean alarm = type == RingtoneManager.TYPE_ALARM;
        boolean notification = type == RingtoneManager.TYPE_NOTIFICATION;
        File dir = Environment.getExternalStoragePublicDirectory(alarm ? Environment.DIRECTORY_ALARMS
                : notification ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(getString(R.string.unable_to_set_no_external_storage, getString(alarm
                    ? R.string.alarm_sound : notification ? R.string.notification_sound : R.string.ringtone)));
        }
        String name = Uri.parse(item.url).getLastPathSegment();
        File file = new File(dir, name);
        InputStream in;
        if (item.isLocalAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else {
            in = new FileInputStream(item.url);
        }
        try (InputStream from = in; OutputStream to = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n = from.read(buffer); n > 0; n = from.read(buffer)) {
                to.write(buffer, 0, n);
            }
        }
        return file;
    }

    /**
     * Registers the copy as a sound of the given type, replacing the store's row for the same file
     * from an earlier run, and returns the new row's uri.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return getContentResolver().insert(contentUri, values);
    }
}
