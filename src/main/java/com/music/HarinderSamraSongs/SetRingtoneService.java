package com.music.HarinderSamraSongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track is copied to the
 * matching public folder on external storage (from the asset, the downloaded file, or the remote
 * URI), added to MediaStore as that kind of sound and made the default for its type. The outcome
 * goes to the screen's SetRingtoneReceiver as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.music.HarinderSamraSongs.SetRingtoneService.AUDIO_ITEM";

    private static final String EXTRA_AUDIO_FOLDER = "com.music.HarinderSamraSongs.SetRingtoneService.AUDIO_FOLDER";

    private static final String EXTRA_RINGTONE_TYPE = "com.music.HarinderSamraSongs.SetRingtoneService.RINGTONE_TYPE";

    private static final String ACTION_RINGTONE_SET = "com.music.HarinderSamraSongs.SetRingtoneService.RINGTONE_SET";

    private static final String ACTION_ERROR = "com.music.HarinderSamraSongs.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean done = false;

        try {
            done = setSound((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                    intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
        } catch(IOException | RuntimeException e) {
            done = false;
        }

        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The type is RingtoneManager's own number (TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
     * False when a step fails without throwing.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }

        if(item == null || item.uri == null || item.uri.length() == 0) {
            return false;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);

        if(!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }

        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null && name.length() > 0 ? name : "sound");

        copyTrack(item, folder, file);

        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // An entry left by an earlier run for the same file is replaced.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        Uri newUri = getContentResolver().insert(contentUri, values);

        if(newUri == null) {
            return false;
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

        // setActualDefaultRingtoneUri returns nothing and skips, with only a log line, a Uri whose
        // type it can't read, so the setting is read back.
        return newUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /**
     * From the asset (folder "" is the assets root), else the downloaded file when the shared cache
     * has one, else the remote URI.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;

        if(item.isAsset()) {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else {
            AudioCacheMap map = AudioCacheService.getCache("audio_cache.dat");
            File cached = null;

            if(map != null && map.isCached(item.uri)) {
                cached = new File(map.getFilePath(item.uri));
            }

            if(cached != null && cached.exists()) {
                in = new FileInputStream(cached);
            } else if(item.isRemote()) {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();

                int code = connection.getResponseCode();

                if(code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }

                in = connection.getInputStream();
            } else {
                throw new IOException("No source for " + item.uri);
            }
        }

        try(InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;

            while((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }
}
