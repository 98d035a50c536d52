/*
 * Keeps an in-memory map of audio download entries for the currently selected cache file, starts
 * downloads into it, and writes and reads those maps through separate saver, loader and updater
 * services, whose results come back as local broadcasts handled by the four inner receivers. A
 * static registry of maps keyed by cache file name is shared with those services; the current map,
 * the current file and the savingFile and loadingFile guards decide which results apply. A
 * download runs as download() sending an intent to FileDownloader, then FileDownloaderReceiver
 * updates the item status and re-broadcasts under AudioCache actions. Each started download raises
 * downloadCount and keeps the service in the foreground, and the result receivers lower it, saving
 * the map and leaving the foreground when it reaches zero. Changes are tracked by timestamps, so a
 * save is only needed when a status change, load or merge is newer than the last completed save.
 */
package com.LanmeZo.sansinternet;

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

public class AudioCacheService extends Service implements AudioCache {

	/**
	 * Handles results of saves started by startSaver. A result counts only when its filename
	 * equals savingFile, so results of an earlier save that a newer startSaver call replaced are
	 * ignored. Each handled outcome clears savingFile and, if pendingFile holds a name, starts
	 * loading it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.LanmeZo.sansinternet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					// Clearing savingFile lets startSaver accept another save of the same file,
					// since it returns early while the name still equals savingFile.
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.LanmeZo.sansinternet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// This timestamp is compared against lastChangeTime by hasChanged(). Changes
					// made after the save started will trigger another save.
					lastSaveTime = saveStartTime;
					// Re-sent under the AudioCache action so local listeners see one set of
					// actions whichever service did the work.
					final Intent broadcast = new Intent();
					broadcast.setAction("com.LanmeZo.sansinternet.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.LanmeZo.sansinternet.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcast);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.LanmeZo.sansinternet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Cancelled results re-broadcast the filename, but the error broadcast carries
					// an empty FILE extra.
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results for two kinds of request: plain loads from startLoader, which are
	 * matched against loadingFile, and merge loads from loadAndMerge, which carry MERGE_AND_DELETE
	 * and are never tracked in loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.LanmeZo.sansinternet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
					loadingFile = "";
				}
			} else if ("com.LanmeZo.sansinternet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				
				final String filename = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.LanmeZo.sansinternet.extra.MERGE_AND_DELETE", false);
				
				// Merge loads never set loadingFile, so their errors are dropped here without any
				// broadcast.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}

			} else if ("com.LanmeZo.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				final String filename = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.LanmeZo.sansinternet.extra.MERGE_AND_DELETE", false);
				
				// A missing merge file needs no error, because merging is optional.
				if (mergeAndDelete) {
					//Remember the missing file so it isn't requested for merging again.
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
				
			} else if ("com.LanmeZo.sansinternet.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				final String filename = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FILENAME");
				// A result without a filename can be matched to neither kind of request.
				if (filename == null || filename.length() == 0) return;

				final boolean mergeAndDelete = intent.getBooleanExtra("com.LanmeZo.sansinternet.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					boolean merged = false;
					// loadAndMerge never requests the current file, and merging a file into itself
					// would then delete it below.
					if (filename.length() > 0 && !filename.equals(currentFile)) {
						// The merge goes ahead only if a map is registered under filename;
						// otherwise merged stays false and nothing is broadcast.
						final AudioCacheMap cache = AudioCacheService.findCache(filename);
						if (cache != null) {
							// Reattaching the listeners makes status changes and deletions in the
							// adopted map reach this service and its broadcasts.
							cache.deleteListener = deleteListener;
							cache.statusListener = statusChangeListener;
							if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
								//Add items from the currently loaded cache to make sure they're included when the cache is saved.
								cache.mergeFrom(AudioCacheService.this.cache);
							}
							// The adopted map replaces the current one outright, so it must
							// already hold the current items merged in above.
							AudioCacheService.this.cache = cache;
							//The merged cache now belongs to the current file.
							AudioCacheService.registerCache(currentFile, AudioCacheService.this.cache);
							//Delete the merged cache file.
							final File file = getFileStreamPath(filename);
							final String fullPath = file.getAbsolutePath();
							// The deletion outcome is ignored; the flag set by markNotFound below
							// keeps the file from being merged again either way.
							final FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean deleted) {
								}
							};
							if (file.exists()) {
								final FileDeleteTask task = new FileDeleteTask(deleteCallback);
								task.execute(new String[]{fullPath});
							}
							AudioCacheService.markNotFound(AudioCacheService.this, filename);
							if (AudioCacheService.cacheMaps != null) {
								// The map now lives only under currentFile, so the entry for the
								// deleted file is removed.
								AudioCacheService.cacheMaps.remove(filename);
							}
							merged = true;
						}
					}
					if (merged) {
						// Makes hasChanged() true, so the next saveIfChanged writes the merged
						// items into the current file.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else if (filename.equals(currentFile)) {
					// When the map now registered under filename differs from cache, items
					// gathered in the current map since the switch are merged into it; when
					// switchCache had registered cache itself under this name, the maps are the
					// same and no merge happens.
					switchCache(filename, true);
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles downloader broadcasts for downloads tagged with any cache file. sameFile is true
	 * when the download was tagged with currentFile; downloads tagged with another file are still
	 * handled when the current map contains their URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String broadcastfile = intent.getStringExtra("com.LanmeZo.sansinternet.extra.AUDIO_CACHE_FILENAME");
			final boolean sameFile = broadcastfile != null && broadcastfile.equals(currentFile);
			if ("com.LanmeZo.sansinternet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FROM_URI");
				// && binds tighter than ||, so this returns for an empty URI, or for a download
				// from another cache file whose URI the current map lacks.
				if (uri == null || uri.length() == 0 || !sameFile && !cache.containsItem(uri)) return;
				final String path = intent.getStringExtra("com.LanmeZo.sansinternet.extra.TO_PATH");
				cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
				// Because of this, a later DOWNLOADED for the URI finds it pending and lowers
				// downloadCount even when the download was tagged with another cache file.
				addPending(uri);
				broadcastDownloading(uri, path);
			} else if ("com.LanmeZo.sansinternet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FROM_URI");
				if (uri == null || uri.length() == 0) return;
				if (sameFile || cache.containsItem(uri)) {
					final String path = intent.getStringExtra("com.LanmeZo.sansinternet.extra.TO_PATH");
					// The flag records that the file now exists in the file cache, which isCached
					// relies on in download() and deleteCachedFile().
					cache.setFlag(uri, true);
					cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.LanmeZo.sansinternet.extra.AUTOPLAY", false);
					// Sends the PendingIntent given to download(); if it was cancelled meanwhile,
					// nothing is sent.
					if (autoplay) {
						final PendingIntent intentToSend = intent.getParcelableExtra("com.LanmeZo.sansinternet.extra.AUTOPLAY_INTENT");
						if (intentToSend != null) {
							try {
								intentToSend.send();
							} catch (PendingIntent.CanceledException e) {/*do nothing*/}
						}
					}
					// Must be read before the URI leaves pendingDownloads below, or every download
					// would count as from another service.
					final boolean fromAnotherService = !sameFile && !isPending(uri);
					if (pendingDownloads != null) {
						//The download was done so it shouldn't be pending anymore.
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(uri, path);
					// Only downloads this service counted lower downloadCount, which never goes
					// below zero. Example: two downloads started give a count of 2; the first
					// result leaves 1 and the service stays in the foreground; the second gives 0,
					// so the map is saved if changed and the notification is removed.
					if (!fromAnotherService) {
						downloadCount--;
						if (downloadCount <= 0) {
							downloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// This runs even when the current map lacks the URI, so a download tagged with
				// another cache file is always passed on if it has a file name, URI and path.
				if (!sameFile) {
					//Let the updater record the download in the cache file it belongs to.
					final String savePath = intent.getStringExtra("com.LanmeZo.sansinternet.extra.TO_PATH");
					if (broadcastfile != null && !broadcastfile.isEmpty() &&
						uri != null && !uri.isEmpty() &&
						savePath != null && !savePath.isEmpty()) {
						final Intent saveRequest = new Intent("com.LanmeZo.sansinternet.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							// The original extras go first so the three explicit puts below
							// override any values of the same keys.
							saveRequest.putExtras(intent.getExtras());
						}
						saveRequest.putExtra("com.LanmeZo.sansinternet.extra.AUDIO_CACHE_FILENAME", broadcastfile);
						saveRequest.putExtra("com.LanmeZo.sansinternet.extra.KEY", uri);
						saveRequest.putExtra("com.LanmeZo.sansinternet.extra.PATH", savePath);
						ContextCompat.startForegroundService(AudioCacheService.this, saveRequest);
					}
				}
			} else if ("com.LanmeZo.sansinternet.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FROM_URI");
				if (uri == null || uri.length() == 0 || !sameFile && !cache.containsItem(uri)) return;
				
				final long progress = intent.getLongExtra("com.LanmeZo.sansinternet.extra.PROGRESS_BYTES", 0);
				final long maxSize = intent.getLongExtra("com.LanmeZo.sansinternet.extra.TOTAL_BYTES", 0);
				final String path = intent.getStringExtra("com.LanmeZo.sansinternet.extra.TO_PATH");
				// The label is the last path segment, split on '/' or else on '\\'. Example:
				// "/data/cache/song.mp3" gives "song.mp3"; a path with no separator is used whole.
				String label = "";
				if (path != null) {
					label = path;
					int pos = label.lastIndexOf('/');			
					if (pos < 0) {
						pos = label.lastIndexOf('\\');
					}
					if (pos >= 0) {
						label = label.substring(pos+1);
					}
				}
	    		// Both byte counts are cast to int for the progress bar, with false selecting a
	    		// determinate bar.
	    		final Notification notification = getNotificationBuilder()
	    				.setContentText(label)
	    				.setProgress((int)maxSize, (int)progress, false)
	    				.build();
				// Uses the same id as startForeground, so the foreground notification is updated
				// in place rather than a second one posted.
				notificationManager.notify(R.id.audio_download_notification, notification);
			} else if ("com.LanmeZo.sansinternet.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FROM_URI");
				if (uri == null || uri.length() == 0 || !sameFile && !cache.containsItem(uri)) return;
				// The status is set for any handled download, but the count below changes only for
				// downloads this service owns.
				cache.setStatus(uri, CacheItem.Status.CANCELLED);
				if (sameFile || isPending(uri)) {
					if (pendingDownloads != null) {
						//The download was cancelled so it shouldn't be pending anymore.
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					downloadCount--;
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.LanmeZo.sansinternet.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FROM_URI");
				if (uri == null || uri.length() == 0 || !sameFile && !cache.containsItem(uri)) return;
				cache.setStatus(uri, CacheItem.Status.ERROR);
				boolean broadcasted = false;
				final String filemsg = intent.getStringExtra("com.LanmeZo.sansinternet.extra.ERROR_MESSAGE");
				// With a message, the error broadcast's FILE extra carries the message text;
				// without one, broadcastError sends an empty FILE.
				if (filemsg != null && filemsg.length() > 0) {
					//The error message is broadcast as the file extra.
					final Intent broadcast = new Intent();
					broadcast.setAction("com.LanmeZo.sansinternet.AudioCache.broadcast.ERROR");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.LanmeZo.sansinternet.extra.FILE", filemsg);
					localBroadcastManager.sendBroadcast(broadcast);
					broadcasted = true;
				}
				
				if (!broadcasted) {
					broadcastError();
				}
				if (sameFile || isPending(uri)) {
					if (pendingDownloads != null) {
						//The download failed so it shouldn't be pending anymore.
						pendingDownloads.remove(uri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					downloadCount--;
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles results of the SET_DOWNLOADED requests sent from FileDownloaderReceiver for
	 * downloads tagged with another cache file. The KEY extra holds the URI; only pending URIs
	 * affect downloadCount.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.LanmeZo.sansinternet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.LanmeZo.sansinternet.extra.KEY");
				if (key == null || key.length() == 0) return;
				final String savePath = intent.getStringExtra("com.LanmeZo.sansinternet.extra.PATH");
				final boolean playIfNeeded = intent.getBooleanExtra("com.LanmeZo.sansinternet.extra.AUTOPLAY", false);
				if (playIfNeeded) {
					final PendingIntent autoplay = intent.getParcelableExtra("com.LanmeZo.sansinternet.extra.AUTOPLAY_INTENT");
					if (autoplay != null) {
						try {
							autoplay.send();
						} catch (PendingIntent.CanceledException e) {/*do nothing*/}
					}
				}
				// A pending key ends the download's accounting here; a key that is not pending is
				// only re-broadcast as downloaded.
				if (isPending(key)) {
					if (pendingDownloads != null) {
						//The save was done so it shouldn't be pending anymore.
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, savePath);
					downloadCount--;
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, savePath);
				}
			} else if ("com.LanmeZo.sansinternet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.LanmeZo.sansinternet.extra.KEY");
				if (key == null || key.length() == 0) return;
				if (isPending(key)) {
					if (pendingDownloads != null) {
						//The save was cancelled so it shouldn't be pending anymore.
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					downloadCount--;
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.LanmeZo.sansinternet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.LanmeZo.sansinternet.extra.KEY");
				if (key == null || key.length() == 0) return;
				if (isPending(key)) {
					if (pendingDownloads != null) {
						//The save failed so it shouldn't be pending anymore.
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					downloadCount--;
					if (downloadCount <= 0) {
						downloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	
	private LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs with a download in flight. It is set to null once the last one is removed, so every
	 * check goes through isPending or a null test.
	 */
	private Set<String> pendingDownloads;
	/**
	 * The capacity of every AudioCacheMap created in this class.
	 */
	static int getCapacity() { return 1024; }
	/**
	 * Raised by showForeground for each started download and lowered by the result receivers; it
	 * is floored at zero.
	 */
	private int downloadCount;
	/**
	 * Each call raises the count and reposts the foreground notification under the one shared id,
	 * so several downloads share one notification.
	 */
	private void showForeground(final Notification notification) {
		downloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * Static, so it is shared by every instance in the process and outlives this service;
	 * onDestroy only detaches listeners. It is created lazily by registerCache and is null until
	 * then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Set from System.currentTimeMillis on every status change, load and merge.
	 */
	private long lastChangeTime;
	/**
	 * Set from saveStartTime when a save completes, not from the completion time.
	 */
	private long lastSaveTime;
	/**
	 * Set when startSaver sends a request, before the save runs.
	 */
	private long saveStartTime;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private StatusListener listener;
	/**
	 * Forwards deletions reported by a map as DELETED broadcasts; a failed deletion becomes an
	 * error broadcast with a formatted message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onFileDelete(String file, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(file, path);
			} else {
				broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
				
			}
		}
	};
	/**
	 * A null or empty name is ignored; a null map removes the name's entry instead of storing one.
	 */
	public static void registerCache(final String cacheFile, final AudioCacheMap map) {
		if (cacheFile != null && cacheFile.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(cacheFile, map);
				} else {
					cacheMaps.remove(cacheFile);
				}
			}
		}
	}
	/**
	 * Returns null when the name is empty or no map was ever registered.
	 */
	public static AudioCacheMap findCache(final String cacheFile) {
		if (cacheFile != null && cacheFile.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(cacheFile);
		}
		return null;
	}
	/**
	 * Stores a "notfound_" flag for the name in the service's private preferences, which
	 * loadAndMerge reads; apply() writes it in the background. Nothing in this class clears the
	 * flag.
	 */
	private static void markNotFound(final Context context, final String file) {
		if (file != null && file.length() > 0) {
			final SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPrefs != null) {
				final SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + file, true);
		    		editor.apply();
				}
			}
		}
	}
	/**
	 * Field initializers run in order, so deleteListener above is already set here, while
	 * statusChangeListener below is not yet; onCreate attaches it.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getCapacity(), deleteListener);
	/**
	 * An empty string means no cache file has been chosen.
	 */
	private String currentFile = "";
	/**
	 * savingFile and loadingFile name the save and load whose results are awaited; both start null
	 * and onCreate sets them to empty.
	 */
	private String savingFile;
	private String loadingFile;
	private String pendingFile = "";
	/**
	 * Each status change bumps lastChangeTime so the map is saved later, broadcasts STATUS_CHANGE
	 * with the enum name, and calls listener when one is set.
	 */
	private StatusListener statusChangeListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String file, CacheItem.Status newStatus) {
			lastChangeTime = System.currentTimeMillis();
			final Intent broadcast = new Intent();
			broadcast.setAction("com.LanmeZo.sansinternet.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.LanmeZo.sansinternet.extra.STATUS", newStatus.name());
			broadcast.putExtra("com.LanmeZo.sansinternet.extra.FILE", file);
			localBroadcastManager.sendBroadcast(broadcast);
			if (listener != null) {
				listener.onStatusChanged(file, newStatus);
			}
		}
	};
	/**
	 * Ignores empty names and a null map, and returns while the same file is still being saved.
	 * Starting a save of another file replaces savingFile, so the earlier save's result is then
	 * ignored by the saver receiver.
	 */
	private void startSaver(final String cacheFilename, final AudioCacheMap cache) {
		if (cacheFilename != null && cacheFilename.length() > 0 && cache != null) {
			if (cacheFilename.equals(savingFile)) return;
			
			final Intent saveRequest = new Intent(this, AudioCacheSaver.class);
			// The map is registered under the name before the saver starts.
			registerCache(cacheFilename, cache);
			saveRequest.putExtra("com.LanmeZo.sansinternet.extra.FILENAME", cacheFilename);
			savingFile = cacheFilename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(AudioCacheService.this, saveRequest);
		}
	}
	/**
	 * With no map registered under the name, a new empty map is created, registered and filled by
	 * a load. With one registered, it is adopted, and mergeWithCurrent also copies in the current
	 * map's items.
	 */
	private void switchCache(final String cacheFile, final boolean mergeWithCurrent) {
		AudioCacheMap mapFound = findCache(cacheFile);
		if (mapFound == null) {
			//map has to be created, update cache file
			cache = new AudioCacheMap(getCapacity(), deleteListener);
			cache.statusListener = statusChangeListener;
			registerCache(cacheFile, cache);//register map
			//load cache file (failing to find it is ok)
			startLoader(cacheFile);
		} else {
			mapFound.deleteListener = deleteListener;
			mapFound.statusListener = statusChangeListener;
			if (mergeWithCurrent && cache != null && mapFound != cache) {
				//Add items from the currently loaded cache to make sure they're included when the cache is saved.
				mapFound.mergeFrom(cache);
			}
			//Map already exists, just switch.
			cache = mapFound;
		}
		// Set in both branches, so the loader receiver can match the load result against
		// currentFile.
		currentFile = cacheFile;
	}
	/**
	 * Saves the current map under currentFile only when a change is newer than the last completed
	 * save.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentFile, cache);
		}
	}
	/**
	 * Always saves the current map, registering it under the given name even when that name is not
	 * currentFile.
	 */
	private void saveCache(final String cacheFilename) {
		startSaver(cacheFilename, cache);
	}
	boolean isPending(final String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}
	/**
	 * ArraySet ignores duplicates, so a URI is held once however often it is added.
	 */
	private void addPending(final String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}
	/**
	 * Ignores empty names and a second request for the file already loading. loadingFile is set
	 * before the request is sent so its result can be matched.
	 */
	final void startLoader(final String cacheFile) {
		if (cacheFile == null || cacheFile.length() == 0) return;
		if (cacheFile.equals(loadingFile)) return;
		final Intent loadRequest = new Intent(this, AudioCacheLoader.class);
		loadRequest.putExtra("com.LanmeZo.sansinternet.extra.FILENAME", cacheFile);
		loadingFile = cacheFile;
		startService(loadRequest);
		// A pending file that is now loading no longer needs a deferred start.
		if (cacheFile.equals(pendingFile)) {
			pendingFile = "";
		}
	}
	/**
	 * Each delegate is a no-op once onDestroy has set cache to null.
	 */
	public void setSize(final String fromUri, int size) {
		if (cache != null) cache.setSize(fromUri, size);
	}
	public void updateEntry(final String fromUri, int size, CacheItem.Status status) {
		if (cache != null) cache.updateEntry(fromUri, size, status);
	}
	public void setStatus(final String fromUri, CacheItem.Status status) {
		if (cache != null) cache.setStatus(fromUri, status);
	}
	void broadcastDownloaded(final String uri, final String path) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.LanmeZo.sansinternet.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.LanmeZo.sansinternet.extra.FROM_URI", uri);
		broadcast.putExtra("com.LanmeZo.sansinternet.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	public void setFlag(final String fromUri, boolean inFileCache) {
		if (cache != null) cache.setFlag(fromUri, inFileCache);
	}
	/**
	 * Returns true when the URI is already pending, its cached file exists, or a download was
	 * started; returns false with no map, an empty URI, or no connection.
	 */
	public boolean download(final String uri, final boolean forceDownload, final boolean autoplay, final PendingIntent intentToRun) {
		if (isPending(uri)) return true;
		if (cache != null && uri != null && uri.length() > 0) {
			// A cached entry whose file is missing falls through to a new download; forceDownload
			// skips this check.
			if (!forceDownload && cache.isCached(uri)) {
				final String filepath = cache.getFilePath(uri);
				final File file = new File(filepath);
				if (file.exists()) {
					//Already exists, forego download.
					cache.setStatus(uri, CacheItem.Status.READY);
					broadcastAlreadyInCache(uri, filepath);
					return true;
				}
			}
			if (ConnectivityChecker.isOnline()) {
				// Raises downloadCount. The matching decrement comes from the downloader or updater
				// result receivers, and the service leaves the foreground only when the count drops
				// back to zero, so only a download that is started raises it.
				showForeground(getNotificationBuilder()//
				    	.setContentText("")
				    	.build());
				cache.setStatus(uri, CacheItem.Status.QUEUED);
				// The directory is made first so createFilePath's path can be written; the path
				// stored in the map is then read back for TO_PATH.
				new File(cache.getDirectory()).mkdirs();
				String filename = cache.createFilePath(uri);
				cache.setPath(uri, filename);
				final Intent download = new Intent(this, FileDownloader.class);
				download.putExtra("com.LanmeZo.sansinternet.extra.FROM_URI", uri);				
				download.putExtra("com.LanmeZo.sansinternet.extra.TO_PATH", cache.getFilePath(uri));				
				download.putExtra("com.LanmeZo.sansinternet.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.LanmeZo.sansinternet.extra.AUTOPLAY", autoplay);//flag: continue (autoplay)
				// Tags the download with the current file so the receiver can tell whether the
				// result is its own; if the file changes before completion, the result arrives
				// with sameFile false.
				download.putExtra("com.LanmeZo.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFile);
				download.putExtra("com.LanmeZo.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
				if (intentToRun != null) {
					download.putExtra("com.LanmeZo.sansinternet.extra.AUTOPLAY_INTENT", intentToRun);
				}
				download.putExtra("com.LanmeZo.sansinternet.extra.OVERWRITE", false);
				//Reject HTML responses.
				final ArrayList<String> unacceptableTypes = new ArrayList<String>();
				unacceptableTypes.add("text/html");
				download.putStringArrayListExtra("com.LanmeZo.sansinternet.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(download);
				addPending(uri);
				return true;
			}
		}
		return false;
	}
	/**
	 * An empty string when there is no map.
	 */
	public String getCacheDirectory() { return cache != null ? cache.getDirectory() : ""; }
	void broadcastDeleted(final String uri, final String path) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.LanmeZo.sansinternet.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.LanmeZo.sansinternet.extra.FROM_URI", uri);
		broadcast.putExtra("com.LanmeZo.sansinternet.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * The FILE extra is always present, empty here, unlike broadcastErrorMessage.
	 */
	void broadcastError() {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.LanmeZo.sansinternet.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.LanmeZo.sansinternet.extra.FILE", "");//Make sure the file extra is set (empty string).
		localBroadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Asks the loader to load a cache file to be merged into the current one and then deleted.
	 * Files flagged by markNotFound and the current file are skipped. No loadingFile is set, so
	 * several merges may run at once and their results are told apart by the MERGE_AND_DELETE
	 * flag.
	 */
	public void loadAndMerge(final String cacheFile) {
		if (cacheFile.length() == 0) return;
		boolean notFound = false;
		if (cacheFile.length() > 0) {
			final SharedPreferences sharedPrefs = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPrefs != null) {
				notFound = sharedPrefs.getBoolean("notfound_" + cacheFile, false);
			}
		}
		if (notFound || cacheFile.equals(currentFile)) return;
		final Intent loadRequest = new Intent(this, AudioCacheLoader.class);
		loadRequest.putExtra("com.LanmeZo.sansinternet.extra.FILENAME", cacheFile);
		loadRequest.putExtra("com.LanmeZo.sansinternet.extra.MERGE_AND_DELETE", true);
		this.startService(loadRequest);
	}
	/**
	 * Carries both the message and the file or URI it concerns.
	 */
	void broadcastErrorMessage(final String file, final String errormessage) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.LanmeZo.sansinternet.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.LanmeZo.sansinternet.extra.ERROR_MESSAGE", errormessage);
		broadcast.putExtra("com.LanmeZo.sansinternet.extra.FILE", file);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * An empty name is ignored, and so is the name already current. Leaving no file merges what
	 * was gathered into the chosen one; leaving another file first registers and saves the current
	 * map under the old name, then switches without merging so the old items stay with the old
	 * file.
	 */
	public void setCurrentFile(final String currentFile) {
		if (currentFile.length() > 0) {
			if (cache != null) {
				if (currentFile.equals(this.currentFile)) return;
				if (this.currentFile == null || this.currentFile.length() <= 0) {
					switchCache(currentFile, true);
					return;
				}
				registerCache(this.currentFile, cache);
				saveCache(this.currentFile);
			}
			switchCache(currentFile, false);
		}
	}
	/**
	 * Changed means a status change, load or merge happened after the last completed save started.
	 * Both start at zero, so a new service reports unchanged until something happens.
	 */
	boolean hasChanged() {
		// Example: a save starts at 100, a change happens at 150, and the save completes, so
		// lastSaveTime becomes 100, 150 > 100, and the map still counts as changed.
		return lastChangeTime > lastSaveTime;
	}
	/**
	 * LOADED is sent after both plain loads and successful merges, carrying the file that was
	 * loaded.
	 */
	void broadcastLoaded(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.LanmeZo.sansinternet.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.LanmeZo.sansinternet.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	void broadcastCancelled(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.LanmeZo.sansinternet.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.LanmeZo.sansinternet.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	void broadcastDownloading(final String uri, final String path) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.LanmeZo.sansinternet.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.LanmeZo.sansinternet.extra.FROM_URI", uri);
		broadcast.putExtra("com.LanmeZo.sansinternet.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Sent instead of a download when the cached file already exists, with its path.
	 */
	void broadcastAlreadyInCache(final String uri, final String path) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.LanmeZo.sansinternet.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.LanmeZo.sansinternet.extra.FROM_URI", uri);
		broadcast.putExtra("com.LanmeZo.sansinternet.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Downloads without forcing, autoplay or a follow-up intent.
	 */
	public boolean downloadQuietly(final String fromUri) {
		return download(fromUri, false, false, null);
	}
	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The status changes later, when the
	 * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public void cancelDownload(final String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			final CacheItem.Status status = cache.getStatus(uri);
			if (status != null && (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)) {
				final Intent intent = new Intent("com.LanmeZo.sansinternet.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.LanmeZo.sansinternet.extra.FROM_URI", uri);
				intent.putExtra("com.LanmeZo.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.LanmeZo.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}
	/**
	 * Returns false with no map, an empty URI, no connection, or an uncached URI; otherwise true,
	 * although an existing file is deleted in the background and its outcome is broadcast later. A
	 * cached entry with an empty path returns true with nothing changed.
	 */
	public boolean deleteCachedFile(final String uri) {
		if (cache == null || uri == null || uri.length() == 0) return false;
		if (!ConnectivityChecker.isOnline()) return false;
		if (!cache.isCached(uri)) return false;
		final String path = cache.getFilePath(uri);
		if (path != null && path.length() > 0) {
			final File file = new File(path);
			if (file.exists()) {
				FileDeleteTask.DeleteCallback request = new FileDeleteTask.DeleteCallback() {
					@Override
					public void onResult(boolean success) {
						if (success) {
							//Remove the file flag if the deletion was successful.
							cache.setFlag(uri, false);
							cache.setStatus(uri, CacheItem.Status.READY);
							broadcastDeleted(uri, path);
						} else {
							broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
						}
					}
				};
				final FileDeleteTask deleteFile = new FileDeleteTask(request);
				deleteFile.execute(new String[]{path});
			} else {
				// A missing file is treated as already deleted, so the flag and status are reset
				// at once with no broadcast.
				cache.setFlag(uri, false);
				cache.setStatus(uri, CacheItem.Status.READY);
			}
		}
		return true;
	}
	/**
	 * With no map these getters return empty or false defaults instead of failing.
	 */
	public CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}
	public boolean containsItem(String uri) {
		return cache != null ? cache.containsItem(uri) : false;
	}
	public boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}
	public String getFilePath(String uri) {
		return cache != null ? cache.getFilePath(uri) : "";
	}
	public String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder exposing this service through the AudioCache interface.
		return new ServiceBinder<AudioCache>(this);
	}

	/**
	 * Prepares the managers and notification channel, makes sure a map exists with the status
	 * listener attached, and registers the four receivers once each.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// On Android O and later, notifications must name an existing channel; this one is low
		// importance, hidden on the lock screen and without badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel serviceChannel = new NotificationChannel(
					DefaultNotificationChannelId,
			        getString(R.string.audio_manager_notification_channel),//CharSequence name,
			        NotificationManager.IMPORTANCE_LOW//importance
			);
			serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			serviceChannel.setShowBadge(false);
			serviceChannel.enableLights(false);
			serviceChannel.enableVibration(false);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			notificationManager.createNotificationChannel(serviceChannel);
		}
		// Replaces a missing map, or the EMPTY map, with a fresh one.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getCapacity(), deleteListener);
		}
		// The field initializer could not attach this listener, because it is declared after the
		// cache field.
		cache.statusListener = statusChangeListener;
		if (downloaderReceiver == null) {
			final IntentFilter downloaderFilter = new IntentFilter("com.LanmeZo.sansinternet.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.LanmeZo.sansinternet.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.LanmeZo.sansinternet.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.LanmeZo.sansinternet.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.LanmeZo.sansinternet.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("com.LanmeZo.sansinternet.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.LanmeZo.sansinternet.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.LanmeZo.sansinternet.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// No save or load can be awaited by a receiver that was just registered.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter("com.LanmeZo.sansinternet.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.LanmeZo.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.LanmeZo.sansinternet.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.LanmeZo.sansinternet.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("com.LanmeZo.sansinternet.AudioCacheUpdater.broadcast.SAVED");
			saverFilter.addAction("com.LanmeZo.sansinternet.AudioCacheUpdater.broadcast.CANCELLED");
			saverFilter.addAction("com.LanmeZo.sansinternet.AudioCacheUpdater.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, saverFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save started here finishes after the saver receiver is gone, so this instance never
		// records its completion.
		saveIfChanged();

		// Detaches the current map, so its later changes do not call back into this destroyed
		// service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// Maps of files switched away from stay registered, so they let go of this service too.
		if (cacheMaps != null) {
			for (AudioCacheMap map : cacheMaps.values()) {
				if (map.statusListener == statusChangeListener) map.statusListener = null;
				if (map.deleteListener == deleteListener) map.deleteListener = null;
			}
		}
		// After this, the public delegates become no-ops or return defaults.
		cache = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Handles the started-service actions: START only keeps the service running and SET_ITEM does
	 * nothing. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no name is given; with
	 * neither, startSaver and startLoader ignore the empty name.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.LanmeZo.sansinternet.AudioCache.action.START")) {
			//noop
		} else if (action.equals("com.LanmeZo.sansinternet.AudioCache.action.SAVE_CACHE")) {
			String cacheFilename = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FILENAME");
			if ((cacheFilename == null || cacheFilename.length() == 0) &&
					currentFile != null && currentFile.length() > 0) {
				cacheFilename = currentFile;
			}
			final boolean onlyIfChanged = intent.getBooleanExtra("com.LanmeZo.sansinternet.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, an unchanged map is not saved.
			if (!onlyIfChanged || hasChanged()) {
				saveCache(cacheFilename);
			}
		} else if (action.equals("com.LanmeZo.sansinternet.AudioCache.action.LOAD_CACHE")) {
			String cacheFilename = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FILENAME");
			if ((cacheFilename == null || cacheFilename.length() == 0) &&
					currentFile != null && currentFile.length() > 0) {
				cacheFilename = currentFile;
			}
			startLoader(cacheFilename);
		} else if (action.equals("com.LanmeZo.sansinternet.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.LanmeZo.sansinternet.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.LanmeZo.sansinternet.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.LanmeZo.sansinternet.extra.AUTOPLAY", false);
			final PendingIntent intentToSend = intent.getParcelableExtra("com.LanmeZo.sansinternet.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoPlay, intentToSend);
		} else if (action.equals("com.LanmeZo.sansinternet.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		// The system does not restart the service after killing it for these commands.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	/**
	 * Shared by the channel created in onCreate and the notification builder.
	 */
	private static final String DefaultNotificationChannelId = "audio_cache";
	/**
	 * Built once and reused, so every setter call persists into later builds; for example,
	 * progress set by a PROGRESS broadcast is still on the builder when download() builds its
	 * notification with empty text.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			final Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, DefaultNotificationChannelId)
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
}
