/*
 * Android service that keeps a map from download URIs to cached audio files, starts downloads,
 * deletes cached files and stores the map in named cache files through separate loader, saver and
 * updater services. Requests come in by binding (LocalBinder) or as action intents to
 * onStartCommand. Results come back as local broadcasts to four inner receivers, which update the
 * current map and rebroadcast AudioCache events. These pieces share the current map `cache`, the
 * static name-to-map registry, guard names for the file being loaded or saved, the in-flight URI
 * set and a foreground counter that keeps the download notification up until it returns to zero.
 */
package com.mivorio.dev128364.app129234;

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

public class AudioCacheService extends Service implements CacheManager
{
	/**
	 * Name of the private SharedPreferences file that holds the notfound_ flags; markNotFound
	 * writes them and preloadFile reads them.
	 */
	private static final String PREFERENCES_NAME = "AudioCacheService";

	/**
	 * Size argument passed to every AudioCacheMap this service creates: in the field initializer,
	 * in onCreate and in setCurrentFile.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * The read accessors below all delegate to the current map and fall back when it is null, as
	 * it is after onDestroy. The fallbacks are -1 for an index, NONE for a status, false for
	 * flags, CacheItem.empty() for an item and an empty string for paths and keys.
	 */
	@Override
	public final int getCacheIndex(String key)
	{
		return cache != null ? cache.indexOf(key) : -1;
	}

	@Override
	public final CacheItem.CacheState getStatus(String key)
	{
		return cache != null ? cache.getStatus(key) : CacheItem.CacheState.NONE;
	}

	/**
	 * Writes the map's downloaded flag for the key. isFileReady reads this same flag and
	 * deleteCachedFile clears it. Does nothing when there is no map.
	 */
	public final void setKeepFlag(String key, boolean keep)
	{
		if (cache != null)
		{
			cache.setDownloaded(key, keep);
		}
	}

	/**
	 * The set is created lazily, and the receivers set it back to null once it is empty, so every
	 * reader must check for null. Adding a key that is already present has no effect.
	 */
	private void addInFlight(String key)
	{
		if (inFlightFiles == null)
		{
			inFlightFiles = new ArraySet<>();
		}
		inFlightFiles.add(key);
	}

	public final boolean isInCache(String key)
	{
		return cache != null ? cache.contains(key) : false;
	}

	public final boolean isFileReady(String key)
	{
		return cache != null ? cache.isDownloaded(key) : false;
	}

	public final CacheItem getItem(String key)
	{
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	public final String getFilePath(String key)
	{
		return cache != null ? cache.getFilePath(key) : "";
	}

	public final String getFileKey(String key)
	{
		return cache != null ? cache.getFileKey(key) : "";
	}

	public final void setStatus(String key, CacheItem.CacheState status)
	{
		if (cache != null)
		{
			cache.setStatus(key, status);
		}
	}

	public final void setProgress(String key, int progress)
	{
		if (cache != null)
		{
			cache.setProgress(key, progress);
		}
	}

	public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status)
	{
		if (cache != null)
		{
			cache.setProgress(key, progress, status);
		}
	}

	/**
	 * Shortcut that never overwrites and passes no autoplay PendingIntent; only the autoplay flag
	 * reaches the downloader.
	 */
	public final boolean startDownload(String fromUri, boolean autoplay)
	{
		return queueDownload(fromUri, false, autoplay, null);
	}

