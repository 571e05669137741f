/*
 * Tracks which audio URIs are cached for the open cache file and keeps the in-memory AudioCacheMap
 * for it in step with downloader, saver, loader and updater services. Work is started through
 * intents, and results come back as local broadcasts to the four receiver inner classes. The
 * receivers update the map and re-broadcast their own AudioCache actions. State shared between
 * these paths includes the current, saving, loading and queued file names, the set of pending
 * URIs, the count of active downloads, and the change and save timestamps that decide whether a
 * save is needed. Maps are kept in a static registry keyed by file name so that switching files
 * can reuse a map already loaded or saved.
 */
package com.selratia.abdellah_mani3;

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

import com.selratia.abdellah_mani3.AudioCacheMap.DeleteListener;
import com.selratia.abdellah_mani3.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ActiveDialogHolder {
	/**
	 * Static, so it outlives a single service instance. It is created lazily by registerMap, and
	 * findMap returns null while it is still unset.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A receiver field is non-null only while it is registered, so onCreate registers it only once
	 * and onDestroy unregisters it only once.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * hasUnsavedChanges compares this with lastSaveTime. Every status change and every applied
	 * load sets it, and lastSaveTime is set only by a matching SAVED broadcast.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * An empty string means no file. changeFile, the downloader receiver and the loader receiver
	 * compare incoming names against this one.
	 */
	private String currentFileName = "";
	/**
	 * Cleared by startLoad and by the saver receiver, which starts a load for it once the save in
	 * progress ends.
	 */
	private String queuedFileName = "";
	/**
	 * Holds the name of the file being saved, or "" when none is. startSaver ignores a second save
	 * of the same name until a SAVED, CANCELLED or ERROR broadcast for it clears this.
	 */
	private String savingFileName;
	/**
	 * Holds the name of the file being loaded, or "" when none is. startLoad ignores a repeat
	 * request for the same name until the load's result clears this.
	 */
	private String loadingFileName;
	private StatusListener statusListener;
	/**
	 * Decides when the foreground notification can be dropped. It is clamped at zero whenever it
	 * is lowered.
	 */
	private int activeDownloads;
	/**
	 * Holds the URIs with a download in flight. It is set back to null whenever the last URI is
	 * removed, so a null set and an empty set mean the same thing.
	 */
	private Set<String> pendingUris;

	/**
	 * Attached to each map that becomes current, so delete results from the map surface as DELETED
	 * or ERROR broadcasts.
	 */
	private DeleteListener mapListener = (key, path, result) -> {
		if (result) {
			broadcastDeleted(key, path);
		} else {
			broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Created when the field is initialised, before onCreate runs. onCreate replaces it only if it
	 * is null or the shared EMPTY map.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The id must match the one passed to
		// NotificationCompat.Builder in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String CHANNEL_ID = "audio_cache";
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(mapListener);
		}
		// Without this listener, status changes would neither mark the cache as unsaved nor be
		// broadcast.
		cache.statusListener = cacheStatusListener;
		if (downloaderReceiver == null) {
			// Receives progress and results from FileDownloader, the service that startDownload
			// starts.
			IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Resets the saving name so the first save after a fresh registration is not
				// skipped as a duplicate.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY is returned on every path, so the system does not recreate the service
		// with a null intent after killing it.
		String action = intent.getAction();
		if (action == null) return START_NOT_STICKY;
		if (action.equals("com.example.audioapp.AudioCache.action.START")) {
			// do nothing
		} else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
			// With no file name extra, the save falls back to the open file. When neither exists,
			// startSaver ignores the empty name.
			String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			// With ONLY_IF_CHANGED set, nothing is saved unless a status change is newer than the
			// last completed save.
			if (intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false)) {
				if (hasUnsavedChanges()) {
					saveFile(fileName);
				}
			} else {
				saveFile(fileName);
			}
		} else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					fileName = currentFileName;
				}
			}
			// A null or empty name, or a name already loading, makes this a no-op.
			startLoad(fileName);
		} else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
			// do nothing!
		} else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
			// The boolean result is dropped here. Callers hear the outcome through the
			// ALREADY_IN_CACHE, DOWNLOADING, DOWNLOADED or ERROR broadcasts.
			startDownload(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
			// The result of the delete arrives asynchronously as a DELETED or ERROR broadcast.
			deleteFromCache(uri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Used when the last download ends and in onDestroy, always for the open file and its map.
	 */
	private void saveCurrentIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cache);
		}
	}

	private void saveFile(String fileName) {
		startSaver(fileName, cache);
	}

	/**
	 * Registers the map under fileName before starting the saver, so findMap(fileName) returns it
	 * while the save runs. It is started as a foreground service so it may run even when the app
	 * is in the background on Android O and later.
	 */
	private void startSaver(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (map != null) {
				if (!fileName.equals(savingFileName)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					registerMap(fileName, map);
					intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
					savingFileName = fileName;
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	/**
	 * The loader answers with LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, which
	 * AudioCacheLoaderReceiver handles. The loaded result is applied only if fileName is still the
	 * current file by then.
	 */
	final void startLoad(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(intent);
				if (fileName.equals(queuedFileName)) {
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap findMap(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(fileName);
			}
		}
		return null;
	}

	/**
	 * Passing a null map removes the entry for fileName. A null or empty name is ignored in both
	 * cases.
	 */
	public static void registerMap(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(fileName, map);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Starts a loader run flagged MERGE_AND_DELETE, whose LOADED result folds that file's map into
	 * the open cache. Files flagged by markNotFound are skipped, and so is the open file itself. A
	 * null fileName throws on the length check.
	 */
	public final void mergeAndDelete(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			if (fileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!notFound) {
				if (!fileName.equals(currentFileName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
					intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * When no map is registered for fileName, the map gathered so far (with autoload) or a new
	 * empty map becomes current and a load is started to fill it. When one exists, it is rewired
	 * to this service's listeners before it replaces cache.
	 */
	private void setCurrentFile(String fileName, boolean autoload) {
		AudioCacheMap newMap = findMap(fileName);
		if (newMap == null) {
			// Example: before any file is chosen, downloads fill cache. changeFile("a") then calls
			// this with autoload true, so those entries become the map for "a" instead of being
			// discarded.
			cache = autoload && cache != null ? cache : new AudioCacheMap(mapListener);
			cache.statusListener = cacheStatusListener;
			registerMap(fileName, cache);
			startLoad(fileName);
		} else {
			newMap.deleteListener = mapListener;
			newMap.statusListener = cacheStatusListener;
			if (autoload) {
				if (cache != null) {
					if (newMap != cache) {
						// The registered map receives the entries of the map that was current
						// until now, so nothing gathered in the meantime is lost.
						newMap.mergeFrom(cache);
					}
				}
			}
			cache = newMap;
		}
		// Set only after cache has been swapped. Receivers that check currentFileName then see the
		// map that belongs to it.
		currentFileName = fileName;
	}

	/**
	 * A null fileName throws on the length check. The same name is a no-op.
	 */
	public final void changeFile(String fileName) {
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFileName)) return;
				// When no file was open yet, the current map is adopted for the new name instead
				// of being saved under an empty name.
				if (currentFileName == null || currentFileName.length() <= 0) {
					setCurrentFile(fileName, true);
					return;
				}
				// The outgoing map is registered and saved under its old name before the switch,
				// so switching back later finds it through findMap. The switch itself uses
				// autoload false, so nothing is merged across files.
				registerMap(currentFileName, cache);
				saveFile(currentFileName);
			}
			setCurrentFile(fileName, false);
		}
	}

	private boolean hasUnsavedChanges() {
		// Strictly greater, so a change stamped in the same millisecond as the save counts as
		// saved. Example: change at 1000 and save at 1000 gives false.
		return lastChangeTime > lastSaveTime;
	}

	private void addPending(String uri) {
		if (pendingUris == null) {
			pendingUris = new ArraySet<>();
		}
		pendingUris.add(uri);
	}

	final boolean isPending(String uri) {
		// Null-safe for both the set and the argument.
		return pendingUris != null && uri != null && pendingUris.contains(uri);
	}

	public final boolean downloadFile(String uri) {
		// Uses no overwrite, no autoplay and no autoplay intent.
		return startDownload(uri, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused. Progress updates change this same builder, so its content text
		// and progress carry over into later builds.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	public final boolean startDownload(String uri,
		boolean overwrite,
		boolean autoplay,
		PendingIntent autoplayIntent) {
		// A URI already pending counts as success, so repeated requests start no second download.
		if (isPending(uri)) return true;
		if (cache == null) return false;
		if (uri == null || uri.length() == 0) return false;
		// When overwrite is false and the cached file still exists on disk, the URI is marked
		// READY, ALREADY_IN_CACHE is broadcast and no download starts. A recorded path whose file
		// is gone falls through to a fresh download.
		if (!overwrite) {
			if (cache.contains(uri)) {
				String toPath = cache.getPath(uri);
				File file = new File(toPath);
				if (file.exists()) {
					cache.setStatus(uri, Status.READY);
					Intent intent = new Intent();
					intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
					intent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
		}
		// The offline check comes after the cache check, so already cached items are still
		// reported when there is no connection.
		if (!App.isOnline()) return false;

		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		// The counter goes up only for a download that is queued. Every matching DOWNLOADED,
		// CANCELLED or ERROR broadcast lowers it, and the foreground notification is removed only
		// when it reaches zero.
		activeDownloads++;
		// Each download calls this with the same notification id, so there is only one
		// notification no matter how many downloads run at once.
		startForeground(R.id.audio_download_notification, notification);
		cache.setStatus(uri, Status.QUEUED);
		File cacheDir = new File(cache.getDirectory());
		// The return value is ignored. An existing directory is fine.
		cacheDir.mkdirs();
		// The temporary path is recorded as the item's path before the download starts, so TO_PATH
		// and the map agree while the file is still partial.
		String partialPath = cache.createTempPath(uri);
		cache.setPath(uri, partialPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", cache.getPath(uri));
		intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
		// The receiver compares this name with currentFileName to decide whether the result
		// belongs to the open map or must be passed to AudioCacheUpdater.
		intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);
		// Tells the downloader to reject responses of type text/html.
		ArrayList<String> badTypes = new ArrayList<>();
		badTypes.add("text/html");
		intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
		startService(intent);
		// Added only after startService, and only on this path. Returning early on the cached or
		// offline paths leaves the URI not pending.
		addPending(uri);
		return true;
	}

	/**
	 * A cancel is sent only for an item that is QUEUED or DOWNLOADING. The downloader's CANCELLED
	 * broadcast then updates the status and lowers the counter.
	 */
	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			Status status = cache.getStatus(uri);
			if (status == Status.QUEUED || status == Status.DOWNLOADING) {
				Intent intent = new Intent(
					"com.example.audioapp.FileDownloader.action.CANCEL",
					null,
					this.getApplicationContext(),
					FileDownloader.class
				);
				intent.putExtra("com.example.audioapp.extra.FROM_URI", uri);
				intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns false when there is no map, the URI is empty, App.isOnline() is false, or the map
	 * has no entry for the URI. Otherwise it returns true before the file deletion has finished.
	 */
	public final boolean deleteFromCache(String uri) {
		if (cache == null || uri == null || uri.length() == 0 || !App.isOnline()) {
			return false;
		}
		if (!cache.contains(uri)) return false;
		String path = cache.getPath(uri);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				// On success the item loses its keep flag and goes back to READY before DELETED is
				// broadcast. On failure its state is left unchanged.
				FileDeleteTask task = new FileDeleteTask(success -> {
					if (success) {
						cache.setKeep(uri, false);
						cache.setStatus(uri, Status.READY);
						broadcastDeleted(uri, path);
					} else {
						broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
					}
				});
				task.execute(path);
			} else {
				cache.setKeep(uri, false);
				cache.setStatus(uri, Status.READY);
			}
		}
		return true;
	}

	/**
	 * Returns CacheItem.empty() instead of null when no map exists, for example after onDestroy.
	 */
	public final CacheItem getItem(String uri) {
		if (cache != null) {
			return cache.getItem(uri);
		}
		return CacheItem.empty();
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public final boolean hasItem(String uri) {
		if (cache != null) {
			return cache.hasItem(uri);
		}
		return false;
	}

	public final boolean isPresent(String uri) {
		if (cache != null) {
			return cache.contains(uri);
		}
		return false;
	}

	public final void setKeep(String uri, boolean keep) {
		if (cache != null) {
			cache.setKeep(uri, keep);
		}
	}

	public final void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	public final void setStatus(String uri, Status status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	/**
	 * Returns an empty string, not null, when no map exists.
	 */
	public final String getPath(String uri) {
		if (cache != null) {
			return cache.getPath(uri);
		}
		return "";
	}

	private StatusListener cacheStatusListener =  (uri, status) -> {
		// Any status change, even one caused by a download, marks the cache as unsaved, so the
		// next saveCurrentIfChanged writes it.
		lastChangeTime = System.currentTimeMillis();
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
		intent.putExtra("com.example.audioapp.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
		// The STATUS_CHANGE broadcast is sent before this direct listener is called.
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, status);
		}
	};

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentIfChanged();
		if (cache != null) {
			// Detaching the listeners stops a map that is still registered statically from calling
			// back into this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind for later clients instead of onBind.
		return true;
	}

	final void broadcastDownloaded(String originalUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", originalUri);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String originalUri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FROM_URI", originalUri);
		intent.putExtra("com.example.audioapp.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no ERROR_MESSAGE. It is used when no specific item or
	 * message is known.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Puts the message under ERROR_MESSAGE and the URI under FILE.
	 */
	final void broadcastErrorFor(String uri, String error) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.example.audioapp.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each outcome is acted on only when its file name matches savingFileName, so results from an
	 * earlier save are ignored. All three outcomes clear savingFileName and then start the queued
	 * load, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Only a successful save moves lastSaveTime forward. After CANCELLED or ERROR
					// the changes still count as unsaved.
					lastSaveTime = System.currentTimeMillis();
					Intent localIntent = new Intent();
					localIntent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(localIntent);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, the service started for downloads that finished
	 * after their cache file was no longer open. These broadcasts name the item by the KEY extra
	 * instead of FROM_URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
					// Autoplay is fired before the pending bookkeeping. A cancelled PendingIntent
					// is ignored.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// Only a URI this instance still holds as pending lowers the counter.
					// Otherwise DOWNLOADED is still broadcast, but the foreground state is left
					// alone.
					if (isPending(uri)) {
						if (pendingUris != null) {
							pendingUris.remove(uri);
							if (pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						broadcastDownloaded(uri, path);
						activeDownloads -= 1;
						// When the last active download ends, the cache is saved if it changed and
						// the foreground notification is removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, path);
					}
				}
			} else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (uri != null && uri.length() > 0) {
					// CANCELLED and ERROR send no broadcast of their own here. They only release
					// the pending entry and the counter.
					if (isPending(uri)) {
						if (pendingUris != null) {
							pendingUris.remove(uri);
							if (pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						if (pendingUris != null) {
							pendingUris.remove(uri);
							if (pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles both normal loads and loads flagged MERGE_AND_DELETE by mergeAndDelete. The flag is
	 * read from every result to tell the two apart.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// ok stays false unless the named file is not the open one and a map is
						// registered for it. Only then is LOADED broadcast.
						boolean ok = false;
						if (fileName != null && fileName.length() > 0) {
							if (!fileName.equals(currentFileName)) {
								AudioCacheMap map = findMap(fileName);
								if (map != null) {
									if (map != null) {
										// The loaded map takes over the listeners, receives the
										// entries of the open map and becomes the current cache.
										map.deleteListener = mapListener;
										map.statusListener = cacheStatusListener;
										if (map != cache) {
											if (cache != null) {
												map.mergeFrom(cache);
											}
										}
										cache = map;
										registerMap(currentFileName, cache);
									}
									// getFileStreamPath resolves the name inside the app's private
									// files directory. The deletion runs with an empty callback,
									// so its result is not reported.
									File file = getFileStreamPath(fileName);
									String path = file.getAbsolutePath();
									if (file.exists()) {
										FileDeleteTask task = new FileDeleteTask(success -> {
										});
										task.execute(path);
									}
									// Flagging the name keeps mergeAndDelete from starting another
									// loader run for it, and removing it from the registry keeps
									// findMap from returning it.
									markNotFound(AudioCacheService.this, fileName);
									if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
										cacheMaps.remove(fileName);
									}
									ok = true;
								}
							}
						}
						if (ok) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A result for a file that is no longer current is not applied.
						// setCurrentFile with autoload true merges entries gathered in the
						// meantime into the registered map for this name, if there is one.
						if (fileName.equals(currentFileName)) {
							setCurrentFile(fileName, true);
							if (fileName.equals(queuedFileName)) {
								queuedFileName = "";
							}
							// Stamped so that entries merged after the load count as unsaved.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
				// A missing file in merge mode is only flagged, so no error is reported and later
				// merge requests skip it.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
				// Errors from merge-mode loads are dropped. A normal load reports an error only
				// when it is the load in progress.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The cache file name sent with the download tells whether the broadcast belongs to
			// the open file. A broadcast for another file is still handled when the open map
			// already has the URI.
			String cacheFileName = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
			boolean isSelectedFile = cacheFileName != null && cacheFileName.equals(currentFileName);

			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String originalUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (originalUri != null && originalUri.length() > 0) {
					if (!isSelectedFile && !cache.hasItem(originalUri)) return;
					String filePath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
					cache.setStatus(originalUri, Status.DOWNLOADING);
					// A download that becomes active is recorded as pending even if this instance
					// did not queue it, so its later result still releases the foreground state.
					addPending(originalUri);
					Intent newIntent = new Intent();
					newIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.example.audioapp.extra.FROM_URI", originalUri);
					newIntent.putExtra("com.example.audioapp.extra.TO_PATH", filePath);
					broadcastManager.sendBroadcast(newIntent);
				}
			} if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String originalUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (originalUri != null && originalUri.length() > 0) {
					if ((isSelectedFile || cache.hasItem(originalUri))) {
						String filePath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						// A finished download is kept in the cache and marked DOWNLOADED before
						// DOWNLOADED is broadcast.
						cache.setKeep(originalUri, true);
						cache.setStatus(originalUri, Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// Computed before the URI is removed from the pending set, because
						// isPending would return false afterwards.
						boolean pending = isSelectedFile || isPending(originalUri);
						if (pendingUris != null) {
							pendingUris.remove(originalUri);
							if (pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						broadcastDownloaded(originalUri, filePath);
						if (pending) {
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
					// For a download started under another cache file, the update of that file's
					// saved map goes to AudioCacheUpdater. It gets all of the downloader's extras
					// plus the file name, KEY and PATH, and its SAVED broadcast comes back to
					// AudioCacheUpdaterReceiver.
					if (!isSelectedFile) {
						String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						if (cacheFileName != null && !cacheFileName.isEmpty()) {
							if (originalUri != null && !originalUri.isEmpty()) {
								if (toPath != null && !toPath.isEmpty()) {
									Intent updaterIntent = new Intent(
										"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
										null,
										getApplicationContext(),
										AudioCacheUpdater.class
									);
									if (intent != null) {
										updaterIntent.putExtras(intent.getExtras());
									}
									updaterIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", cacheFileName);
									updaterIntent.putExtra("com.example.audioapp.extra.KEY", originalUri);
									updaterIntent.putExtra("com.example.audioapp.extra.PATH", toPath);
									ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
								}
							}
						}
					}
				}
			} else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String originalUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (originalUri != null && originalUri.length() > 0) {
					if (!isSelectedFile && !cache.hasItem(originalUri)) return;
					// Missing extras default to zero. setProgress(0, 0, false) shows no progress
					// bar, and both byte counts are narrowed to int for the builder.
					long progress = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
					// The bar is labelled with the last path segment. Example:
					// "/data/files/a/track.mp3" gives "track.mp3", a path with only backslashes is
					// split at the last one, and a path with no separator is used whole.
					String filename = "";
					if (filePath != null) {
						int pos = filePath.lastIndexOf('/');
						if (pos < 0) {
							pos = filePath.lastIndexOf('\\');
						}
						if (pos >= 0) {
							filename = filePath.substring(pos + 1);
						} else {
							filename = filePath;
						}
					}
					getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int) total, (int) progress, false);
					Notification notification = getNotificationBuilder().build();
					// Uses the id passed to startForeground, so the foreground notification is
					// updated in place instead of a second one being posted.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String originalUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (originalUri != null && originalUri.length() > 0) {
					if (isSelectedFile || cache.hasItem(originalUri) || isPending(originalUri)) {
						// A download for a file left since has no entry in the open map.
						if (isSelectedFile || cache.hasItem(originalUri)) cache.setStatus(originalUri, Status.CANCELLED);
						// isSelectedFile counts as pending even when the URI is not in the set, so
						// the counter is still lowered for downloads of the open file.
						boolean pending = isSelectedFile || isPending(originalUri);
						if (pending) {
							if (pendingUris != null) {
								pendingUris.remove(originalUri);
								if (pendingUris.isEmpty()) {
									pendingUris = null;
								}
							}
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
				String originalUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
				if (originalUri != null && originalUri.length() > 0) {
					// A broadcast for another file with no entry in the open map and no pending
					// record is ignored completely.
					if (!isSelectedFile && !cache.hasItem(originalUri) && !isPending(originalUri)) return;
					if (isSelectedFile || cache.hasItem(originalUri)) cache.setStatus(originalUri, Status.ERROR);
					String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent newIntent = new Intent();
						newIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The downloader's message is placed in the FILE extra, and the URI is not
						// included.
						newIntent.putExtra("com.example.audioapp.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(newIntent);
					} else {
						broadcastError();
					}
					boolean pending = isSelectedFile || isPending(originalUri);
					if (pending) {
						if (pendingUris != null) {
							pendingUris.remove(originalUri);
							if (pendingUris.isEmpty()) {
								pendingUris = null;
							}
						}
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * The flag is stored under "notfound_" plus the file name, and mergeAndDelete reads it back.
	 * apply() writes it asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}
}
