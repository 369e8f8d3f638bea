package com.music.HarinderSamraSongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * one that AudioCacheService does not have open: its registered map or else the file is taken,
 * the key marked downloaded with that path, and the file written. Broadcasts SAVED or ERROR with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...). Started with
 * startForegroundService, so it goes to the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.music.HarinderSamraSongs.extra.";
    private static final int NOTIFICATION_ID = 5347452;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.music.HarinderSamraSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            String result = "ERROR";
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        cache = new AudioCacheMap(null);
                    }
                }
                cache.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.save(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("com.music.HarinderSamraSongs.AudioCacheUpdater.broadcast." + result)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtras(intent));
        }
        stopForeground(true);
    }
}
