package com.music.HarinderSamraSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// AudioCacheService is a service for managing audio cache files.  Holds a map (AudioCacheMap) for each cache filename.
// Caches are saved and loaded to/from files through the AudioCacheSaver and AudioCacheLoader services,
// and audio files are downloaded through the FileDownloader service.

public class AudioCacheService extends Service implements AudioCacheControl
{
	// We keep a cache (AudioCacheMap object) for each cache filename so they don't need to be re-loaded
	private static Map<String,AudioCacheMap> caches;  // static variable
	/**
	 * A null or empty name is ignored. A null cache removes the entry, which also avoids putting a
	 * null value, which ConcurrentHashMap rejects.
	 */
	public static void putCache (String cacheFilename, AudioCacheMap cache) {
		if (cacheFilename == null || cacheFilename.length() == 0) return;
		if (caches == null) caches = new ConcurrentHashMap<String,AudioCacheMap>();
		if (caches == null) return;
		if (cache != null) {
			caches.put(cacheFilename, cache);
		} else {
			caches.remove(cacheFilename);
		}
	}
	/**
	 * Returns null for a null or empty name, and before any cache has been stored.
	 */
	public static AudioCacheMap getCache (String cacheFilename) {
		if (cacheFilename == null || cacheFilename.length() == 0) return null;
		if (caches == null) return null;
		return caches.get(cacheFilename);
	}