	/**
	 * Returns true when the request is handled. That includes a URI already in flight, where
	 * nothing is sent again, and a finished download reported as already cached. Returns false
	 * with no map, a null or empty URI, or unwritable storage. A URI whose downloaded flag is set
	 * but whose file is gone falls through and is downloaded again.
	 */
	public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isInFlight(fromUri))
		{
			return true;
		}

		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// 没有覆盖选项且缓存中已经存在，发送已缓存的广播
			if (!overwrite && cache.isDownloaded(fromUri))
			{
				// The downloaded flag is trusted only if the file really exists on disk; otherwise
				// the entry is queued again below.
				String toFile = cache.getFilePath(fromUri);
				File f = new File(toFile);
				if (f.exists())
				{
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, toFile);
					return true;
				}
			}

			// Writability is checked before anything is marked QUEUED, so unwritable storage
			// leaves the entry untouched and the call returns false.
			if (CacheSettings.isStorageWritable())
			{
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				File dir = new File(cache.getDirectory());
				// The result of mkdirs is ignored; it also returns false when the directory
				// already exists.
				dir.mkdirs();
				String filename = cache.createFilename(fromUri);

				// The filename is stored in the map before TO_PATH is read back through
				// getFilePath, so the downloader gets the path of this entry.
				cache.setFilename(fromUri, filename);

				Intent downloaderIntent = new Intent(this, FileDownloader.class);

				downloaderIntent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", fromUri);
				downloaderIntent.putExtra("com.mivorio.dev128364.app129234.extra.TO_PATH", cache.getFilePath(fromUri));
				downloaderIntent.putExtra("com.mivorio.dev128364.app129234.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", autoplay);
				// Tags the request with the cache file that was current when it was queued.
				// FileDownloaderReceiver compares this tag with currentFilename to decide whether
				// the result belongs to the current map or must be forwarded to AudioCacheUpdater.
				downloaderIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloaderIntent.putExtra("com.mivorio.dev128364.app129234.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
				{
					downloaderIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always gets OVERWRITE false, whatever the overwrite argument was.
				// That argument only decides whether the cached-file shortcut above is skipped.
				downloaderIntent.putExtra("com.mivorio.dev128364.app129234.extra.OVERWRITE", false);

				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");

				downloaderIntent.putStringArrayListExtra("com.mivorio.dev128364.app129234.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				// Every call that hands a request to the downloader raises foregroundCount. The
				// DOWNLOADED, CANCELLED and ERROR handlers lower it again.
				startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());
				startService(downloaderIntent);


				// Once the URI is marked in flight, repeat calls return early at the top until a
				// DOWNLOADED, CANCELLED or ERROR result removes it.
				addInFlight(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled. The request goes to FileDownloader, and
	 * the in-flight set and foreground count are settled later, when its CANCELLED broadcast
	 * arrives.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			CacheItem.CacheState status = cache.getStatus(fromUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.mivorio.dev128364.app129234.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev128364.app129234.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev128364.app129234.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true as soon as a delete is accepted for a downloaded entry, before the background
	 * delete has finished. It also returns true when the stored path is empty and nothing is done.
	 * Returns false for a missing map or key, unwritable storage or an entry not marked
	 * downloaded.
	 */
	public final boolean deleteCachedFile(final String key)
	{
		if (cache != null && key != null && key.length() > 0 && CacheSettings.isStorageWritable())
		{
			if (cache.isDownloaded(key))
			{
				final String path = cache.getFilePath(key);
				if (path != null && path.length() > 0)
				{
					File f = new File(path);
					if (f.exists())
					{
						// FileDeleteTask runs the delete, and the map is updated only in its
						// result callback. A failed delete therefore leaves the entry marked
						// downloaded and sends an error instead.
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
						{
							@Override
							public void onDeleteResult(boolean success)
							{
								if (success)
								{
									cache.setDownloaded(key, false);
									cache.setStatus(key, CacheItem.CacheState.READY);
									broadcastDeleted(key, path);
								}
								else
								{
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						deleteTask.execute(path);
					}
					else
					{
						// When the file is already gone, the flags are reset at once and no
						// DELETED broadcast is sent.
						cache.setDownloaded(key, false);
						cache.setStatus(key, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects a non-null filename; an empty one does nothing. Starts the loader with
	 * MERGE_AND_DELETE, so AudioCacheLoaderReceiver folds the loaded map into the current one and
	 * removes the file. loadingFilename is not set here, so the normal load guard and CANCELLED
	 * handling do not apply to this load.
	 */
	public final void preloadFile(String filename)
	{
		if (filename.length() > 0)
		{
			// Skip files that an earlier merge already marked as gone
			boolean notFound = false;
			SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				notFound = sharedPreferences.getBoolean("notfound_" + String.valueOf(filename), false);
			}
			// The current file is never preloaded; its map is already the one in use.
			if (!notFound && !filename.equals(currentFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev128364.app129234.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev128364.app129234.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Expects a non-null filename, and switching to the current file does nothing. If a file was
	 * current, its map is registered under its name and saved before the switch. If none was,
	 * shouldLoad lets setCurrentFile carry the unnamed map's entries into the new file. With no
	 * map at all, shouldLoad stays false and a fresh map is used.
	 */
	public final void switchFile(String filename)
	{
		if (filename.length() > 0)
		{
			boolean shouldLoad = false;
			if (cache != null)
			{
				if (filename.equals(currentFilename))
				{
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0)
				{
					shouldLoad = true;
				}
				else
				{
					putCacheMap(currentFilename, cache);
					saveFile(currentFilename);
				}
			}
			setCurrentFile(filename, shouldLoad);
		}
	}

	/**
	 * Makes the map registered under filename the current one. Example: no map registered for "a"
	 * and load false gives a fresh map, registered as "a", and the loader starts. Load true with a
	 * current map keeps that map and registers it as "a", so its entries survive. If "a" is
	 * already registered, the current entries are merged into it only when load is true and it is
	 * a different object.
	 */
	private void setCurrentFile(String filename, boolean load)
	{
		AudioCacheMap cacheMap = getCacheMap(filename);
		if (cacheMap == null)
		{
			if (!load || cache == null)
			{
				cache = new AudioCacheMap(defaultCacheSize(), mapCallback);
			}
			cache.statusListener = itemListener;
			putCacheMap(filename, cache);
			loadFile(filename);
		}
		else
		{
			cacheMap.deleteListener = mapCallback;
			cacheMap.statusListener = itemListener;
			if (load && cache != null && cacheMap != cache)
			{
				cacheMap.merge(cache);
			}
			cache = cacheMap;
		}
		currentFilename = filename;
	}

	public final String getCacheDirectory()
	{
		return cache != null ? cache.getDirectory() : "";
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioCacheService>(this);
	}

	/**
	 * The registry is static, so all service instances share it. A null or empty name, or a
	 * registry not yet created, gives null.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap cacheMap = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			cacheMap = cacheMaps.get(filename);
		}
		return cacheMap;
	}

	/**
	 * A null map removes the name, and the registry is created on the first put. Because it is a
	 * ConcurrentHashMap, lookups from other threads see whole entries.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (cacheMap != null)
				{
					cacheMaps.put(filename, cacheMap);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Creates the notification channel on API 26 and later, with low importance and no lights,
	 * vibration, badge or lockscreen content. It then replaces a missing or EMPTY map and
	 * registers the four local receivers. Each receiver is created only if its field is null. The
	 * guard names are reset to empty so the first load or save of any name is accepted.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replacing AudioCacheMap.EMPTY means the setters write to a real map that carries this
		// service's listeners.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(defaultCacheSize(), mapCallback);
		}
		cache.statusListener = itemListener;

		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev128364.app129234.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev128364.app129234.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev128364.app129234.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev128364.app129234.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev128364.app129234.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all of them
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Expects an intent with a non-null action. START and SET_ITEM only bring the service up.
	 * START_NOT_STICKY tells the system not to recreate the service after killing it unless new
	 * start requests are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev128364.app129234.AudioCache.action.START"))
		{
			// Nothing to do
		}
		else if (action.equals("com.mivorio.dev128364.app129234.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
			// An empty FILENAME extra falls back to the current file. If both are empty, saveFile
			// gets a null or empty name and startSaver ignores it.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			// ONLY_IF_CHANGED, as requestSave sends it, skips the save when nothing has changed
			// since the last confirmed save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev128364.app129234.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasPendingChange())
			{
				saveFile(filename);
			}
		}
		else if (action.equals("com.mivorio.dev128364.app129234.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			loadFile(filename);
		}
		else if (action.equals("com.mivorio.dev128364.app129234.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do
		}
		else if (action.equals("com.mivorio.dev128364.app129234.AudioCache.action.DOWNLOAD"))
		{
			String fileUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev128364.app129234.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT");
			queueDownload(fileUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.mivorio.dev128364.app129234.AudioCache.action.DELETE"))
		{
			String fileUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
			deleteCachedFile(fileUri);

		}
		return START_NOT_STICKY;
	}

	/**
	 * Every event below goes through LocalBroadcastManager, so it stays inside this app's process.
	 * Because it carries the default category, it reaches only filters that include that category.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE and no ERROR_MESSAGE. Saver and loader failures use it, as do
	 * downloader errors that carry no text.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String source, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.FILE", source);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status travels as the name string of its enum constant.
	 */
	private void broadcastStatusChanged(String file, CacheItem.CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev128364.app129234.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Receivers are unregistered first so late results no longer reach this instance. Pending
	 * changes are then saved while cache still points at the map, and only after that are the
	 * listeners detached and the map dropped. The static registry keeps its maps, so a later
	 * instance can find them through getCacheMap.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Every foreground start reuses one notification id, so the PROGRESS handler's notify replaces
	 * that notification instead of adding one per download.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Skips empty names, a null map and a file that is already being saved. The intent carries
	 * only the filename, so the map is registered under that name first. savingFilename marks the
	 * save in progress until the saver's SAVED, CANCELLED or ERROR for that name arrives.
	 * ContextCompat uses startForegroundService on API 26 and later and startService before that.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cache);
			intent.putExtra("com.mivorio.dev128364.app129234.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void saveFile(String filename)
	{
		startSaver(filename, cache);
	}

	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Number of downloads holding the foreground notification. Each request queueDownload sends
	 * raises it, and the end-of-download handlers lower it, clamped at zero. At zero the
	 * notification is removed and pending changes are saved.
	 */
	private int foregroundCount;

	/**
	 * URIs handed to the downloader, or reported as DOWNLOADING, whose end result has not arrived
	 * yet.
	 */
	private Set<String> inFlightFiles;
	final boolean isInFlight(String filename)
	{
		return inFlightFiles != null && filename != null && inFlightFiles.contains(filename);
	}

	/**
	 * Gets the results of file deletions the map performs itself: success is sent as DELETED,
	 * failure as ERROR with a formatted message.
	 */
	private AudioCacheMap.FileDeleteListener mapCallback = new AudioCacheMap.FileDeleteListener()
	{
		@Override
		public void onFileDeleted(String key, String file, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, file);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
			}
		}
	};

	/**
	 * Current map. setCurrentFile and a preload merge replace it, and it is null after onDestroy.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapCallback);
	/**
	 * Name of the cache file the current map belongs to; empty until switchFile names one.
	 */
	private String currentFilename = "";
	/**
	 * Checked by the saver results: a non-empty name is loaded once the running save ends, and
	 * loadFile clears it when it starts that same file.
	 */
	private String pendingFilename = "";

	/**
	 * Optional extra listener; itemListener forwards every status change to it.
	 */
	private StatusListener statusListener;

	private static Map<String, AudioCacheMap> cacheMaps;

	LocalBroadcastManager localBroadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Guard names for the loader and saver runs in progress. A request for the same name is
	 * dropped until its result broadcast resets the name to empty.
	 */
	private String loadingFilename;
	private String savingFilename;

	/**
	 * Times in milliseconds. lastRequestTime is stamped on every status change and every counted
	 * load, lastSaveTime on every confirmed save. Example: change at 1000, save confirmed at 1200,
	 * no change pending; another change at 1500 makes hasPendingChange true.
	 */
	private long lastSaveTime;
	private long lastRequestTime;

	/**
	 * Asks for a save with or without a bound instance. A direct call checks hasPendingChange
	 * itself. The intent path sets ONLY_IF_CHANGED, so onStartCommand makes the same check in
	 * whichever instance handles it.
	 */
	static void requestSave(Context context, AudioCacheService service)
	{
		if (service != null)
		{
			service.saveIfChanged();
		}
		else
		{
			Intent intent = new Intent("com.mivorio.dev128364.app129234.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev128364.app129234.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}

	// True when the cache changed after the last completed save
	private boolean hasPendingChange()
	{
		return lastRequestTime > lastSaveTime;
	}

	/**
	 * Saves currentFilename. If that name is empty, startSaver ignores the request and the change
	 * stays pending.
	 */
	private void saveIfChanged()
	{
		if (hasPendingChange())
		{
			saveFile(currentFilename);
		}
	}

	/**
	 * Stores notfound_<filename> = true through apply, which writes to disk in the background.
	 * preloadFile reads this flag and never preloads that name again.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + String.valueOf(filename), true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The builder is made once and reused, so each setContentText or setProgress call changes the
	 * shared builder. setOnlyAlertOnce keeps later updates silent, and setOngoing stops the user
	 * from swiping the notification away.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Starts the loader unless the name is empty or already loading. loadingFilename stays set
	 * until a counted LOADED, or a CANCELLED, FILE_NOT_FOUND or ERROR for that name, resets it. A
	 * matching pending name is cleared so the saver receiver does not start the same load twice.
	 */
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev128364.app129234.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFilename))
			{
				pendingFilename = "";
			}
		}
	}

	/**
	 * Installed on every map that becomes current. Stamping lastRequestTime here is what makes
	 * hasPendingChange true after any status change.
	 */
	private StatusListener itemListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status)
		{
			lastRequestTime = System.currentTimeMillis();
			broadcastStatusChanged(key, status);
			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Results for a name other than savingFilename are ignored. Each outcome clears savingFilename
	 * so the next save of any name can start, then starts the pending load if one is waiting. Only
	 * SAVED records lastSaveTime, so a cancelled or failed save leaves the change pending.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev128364.app129234.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename))
				{
					return;
				}

				lastSaveTime = System.currentTimeMillis();
				broadcastSaved(filename);
				savingFilename = "";
				if (pendingFilename != null && pendingFilename.length() > 0)
				{
					loadFile(pendingFilename);
					pendingFilename = "";
				}
			}
			else if ("com.mivorio.dev128364.app129234.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename))
				{
					return;
				}

				broadcastCancelled(filename);
				savingFilename = "";
				if (pendingFilename != null && pendingFilename.length() > 0)
				{
					loadFile(pendingFilename);
					pendingFilename = "";
				}
			}
			else if ("com.mivorio.dev128364.app129234.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
				if (filename == null || !filename.equals(savingFilename))
				{
					return;
				}

				broadcastError();
				savingFilename = "";
				if (pendingFilename != null && pendingFilename.length() > 0)
				{
					loadFile(pendingFilename);
					pendingFilename = "";
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev128364.app129234.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					boolean preload = intent.getBooleanExtra("com.mivorio.dev128364.app129234.extra.MERGE_AND_DELETE", false);
					boolean loaded = false;
					// For a preload, the loaded map takes the current entries through merge and
					// becomes the current map, registered under currentFilename rather than its
					// own name. Its source file in app storage is then deleted in the background,
					// with the result ignored, marked not found and removed from the registry.
					// Example: current "b", preload "a": the map from "a" holds both sets of
					// entries and is later saved as "b".
					if (preload)
					{
						// Merge the loaded map into the current one, then drop its file
						if (filename.length() > 0 && !filename.equals(currentFilename))
						{
							AudioCacheMap cacheMap = getCacheMap(filename);
							if (cacheMap != null)
							{
								cacheMap.deleteListener = mapCallback;
								cacheMap.statusListener = itemListener;
								if (cacheMap != cache && cache != null)
								{
									cacheMap.merge(cache);
								}
								cache = cacheMap;
								putCacheMap(currentFilename, cache);
								loaded = true;
								File file = getFileStreamPath(filename);
								final String filePath = file.getAbsolutePath();
								if (file.exists())
								{
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
									{
										@Override
										public void onDeleteResult(boolean success)
										{
										}
									});
									deleteTask.execute(filePath);
								}
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null)
								{
									cacheMaps.remove(filename);
								}
							}
						}
					}
					else if (filename.equals(currentFilename))
					{
						loaded = true;
						setCurrentFile(filename, true);
						if (filename.equals(pendingFilename))
						{
							pendingFilename = "";
						}
					}
					// Stamping lastRequestTime makes the merged result count as unsaved.
					// loadingFilename is left alone for a preload because preloadFile never set
					// it.
					if (loaded)
					{
						lastRequestTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						if (!preload)
						{
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev128364.app129234.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.mivorio.dev128364.app129234.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
				boolean preload = intent.getBooleanExtra("com.mivorio.dev128364.app129234.extra.MERGE_AND_DELETE", false);
				// A missing preload file is remembered so preloadFile skips it next time. A
				// missing normal load is reported only when it is the load in progress.
				if (preload)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.mivorio.dev128364.app129234.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FILENAME");
				boolean preload = intent.getBooleanExtra("com.mivorio.dev128364.app129234.extra.MERGE_AND_DELETE", false);
				// A preload error is dropped without marking the name, so the next preloadFile
				// call tries that file again.
				if (!preload)
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the results of AudioCacheUpdater, to which FileDownloaderReceiver forwards downloads
	 * that finished under another cache file; KEY is the download URI. Only keys still in flight
	 * release their in-flight entry and lower the foreground count. For any other key, SAVED only
	 * rebroadcasts DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev128364.app129234.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.KEY");
				if (key == null || key.length() <= 0)
				{
					return;
				}

				String toFile = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.PATH");

				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
				if (autoplay)
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
					{
						try
						{
							// A cancelled PendingIntent throws CanceledException. It is caught so
							// the bookkeeping below still runs.
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
							//ignore
						}
					}
				}

				if (isInFlight(key))
				{
					if (inFlightFiles != null)
					{
						inFlightFiles.remove(key);
						if (inFlightFiles.isEmpty())
						{
							inFlightFiles = null;
						}
					}

					broadcastDownloaded(key, toFile);

					// Clamping keeps the count from going below zero when more results arrive than
					// requests were counted. At zero, pending changes are saved and the foreground
					// notification is removed.
					--foregroundCount;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
				{
					broadcastDownloaded(key, toFile);
				}
			}
			else if ("com.mivorio.dev128364.app129234.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.KEY");
				// A cancelled or failed update only settles the bookkeeping of a key still in
				// flight; it rebroadcasts nothing.
				if (filename != null && filename.length() > 0 && isInFlight(filename))
				{
					if (inFlightFiles != null)
					{
						inFlightFiles.remove(filename);
						if (inFlightFiles.isEmpty())
						{
							inFlightFiles = null;
						}
					}
					--foregroundCount;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.mivorio.dev128364.app129234.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.KEY");
				if (filename != null && filename.length() > 0)
				{
					if (isInFlight(filename))
					{
						if (inFlightFiles != null)
						{
							inFlightFiles.remove(filename);
							if (inFlightFiles.isEmpty())
							{
								inFlightFiles = null;
							}
						}
						--foregroundCount;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * An event is accepted when its AUDIO_CACHE_FILENAME tag matches the current file or when the
	 * current map already has the URI. Example: queued under "a" with "b" now current, DOWNLOADED
	 * updates the map of "b" only if it contains the URI. It is forwarded to the updater for "a"
	 * in any case.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.AUDIO_CACHE_FILENAME");
			boolean inCurrentFile = filename != null && filename.equals(currentFilename);
			if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && (inCurrentFile || cache.contains(fileUri)))
				{
					String toFile = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.TO_PATH");
					cache.setStatus(fileUri, CacheItem.CacheState.DOWNLOADING);
					// Adding a URI that queueDownload already added leaves the set unchanged.
					addInFlight(fileUri);
					broadcastDownloading(fileUri, toFile);
				}
			}
			else if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && (inCurrentFile || cache.contains(fileUri)))
				{
					String toFile = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.TO_PATH");

					cache.setDownloaded(fileUri, true);
					cache.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev128364.app129234.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								//ignore
							}
						}
					}

					// Computed before the URI leaves the in-flight set below. In the opposite
					// order isInFlight would be false and the decrement would be skipped for
					// downloads of other files.
					boolean decrementForeground = inCurrentFile || isInFlight(fileUri);

					if (inFlightFiles != null)
					{
						inFlightFiles.remove(fileUri);
						if (inFlightFiles.isEmpty())
						{
							inFlightFiles = null;
						}
					}

					broadcastDownloaded(fileUri, toFile);

					if (decrementForeground)
					{
						--foregroundCount;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}

				// The download belongs to another cache file: let the updater record it there
				if (!inCurrentFile)
				{
					String toFile = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.TO_PATH");
					// The tag, URI and path must all be non-empty to forward. All of the
					// downloader's extras are copied first, then the filename, KEY and PATH extras
					// are set over them.
					if (filename != null && !filename.isEmpty() &&
							fileUri != null && !fileUri.isEmpty() &&
							toFile != null && !toFile.isEmpty())
					{
						Intent updateIntent = new Intent("com.mivorio.dev128364.app129234.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
						{
							updateIntent.putExtras(intent.getExtras());
						}
						updateIntent.putExtra("com.mivorio.dev128364.app129234.extra.AUDIO_CACHE_FILENAME", filename);
						updateIntent.putExtra("com.mivorio.dev128364.app129234.extra.KEY", fileUri);
						updateIntent.putExtra("com.mivorio.dev128364.app129234.extra.PATH", toFile);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			}
			else if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && (inCurrentFile || cache.contains(fileUri)))
				{
					// Missing byte counts default to 0. Both counts are narrowed to int for
					// setProgress, and the bar is determinate.
					long downloaded = intent.getLongExtra("com.mivorio.dev128364.app129234.extra.PROGRESS_BYTES", 0);
					long fileSize = intent.getLongExtra("com.mivorio.dev128364.app129234.extra.TOTAL_BYTES", 0);

					String displayName = "";
					String toFile = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.TO_PATH");
					// The notification text is the last path segment of TO_PATH:
					// "/data/a/song.mp3" gives "song.mp3". A backslash is tried only when there is
					// no forward slash.
					if (toFile != null)
					{
						displayName = toFile;
						int lastIndex = displayName.lastIndexOf('/');
						if (lastIndex < 0)
						{
							lastIndex = displayName.lastIndexOf('\\');
						}
						if (lastIndex >= 0)
						{
							displayName = displayName.substring(lastIndex + 1);
						}
					}

					Notification notification = getNotificationBuilder()
							.setContentText(displayName)
							.setProgress((int)fileSize, (int)downloaded, false).build();
					// Uses the foreground notification's id, so this updates that notification in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && (inCurrentFile || cache.contains(fileUri)))
				{
					cache.setStatus(fileUri, CacheItem.CacheState.CANCELLED);

					// CANCELLED and ERROR remove the URI from the in-flight set only together with
					// the foreground decrement. DOWNLOADED removes it in every case.
					boolean decrementForeground = inCurrentFile || isInFlight(fileUri);

					if (decrementForeground)
					{
						if (inFlightFiles != null)
						{
							inFlightFiles.remove(fileUri);
							if (inFlightFiles.isEmpty())
							{
								inFlightFiles = null;
							}
						}

						--foregroundCount;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev128364.app129234.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && (inCurrentFile || cache.contains(fileUri)))
				{
					cache.setStatus(fileUri, CacheItem.CacheState.ERROR);

					// A downloader message is rebroadcast as ERROR together with the URI; without
					// one, a bare ERROR is sent.
					String message = intent.getStringExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The error text goes in ERROR_MESSAGE and the file in FILE, as
						// broadcastErrorMessage does.
						errorIntent.putExtra("com.mivorio.dev128364.app129234.extra.ERROR_MESSAGE", message);
						errorIntent.putExtra("com.mivorio.dev128364.app129234.extra.FILE", fileUri);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}

					boolean decrementForeground = inCurrentFile || isInFlight(fileUri);

					if (decrementForeground)
					{
						if (inFlightFiles != null)
						{
							inFlightFiles.remove(fileUri);
							if (inFlightFiles.isEmpty())
							{
								inFlightFiles = null;
							}
						}

						--foregroundCount;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Sends DOWNLOADING with the URI and target path; in this class only FileDownloaderReceiver
	 * calls it.
	 */
	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev128364.app129234.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev128364.app129234.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
}
