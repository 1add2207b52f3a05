package com.obvador.pikatanruakruak.ampuhmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(RINGTONE_SET);
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(item, folder, type));
        } catch (IOException | RuntimeException e) {
            result.setAction(ERROR);
            result.putExtra(AudioCacheService.Extras.ERROR_MESSAGE, e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Copies the track into the shared Ringtones, Notifications or Alarms folder under its own
     * file name and registers the copy with the media store as a sound of that type. Before
     * Android 10 the file is written directly and an earlier row for the same file is replaced;
     * from Android 10 on the media store creates the file. Returns the copy's media store uri.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        boolean alarm = type == RingtoneManager.TYPE_ALARM;
        boolean notification = type == RingtoneManager.TYPE_NOTIFICATION;
        String dirName = alarm ? Environment.DIRECTORY_ALARMS
                : notification ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, notification);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, alarm);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // The track is opened first, so a track that can't be read leaves no copy behind.
        try (InputStream from = openTrack(item, folder)) {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException(getString(R.string.unable_to_set_no_external_storage, getString(alarm
                            ? R.string.alarm_sound : notification ? R.string.notification_sound : R.string.ringtone)));
                }
                File file = new File(dir, name);
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                        new String[] { file.getPath() });
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            try (OutputStream to = out) {
                byte[] buffer = new byte[8192];
                for (int n = from.read(buffer); n > 0; n = from.read(buffer)) {
                    to.write(buffer, 0, n);
                }
            }
        }
        return uri;
    }

    /**
     * A bundled asset sits under the playlist folder when that folder is not empty. A remote track
     * is read from the file that the download cache keeps for its uri.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        return new FileInputStream(new AudioCacheMap().generateItemPath(item.url));
    }
}