	LocalBroadcastManager broadcastManager;
	String currentFileName = "";
	private String loadingFileName;
	private String savingFileName;
	private String queuedFileName = "";
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override public void onDeleteResult (String key, String fullPath, boolean success) {
			// Delete results from the map are turned into the same DELETED and ERROR broadcasts
			// that delete() sends.
			if (success)
				broadcastDeleted (key, fullPath);
			else
				broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, fullPath));
		}
	};
	AudioCacheMap currentCache = new AudioCacheMap (deleteListener);

	// A listener for event handlers of this class
	private ItemStatusListener statusListener;

	// Handler called when the status of an item changes
	private ItemStatusListener itemStatusListener = new ItemStatusListener() {
		@Override public void onStatusChanged (String key, CacheItem.Status status) {
			// Any item status change marks the data dirty, including progress-only status updates
			// coming through the map.
			lastChangeTime = System.currentTimeMillis();  // so we know the cache data has changed and needs to be saved
			// broadcast the status change so activity(s) can update their display
			Intent intent = new Intent();
			intent.setAction ("com.music.HarinderSamraSongs.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			intent.putExtra ("com.music.HarinderSamraSongs.extra.STATUS", status.name());
			intent.putExtra ("com.music.HarinderSamraSongs.extra.FILE", key);
			broadcastManager.sendBroadcast (intent);
			if (statusListener != null) {
				// pass the change on to the listener of this service
				statusListener.onStatusChanged (key, status);
			}
		}
	};
	@Override public final void setProgress (String key, int progress) {
		if (currentCache != null)
			currentCache.setProgress (key, progress);
	}
	@Override public final void setItemStatus (String key, CacheItem.Status status) {
		if (currentCache != null)
			currentCache.setStatus (key, status);
	}

	// Broadcast a downloaded event so all activities can update their display
	final void broadcastDownloaded (String key, String filePath) {
		Intent intent = new Intent();
		intent.setAction ("com.music.HarinderSamraSongs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.music.HarinderSamraSongs.extra.FROM_URI", key);
		intent.putExtra ("com.music.HarinderSamraSongs.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast (intent);
	}

	// When a new cache is loaded, we check for an existing cache first and continue to use it
	// so we don't have to re-parse an .audiocache file from disk, and so we don't lose the flags/status
	final void switchCache (String cacheFilename, boolean preserveFlags) {
		// If no map exists for this name, a new empty one is registered before the loader starts.
		// A second switch to the same name then reuses it instead of starting another load.
		AudioCacheMap cache = AudioCacheService.getCache (cacheFilename);
		if (cache == null) {
			currentCache = new AudioCacheMap (deleteListener);
			currentCache.statusListener = itemStatusListener;
			AudioCacheService.putCache (cacheFilename, currentCache);
			startLoader (cacheFilename);
		} else {
			// Listeners are reattached because a map taken from the static table may still carry
			// listeners of an earlier service instance, or none.
			cache.deleteListener = deleteListener;
			cache.statusListener = itemStatusListener;
			// The identity check keeps a map from being merged into itself when the same cache is
			// switched to twice.
			if (preserveFlags && currentCache != null && cache != currentCache)
				cache.merge (currentCache);
			currentCache = cache;
		}
		currentFileName = cacheFilename;
	}

	// Handle download requests
	public final boolean download (String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// if we're already downloading this file, we're done
		if (isPendingDownload (key))
			return true;

		if (currentCache != null) {
			if (key != null && key.length() > 0) {
				// if we've already downloaded this track, we're done unless we're overwriting
				if (! overwrite && currentCache.isCached (key)) {
					String fullPath = currentCache.getFilePath (key);
					File audioFile = new File (fullPath);
					if (audioFile.exists ()) {
						// set the item status to READY
						currentCache.setStatus (key, CacheItem.Status.READY);

						// broadcast that the file is already in the cache
						Intent intent = new Intent();
						intent.setAction ("com.music.HarinderSamraSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory (Intent.CATEGORY_DEFAULT);
						intent.putExtra ("com.music.HarinderSamraSongs.extra.FROM_URI", key);
						intent.putExtra ("com.music.HarinderSamraSongs.extra.TO_PATH", fullPath);
						broadcastManager.sendBroadcast (intent);
						return true;
					}
				}

				// if no network connection, tsk tsk
				if (! NetworkChecker.isConnected())
					return false;

				// set the item status to QUEUED
				currentCache.setStatus (key, CacheItem.Status.QUEUED);

				// create the directory if it doesn't already exist
				File directory = new File (currentCache.getDirectory());
				// mkdirs returns false when the directory already exists, so its result is not
				// used.
				directory.mkdirs ();

				// get the full path for this key
				String filePath = currentCache.makeFilePath (key);
				// The path is stored before the intent is built, and the intent reads it back from
				// the map.
				currentCache.setFilePath (key, filePath);

				// create an intent to download the file
				Intent intent = new Intent (AudioCacheService.this, FileDownloader.class);
				intent.putExtra ("com.music.HarinderSamraSongs.extra.FROM_URI", key);
				intent.putExtra ("com.music.HarinderSamraSongs.extra.TO_PATH", currentCache.getFilePath (key));
				intent.putExtra ("com.music.HarinderSamraSongs.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra ("com.music.HarinderSamraSongs.extra.AUTOPLAY", autoplay);
				intent.putExtra ("com.music.HarinderSamraSongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra ("com.music.HarinderSamraSongs.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra ("com.music.HarinderSamraSongs.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra ("com.music.HarinderSamraSongs.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add ("text/html");
				intent.putStringArrayListExtra ("com.music.HarinderSamraSongs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				// set foreground status so it doesn't get killed if app is put into background while downloading
				// keep track of active downloads so we can stop the service after all have been downloaded
				Notification notification = getNotificationBuilder().setContentText ("").build();
				activeDownloads ++;
				startForeground (R.id.audio_download_notification, notification);
				startService (intent);
				// The key is marked pending only once the downloader has been started. Failures
				// earlier in this method leave it unmarked, so it can be requested again.
				addPendingDownload (key);

				return true;
			}
		}
		return false;
	}

	// Launch AudioCacheLoader to load an .audiocache file from disk to ram
	final void startLoader (String filename) {
		// A load of the filename already being loaded is not started again. loadingFileName is
		// cleared when the loader reports loaded, cancelled or error, and on create and destroy.
		if (filename != null && filename.length() > 0 && ! filename.equals (loadingFileName)) {
			Intent loaderIntent = new Intent (AudioCacheService.this, AudioCacheLoader.class);
			loaderIntent.putExtra ("com.music.HarinderSamraSongs.extra.FILENAME", filename);
			loadingFileName = filename;
			startService (loaderIntent);
			// if it's the queued filename, clear it out now
			if (filename.equals (queuedFileName))
				queuedFileName = "";
		}
	}

	// Launch AudioCacheSaver to save ram to disk (.audiocache file)
	private void startSaver (String filename, AudioCacheMap cache) {
		// A save of the filename already being saved is skipped until the saver reports saved,
		// cancelled or error. The map is registered in the static table under that filename before
		// the saver starts.
		if (filename != null && filename.length() > 0 && cache != null && ! filename.equals (savingFileName)) {
			Intent saverIntent = new Intent (AudioCacheService.this, AudioCacheSaver.class);
			putCache (filename, cache);
			saverIntent.putExtra ("com.music.HarinderSamraSongs.extra.FILENAME", filename);
			savingFileName = filename;
			// Started as a foreground service. On Android O and later, the started service must
			// call startForeground soon after it starts.
			ContextCompat.startForegroundService (AudioCacheService.this, saverIntent);
		}
	}
	final void saveCache (String filename) {
		startSaver (filename, currentCache);
	}
	// Stop listening to the map of a cache file being left; it stays registered so the saver can still write it
	final void closeCache (String filename) {
		AudioCacheMap cache = AudioCacheService.getCache (filename);
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
	}
	private void saveIfChanged () {
		if (hasUnsavedChanges()) {
			startSaver (currentFileName, currentCache);
		}
	}

	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * The two timestamps are compared instead of keeping a dirty flag. For example, a change at
	 * 1000 and a save at 1500 gives false, and a later change at 2000 gives true. Both start at 0,
	 * so nothing counts as unsaved before the first change.
	 */
	private boolean hasUnsavedChanges () { return lastChangeTime > lastSaveTime; }

	// Keep track of active downloads so service will stop after all downloads complete (after map has been saved to disk)
	private int activeDownloads;

	// Track notification and associated builder for showing progress in notification bar
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The channel id must match the channel created in onCreate. One builder is reused, so
			// progress updates edit the same notification, and setOnlyAlertOnce keeps each update
			// from alerting again.
			notificationBuilder = new NotificationCompat.Builder (getApplicationContext(), "audio_cache")
				.setContentTitle (getString (R.string.status_downloading))
				.setCategory (Notification.CATEGORY_SERVICE)
				.setSmallIcon (android.R.drawable.stat_sys_download)
				.setTicker ("")
				.setOnlyAlertOnce (true)
				.setOngoing (true)
				.setShowWhen (false)
				;
		}
		return notificationBuilder;
	}

	// Keep track of downloads that are queued or active so they can't be submitted again
	private Set<String> pendingDownloads;   // files that are being downloaded now or queued for future download
	/**
	 * A null set means nothing is pending. The receivers set it back to null when it empties.
	 */
	final boolean isPendingDownload (String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains (key));
	}

	private void addPendingDownload (String key) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add (key);
	}

	// Whether a cache file was marked as not found
	static boolean isNotFound (Context context, String filePath) {

		// A flag is stored per path under "notfound_" plus the path. An empty path is never
		// marked, so it reads as false.
		if (filePath.length()> 0) {
			SharedPreferences prefs = context.getSharedPreferences ("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
				return prefs.getBoolean ("notfound_" + filePath, false);
		}
		return false;
	}

	// Remember that a cache file was not found
	private static void markNotFound (Context context, String filePath) {
		if (filePath == null || filePath.length() == 0) return;
		SharedPreferences prefs = context.getSharedPreferences ("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putBoolean ("notfound_" + filePath, true);
		// apply writes the preference asynchronously. The in-memory value is visible to isNotFound
		// at once.
		editor.apply();
	}

	final void broadcastError () {
		Intent intent = new Intent();
		intent.setAction ("com.music.HarinderSamraSongs.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.music.HarinderSamraSongs.extra.FILE", "");
		broadcastManager.sendBroadcast (intent);
	}
	final void broadcastErrorMessage (String key, String message) {
		// broadcast an intent to notify
		Intent intent = new Intent();
		intent.setAction ("com.music.HarinderSamraSongs.AudioCache.broadcast.ERROR");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.music.HarinderSamraSongs.extra.ERROR_MESSAGE", message);
		intent.putExtra ("com.music.HarinderSamraSongs.extra.FILE", key);
		broadcastManager.sendBroadcast (intent);
	}
	final void broadcastDeleted (String key, String fullPath) {
		// broadcast an intent to indicate that a file has been deleted
		Intent intent = new Intent();
		intent.setAction ("com.music.HarinderSamraSongs.AudioCache.broadcast.DELETED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.music.HarinderSamraSongs.extra.FROM_URI", key);
		intent.putExtra ("com.music.HarinderSamraSongs.extra.TO_PATH", fullPath);
		broadcastManager.sendBroadcast (intent);
	}
	final void broadcastCancelled (String filename) {
		// broadcast an intent to indicate that loading or saving was cancelled
		Intent intent = new Intent();
		intent.setAction ("com.music.HarinderSamraSongs.AudioCache.broadcast.CANCELLED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.music.HarinderSamraSongs.extra.FILENAME", filename);
		broadcastManager.sendBroadcast (intent);
	}
	final void broadcastLoaded (String filename) {
		// broadcast an intent to indicate that a file has been loaded
		Intent intent = new Intent();
		intent.setAction ("com.music.HarinderSamraSongs.AudioCache.broadcast.LOADED");
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra ("com.music.HarinderSamraSongs.extra.FILENAME", filename);
		broadcastManager.sendBroadcast (intent);
	}

	final public boolean queueDownload (String key) {
		return download (key, false, false, null);
	}

	final public boolean delete (final String key) {
		// if network connection and cache exists, delete it
		if (currentCache != null && key != null && key.length() > 0 && NetworkChecker.isConnected()) {
			// get the full path for this key
			if (currentCache.isCached (key)) {
				final String path = currentCache.getFilePath (key);
				if (path != null && path.length() > 0) {
					File audioFile = new File (path);
					if (audioFile.exists()) {
						new FileDeleteTask (new FileDeleteTask.DeleteCallback() {
							@Override public void onDeleteComplete (boolean success) {
								if (success) {
									// After a successful delete, the item is marked not downloaded
									// and READY, so it can be downloaded again.
									currentCache.setDownloaded (key, false);
									currentCache.setStatus (key, CacheItem.Status.READY);
									broadcastDeleted (key, path);
								} else {
									broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, path));
								}
							}
						}).execute (path);
					} else {
						// the cache file for this key is gone
						currentCache.setDownloaded (key, false);
						// the item status for this key is now READY to download
						currentCache.setStatus (key, CacheItem.Status.READY);
					}
				}
				// True means the key was cached, even when its path was empty or the delete still
				// runs in the background.
				return true;
			}
		}
		return false;
	}

	@Override
	public IBinder onBind (Intent intent) {
		// Create and return a new LocalBinder for this service
		return new LocalBinder<> (this);
	}
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance (this);
		NetworkChecker.context = getApplicationContext ();  // kept for NetworkChecker and the cache directory

		// get notification manager for showing downloaded progress
		notificationManager = (NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. Below that, the channel id on the
		// builder is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// create a notification channel to be shown in notification bar
			NotificationChannel notificationChannel;
			notificationChannel = new NotificationChannel (
				"audio_cache",
				getString (R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge (false);
			notificationChannel.enableLights (false);
			notificationChannel.enableVibration (false);
			notificationManager.createNotificationChannel (notificationChannel);
		}

		// The field initializer already creates a map. This only replaces the shared EMPTY map,
		// and the listener is attached below in either case.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap (deleteListener);

		currentCache.statusListener = itemStatusListener;

		// register to receive messages from FileDownloader
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter ("com.music.HarinderSamraSongs.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction ("com.music.HarinderSamraSongs.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction ("com.music.HarinderSamraSongs.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction ("com.music.HarinderSamraSongs.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction ("com.music.HarinderSamraSongs.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory (Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver (downloaderReceiver, downloaderFilter);
		}

		// register to receive messages from AudioCacheSaver (handles broadcasts for saved / cancel / error)
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter ("com.music.HarinderSamraSongs.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction ("com.music.HarinderSamraSongs.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction ("com.music.HarinderSamraSongs.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory (Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver (saverReceiver, saverFilter);
				// The in-flight filename is cleared on registration, so a name left over from an
				// earlier instance cannot block a new save.
				savingFileName = "";
			}
		}

		// register to receive messages from AudioCacheLoader (handles broadcasts for loaded / not found / cancel / error)
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter ("com.music.HarinderSamraSongs.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction ("com.music.HarinderSamraSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction ("com.music.HarinderSamraSongs.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction ("com.music.HarinderSamraSongs.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory (Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver (loaderReceiver, loaderFilter);
				// The same applies to loads. A stale loadingFileName would make startLoader skip
				// that file.
				loadingFileName = "";
			}
		}

		// register to receive messages from AudioCacheUpdater (handles broadcasts for save / cancel / error)
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter ("com.music.HarinderSamraSongs.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction ("com.music.HarinderSamraSongs.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction ("com.music.HarinderSamraSongs.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory (Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver (updaterReceiver, updaterFilter);
			}
		}
	}

	// Receivers for broadcasts from the worker services
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	@Override
	public void onDestroy() {

		// deregister from messages
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver (downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver (saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver (loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver (updaterReceiver);
			updaterReceiver = null;
		}

		// save to disk if needed
		saveIfChanged();

		// prevent memory leaks - wipe out the listeners
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		// With no current map, the getters below fall back to empty or false results.
		currentCache = null;
		super.onDestroy();
	}  // onDestroy

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	// Implementation for executing commands from an intent
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// START_NOT_STICKY below means the system does not restart the service with a null intent
		// after killing it.
		String action = intent.getAction();
		if (action.equals ("com.music.HarinderSamraSongs.AudioCache.action.START")) {
			// nothing to do, the service is running
		} else if (action.equals ("com.music.HarinderSamraSongs.AudioCache.action.SAVE_CACHE")) {
			// set saving filename to the filename passed in, or to the current filename if nothing passed in
			String filename = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FILENAME");
			// Without a filename extra, the current cache file is saved. If neither is set,
			// startSaver ignores the empty name.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra ("com.music.HarinderSamraSongs.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
			// completed save.
			if (! onlyIfChanged || hasUnsavedChanges())
				saveCache (filename);
		} else if (action.equals ("com.music.HarinderSamraSongs.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FILENAME");
			if (((filename == null || filename.length() == 0)) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			startLoader (filename);
		} else if (action.equals ("com.music.HarinderSamraSongs.AudioCache.action.SET_ITEM")) {
		} else if (action.equals ("com.music.HarinderSamraSongs.AudioCache.action.DOWNLOAD")) {
			download (
				intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FROM_URI"),
				intent.getBooleanExtra ("com.music.HarinderSamraSongs.extra.OVERWRITE", false),
				intent.getBooleanExtra ("com.music.HarinderSamraSongs.extra.AUTOPLAY", false),
				intent.getParcelableExtra ("com.music.HarinderSamraSongs.extra.AUTOPLAY_INTENT")
			);
		} else if (action.equals ("com.music.HarinderSamraSongs.AudioCache.action.DELETE")) {
			delete (intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved (Intent rootIntent) {
		super.onTaskRemoved (rootIntent);
	}

	@Override
	public boolean onUnbind (Intent intent) {
		// Returning true asks the system to call onRebind instead of onBind when a client binds
		// again.
		return true;
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.AUDIO_CACHE_FILENAME");  // cache file the download was requested for
			boolean active = (filename != null && filename.equals (currentFileName));  // download belongs to the current cache
			if ("com.music.HarinderSamraSongs.FileDownloader.broadcast.DOWNLOADING".equals (action)) {
				String key = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// A download for another cache file is still shown when the current map tracks
					// the same key.
					if (active || currentCache.isTracked (key)) {
						String filePath = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.TO_PATH");

						currentCache.setStatus (key, CacheItem.Status.DOWNLOADING);
						addPendingDownload (key);   // in case the service was restarted

						// notify activities that downloading has started
						Intent i = new Intent();
						i.setAction ("com.music.HarinderSamraSongs.AudioCache.broadcast.DOWNLOADING");
						i.addCategory (Intent.CATEGORY_DEFAULT);
						i.putExtra ("com.music.HarinderSamraSongs.extra.FROM_URI", key);
						i.putExtra ("com.music.HarinderSamraSongs.extra.TO_PATH", filePath);
						broadcastManager.sendBroadcast (i);
					}
				}
			}
			if ("com.music.HarinderSamraSongs.FileDownloader.broadcast.DOWNLOADED".equals (action)) {
				String key = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (active || currentCache.isTracked (key)) {
						String filePath = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.TO_PATH");

						// mark the track as downloaded in the cache
						currentCache.setDownloaded (key, true);
						// set the item status to DOWNLOADED so we'll know not to download it again
						currentCache.setStatus (key, CacheItem.Status.DOWNLOADED);
						// do we have anything queued up to be played after the file has finished downloading?
						if (intent.getBooleanExtra ("com.music.HarinderSamraSongs.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra ("com.music.HarinderSamraSongs.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException canceledException) {
									// ignored
								}
							}
						}
						// The pending check must run before the key is removed from
						// pendingDownloads below; afterwards isPendingDownload would always be
						// false and this download would not be counted off activeDownloads.
						boolean counted = (active || isPendingDownload (key));
						if (pendingDownloads != null) {
							pendingDownloads.remove (key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// notify activities that downloading has completed
						broadcastDownloaded (key, filePath);
						// Only downloads this instance counted are taken off activeDownloads. When
						// the count reaches zero it is clamped there, unsaved changes are written,
						// and the foreground notification is removed.
						if (counted) {
							activeDownloads --;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground (true);
							}
						}
					}
					// A download requested for another cache file is handed to AudioCacheUpdater.
					// This also runs when the key is tracked by the current map, so the current
					// map and the requesting file both record the download.
					if (! active) {
						// let AudioCacheUpdater record the download in the cache file it was requested for
						String path = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.TO_PATH");
						if (filename != null && filename.length() > 0) {

							if (key != null && key.length() > 0) {

								if (path != null && path.length() > 0) {
									Intent i = new Intent ("com.music.HarinderSamraSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null)
										i.putExtras (intent.getExtras());
									i.putExtra ("com.music.HarinderSamraSongs.extra.AUDIO_CACHE_FILENAME", filename);
									i.putExtra ("com.music.HarinderSamraSongs.extra.KEY", key);
									i.putExtra ("com.music.HarinderSamraSongs.extra.PATH", path);
									ContextCompat.startForegroundService (AudioCacheService.this, i);
								}
							}
						}
					}
				}
			}
			if ("com.music.HarinderSamraSongs.FileDownloader.broadcast.PROGRESS".equals (action)) {
				String key = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (active || currentCache.isTracked (key)) {
						long progress = intent.getLongExtra ("com.music.HarinderSamraSongs.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra ("com.music.HarinderSamraSongs.extra.TOTAL_BYTES", 0);

						// extract just filename portion of path, if present
						String filePath = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.TO_PATH");
						// Keeps the text after the last '/' or, failing that, the last '\'. For
						// example, "/music/a/song.mp3" becomes "song.mp3", and a path with no
						// separator is used whole.
						String message = "";
						if (filePath != null) {
							message = filePath;
							int slash;
							if (message != null) {
								slash = message.lastIndexOf ('/');
								if (slash < 0)
									slash = message.lastIndexOf ('\\');
								if (slash >= 0)
									message = message.substring (slash + 1);
							}
						}

						// show user a download progress bar in notification bar
						Notification notification =
							getNotificationBuilder()
								.setContentText (message)
								.setProgress ((int) max, (int) progress, false)
								.build();

						// Uses the same id as startForeground, so this updates the foreground
						// notification instead of adding a second one.
						notificationManager.notify (R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.music.HarinderSamraSongs.FileDownloader.broadcast.CANCELLED".equals (action)) {
				String key = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (active || currentCache.isTracked (key)) {
						currentCache.setStatus (key, CacheItem.Status.CANCELLED);

						// keep track of active downloads so we can stop the service when all completed
						if (active || isPendingDownload (key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove (key);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads --;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground (true);
							}
						}
					}
				}
			}
			if ("com.music.HarinderSamraSongs.FileDownloader.broadcast.ERROR".equals (action)) {
				String key = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (active || currentCache.isTracked (key)) {
						currentCache.setStatus (key, CacheItem.Status.ERROR);
						String message = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							Intent i = new Intent();
							i.setAction ("com.music.HarinderSamraSongs.AudioCache.broadcast.ERROR");
							i.addCategory (Intent.CATEGORY_DEFAULT);
							i.putExtra ("com.music.HarinderSamraSongs.extra.ERROR_MESSAGE", message);
							i.putExtra ("com.music.HarinderSamraSongs.extra.FILE", key);
							broadcastManager.sendBroadcast (i);
						} else {
							broadcastError();
						}
						// keep track of active downloads so we can stop the service when all completed
						if (active || isPendingDownload (key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove (key);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads --;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground (true);
							}
						}
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.HarinderSamraSongs.AudioCacheLoader.broadcast.LOADED".equals (action)) {

				String filename = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// merge the map and delete the file
					if (intent.getBooleanExtra ("com.music.HarinderSamraSongs.extra.MERGE_AND_DELETE", false)) {
						if (filename != null && filename.length() > 0) {
							if (! filename.equals (currentFileName)) {
								AudioCacheMap cache = AudioCacheService.getCache (filename);
								if (cache != null) {
									if (cache != null) {
										cache.deleteListener = deleteListener;
										cache.statusListener = itemStatusListener;
										if (cache != currentCache && currentCache != null)
											cache.merge (currentCache);
										currentCache = cache;
										// The merged map is stored under the current filename, not
										// the loaded one. The loaded file's own entry is removed
										// from the table further down.
										AudioCacheService.putCache (currentFileName, currentCache);
									}

									// delete the file
									File audioCacheFile = getFileStreamPath (filename);
									String fullPath = audioCacheFile.getAbsolutePath();
									if (audioCacheFile.exists()) {
										new FileDeleteTask (new FileDeleteTask.DeleteCallback() {
											@Override public void onDeleteComplete (boolean success) {}
										}).execute (fullPath);
									}

									markNotFound (AudioCacheService.this, filename);
									if (filename != null && filename.length() > 0 && caches != null)
										caches.remove (filename);

									// Marking a change makes the next saveIfChanged write the
									// merged data under the current filename.
									lastChangeTime = System.currentTimeMillis();  // so we know the cache data has changed and needs to be saved
									broadcastLoaded (filename);
								}
							}
						}
					} else if (filename.equals (currentFileName)) {
						// replace the current map, keeping the flags of the old one
						switchCache (filename, true /*preserveFlags*/);
						// if it's the queued filename, clear it out now
						if (filename.equals (queuedFileName))
							queuedFileName = "";
						lastChangeTime = System.currentTimeMillis();  // so we know the cache data has changed and needs to be saved
						broadcastLoaded (filename);
						loadingFileName = "";
					}
				}
			} else if ("com.music.HarinderSamraSongs.AudioCacheLoader.broadcast.CANCELLED".equals (action)) {
				String filename = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FILENAME");
				if (filename != null && filename.equals (loadingFileName)) {
					broadcastCancelled (filename);
					loadingFileName = "";
				}
			} else if ("com.music.HarinderSamraSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals (action)) {
				String filename = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FILENAME");
				// While merging, a missing file is recorded as not found instead of being reported
				// as an error.
				if (intent.getBooleanExtra ("com.music.HarinderSamraSongs.extra.MERGE_AND_DELETE", false)) {
					// File doesn't exist and therefore can't be deleted - the result is the same for both cases
					markNotFound (AudioCacheService.this, filename);
				} else if (filename != null && filename.equals (loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.music.HarinderSamraSongs.AudioCacheLoader.broadcast.ERROR".equals (action)) {
				String filename = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FILENAME");
				// it's not an error if the file doesn't exist when merging and deleting it
				if (! intent.getBooleanExtra ("com.music.HarinderSamraSongs.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals (loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.HarinderSamraSongs.AudioCacheUpdater.broadcast.SAVED".equals (action)) {

				String key = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.PATH");

					// do we have anything queued up to be played after the file has finished downloading?
					if (intent.getBooleanExtra ("com.music.HarinderSamraSongs.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra ("com.music.HarinderSamraSongs.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException canceledException) {
								// ignored
							}
						}
					}

					// Only a key this instance counted as pending decrements activeDownloads.
					// Otherwise completion is only broadcast.
					if (isPendingDownload (key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove (key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// notify activities that downloading has completed
						broadcastDownloaded (key, path);

						activeDownloads --;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground (true);
						}
					} else {
						broadcastDownloaded (key, path);
					}
				}
			} else if ("com.music.HarinderSamraSongs.AudioCacheUpdater.broadcast.CANCELLED".equals (action)) {
				String key = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload (key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove (key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads --;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground (true);
					}
				}
			} else if ("com.music.HarinderSamraSongs.AudioCacheUpdater.broadcast.ERROR".equals (action)) {
				String key = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload (key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove (key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					activeDownloads --;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground (true);
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.HarinderSamraSongs.AudioCacheSaver.broadcast.SAVED".equals (action)) {

				String filename = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FILENAME");
				// Only the save this instance started counts. Saves finishing for another filename
				// leave lastSaveTime and the queued load alone.
				if (filename != null && filename.equals (savingFileName)) {
					lastSaveTime = System.currentTimeMillis();
					// notify activities that saving has completed
					Intent savedIntent = new Intent();
					savedIntent.setAction ("com.music.HarinderSamraSongs.AudioCache.broadcast.SAVED");
					savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra ("com.music.HarinderSamraSongs.extra.FILENAME", filename);
					broadcastManager.sendBroadcast (savedIntent);
					savingFileName = "";

					// start a queued load, if any
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader (queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.music.HarinderSamraSongs.AudioCacheSaver.broadcast.CANCELLED".equals (action)) {
				String filename = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FILENAME");
				if (filename != null && filename.equals (savingFileName)) {
					broadcastCancelled (filename);
					savingFileName = "";

					// start a queued load, if any
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader (queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.music.HarinderSamraSongs.AudioCacheSaver.broadcast.ERROR".equals (action)) {
				String filename = intent.getStringExtra ("com.music.HarinderSamraSongs.extra.FILENAME");
				if (filename != null && filename.equals (savingFileName)) {
					broadcastError();
					savingFileName = "";

					// start a queued load, if any
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader (queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Returns CacheItem.empty() when there is no current map, for example after onDestroy.
	 */
	public final CacheItem getItem (String key) {
		if (currentCache != null)
			return currentCache.getItem (key);
		else
			return CacheItem.empty();
	}

	@Override public final boolean isTracked (String file) {
		if (currentCache != null)
			return currentCache.isTracked (file);
		else
			return false;

	}

	public final boolean isCached (String url) {
		if (currentCache != null)
			return currentCache.isCached (url);
		else
			return false;
	}

	public final void setCached (String key, boolean cached) {
		if (currentCache != null)
			currentCache.setDownloaded (key, cached);
	}

	// Return the path of the file cached for the specified key, or an empty string if there is no cache
	public final String getFilePath (String key) {
		if (currentCache != null)
			return currentCache.getFilePath (key);
		else
			return "";
	}

	// Return the full path of a file name in the cache directory
	public final String getCacheFilePath (String fileName) {
		AudioCacheMap cache = (currentCache != null) ? currentCache : AudioCacheMap.EMPTY;
		return new File (cache.getDirectory(), fileName).getPath();
	}

} // AudioCacheService
