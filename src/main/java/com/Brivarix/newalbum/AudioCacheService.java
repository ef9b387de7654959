/*
 * Keeps one current AudioCacheMap tied to a cache file, starts downloads and deletes against it,
 * and runs loads and saves of cache files through separate services whose local broadcasts it
 * turns back into state changes and AudioCache broadcasts. download() marks a URL pending, adds
 * one to activeDownloads and goes foreground. The FileDownloader and AudioCacheUpdater receivers
 * remove finished URLs from pendingUrls and decrement the count; at zero they save the cache if it
 * changed and leave the foreground. loadingFilename, savingFilename and nextFilename hold the
 * load, the save and the queued load in flight, and completion broadcasts for other names are
 * ignored. A static registry maps filenames to AudioCacheMap instances, and isModified() compares
 * lastAccessTime, set on status changes and loads, with lastSaveTime, set when a save is
 * confirmed.
 */
package com.Brivarix.newalbum;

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

/**
 * The gateway service for audio caching functions.
 *
 * <p>Downloads and deletes cached audio files, loads and saves cache files, and broadcasts
 * status changes of the cache entries to local listeners.</p>
 *
 * @see CacheItem
 * @see AudioCacheLoader
 * @see AudioCacheSaver
 */

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Wall-clock milliseconds of the last change to the cache contents, set by statusListener and
     * by the loader receiver after a load or merge. It starts at zero like lastSaveTime, so a
     * fresh service counts as unmodified until the first status change.
     */
    private long lastAccessTime = 0;
    /**
     * Advanced only when the saver reports SAVED for savingFilename. A cancelled or failed save
     * leaves it unchanged, so the cache still counts as modified and the next saveIfModified()
     * tries again.
     */
    private long lastSaveTime = 0;
    /**
     * Called when the last tracked download ends and from onDestroy(). It goes through saveCache
     * and startSaver, so nothing happens when currentFilename is empty or a save of that same name
     * is already running.
     */
    private void saveIfModified() {
        if (isModified()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save confirmation does
     * not count. For example, lastAccessTime 1000 and lastSaveTime 1000 give false, while 1001 and
     * 1000 give true.
     */
    private boolean isModified() {
        return lastAccessTime > lastSaveTime;
    }

    /**
     * Incremented by every download() call that starts a download, once the cache and gate checks
     * have passed. Decremented when a tracked download finishes, is cancelled or fails, and
     * clamped at zero. Reaching zero saves the cache and drops the foreground notification.
     */
    private int activeDownloads;
    /**
     * URLs whose download this service tracks. It is created lazily by addPendingUrl and set back
     * to null whenever it empties, so every reader checks for null first, as isPending does.
     * Membership decides whether an end-of-download broadcast for another cache file decrements
     * activeDownloads.
     */
    private Set<String> pendingUrls;
    /**
     * Handles the FileDownloader broadcasts. Each branch acts only for a non-empty FROM_URI that
     * belongs to the current cache file or is already an entry of the in-memory map. The
     * DOWNLOADED branch also forwards results for other cache files to AudioCacheUpdater, whether
     * or not the URL passed that check.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fname = intent.getStringExtra("com.example.newalbum.extra.AUDIO_CACHE_FILENAME");
            // False when the broadcast carries no cache filename. Such a download is then handled
            // only if its URL is already an entry of the current map.
            boolean mainCache = fname != null && fname.equals(currentFilename);

            if ("com.example.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (mainCache || cache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.newalbum.extra.TO_PATH");

                    // Update the cache
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Only download() increments activeDownloads; adding the URL here does not
                    // change the count. A URL that download() already added stays a single entry,
                    // because pendingUrls is a set.
                    addPendingUrl(fromUri); // Track it as pending

                    // Notify any listeners
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.newalbum.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.newalbum.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.example.newalbum.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.example.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (mainCache || cache.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.newalbum.extra.TO_PATH");

                    // The persisted flag is set before the status, so anything triggered by the
                    // status change already sees the item as persisted.
                    cache.setPersisted(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // Launch autoplay intent if present
                    if (intent.getBooleanExtra("com.example.newalbum.extra.AUTOPLAY", false)) {
                        // The autoplay PendingIntent fires after the map is updated but before the
                        // DOWNLOADED broadcast. A cancelled PendingIntent is ignored, and the rest
                        // of the handling continues.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.newalbum.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // For now, ignore
                            }

                        }
                    }

                    // Save the updated cache file if there are no outstanding downloads
                    boolean lastDownload = mainCache || isPending(fromUri);
                    // lastDownload is computed before the URL is removed, because isPending would
                    // be false afterwards. For the current cache file it is always true.
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        // An empty set is replaced by null, which isPending reads as nothing
                        // pending.
                        if (pendingUrls.isEmpty()) { pendingUrls = null; }
                    }

                    // Let the world know
                    broadcastDownloaded(fromUri, toPath);

                    // Decrements the count, clamped at zero; reaching zero saves the cache if it
                    // changed and removes the foreground notification. For example, with two
                    // downloads running, the first DOWNLOADED takes the count from 2 to 1 and
                    // saves nothing, and the second takes it to 0 and triggers the save.
                    if (lastDownload) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }

                // Do we need to update a non-current cache ...
                if (!mainCache) {
                    // Reached for every DOWNLOADED whose cache filename differs from
                    // currentFilename, including downloads tagged with a cache file that stopped
                    // being current after download() started them. The result is handed to
                    // AudioCacheUpdater with the SET_DOWNLOADED action.
                    String toPath = intent.getStringExtra("com.example.newalbum.extra.TO_PATH");

                    // The cache filename, URL and target path must all be non-empty; otherwise the
                    // broadcast is dropped here without updating anything.
                    if (fname != null && !fname.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updateIntent = new Intent("com.example.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        // The original download extras, including AUTOPLAY and AUTOPLAY_INTENT,
                        // are copied first, and the three puts that follow then set the updater's
                        // own keys. AudioCacheUpdaterReceiver reads AUTOPLAY and AUTOPLAY_INTENT
                        // from the updater's SAVED broadcast.
                        if (intent != null) { updateIntent.putExtras(intent.getExtras()); }
                        updateIntent.putExtra("com.example.newalbum.extra.AUDIO_CACHE_FILENAME", fname);
                        updateIntent.putExtra("com.example.newalbum.extra.KEY", fromUri);
                        updateIntent.putExtra("com.example.newalbum.extra.PATH", toPath);

                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            if ("com.example.newalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newalbum.extra.FROM_URI");
                // Progress only updates the notification. There is no cache change and no
                // broadcast to listeners.
                if (fromUri != null && fromUri.length() > 0 && (mainCache || cache.hasEntry(fromUri))) {
                    // Missing byte counts default to zero. When both are zero, setProgress(0, 0,
                    // false) removes the progress bar instead of showing an empty one.
                    long progressBytes = intent.getLongExtra("com.example.newalbum.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.newalbum.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.newalbum.extra.TO_PATH"); // Only the filename is shown

                    String displayName = "";
                    if (toPath != null) {
                        // The display name is the text after the last '/', else after the last
                        // backslash, else the whole path. For example, "/data/cache/a1.mp3" shows
                        // "a1.mp3", and "a1.mp3" shows itself.
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0) { lastSlash = toPath.lastIndexOf('\\'); } // Shouldn't happen, but just in case

                        if (lastSlash >= 0) {
                            displayName = toPath.substring(lastSlash + 1);
                        } else {
                            displayName = toPath;
                        }
                    }

                    // Update the busy message
                    Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // The casts truncate the longs to int, so sizes above Integer.MAX_VALUE bytes
                    // wrap. This posts under the same id that startForeground uses, so it replaces
                    // the foreground notification in place. The shared builder keeps this text
                    // until download() resets it to empty.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.example.newalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0  && (mainCache || cache.hasEntry(fromUri))) {
                    // CANCELLED sets the status and releases the pending slot like DOWNLOADED
                    // does. It does not mark the item persisted, does not fire autoplay and does
                    // not broadcast DOWNLOADED.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Same rule as lastDownload above: current-cache downloads always count, and
                    // others only while still pending here.
                    if (mainCache || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.newalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (mainCache || cache.hasEntry(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    // Notify any listeners
                    String message = intent.getStringExtra("com.example.newalbum.extra.ERROR_MESSAGE");

                    // A non-empty ERROR_MESSAGE is forwarded in the FILE extra of the AudioCache
                    // ERROR broadcast; otherwise broadcastError() sends the same action with an
                    // empty FILE. The failing URL is not included in either broadcast.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.newalbum.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.example.newalbum.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    if (mainCache || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Created and registered once in onCreate() and unregistered and nulled in onDestroy(). The
     * null checks there make both steps idempotent.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Reacts only to saver results whose FILENAME equals savingFilename, so results for any other
     * save are ignored. Every outcome clears savingFilename, which lets a later startSaver for the
     * same name proceed, and then starts any load waiting in nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.newalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save advances lastSaveTime. The CANCELLED and ERROR
                    // branches below leave the cache counted as modified.
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast the fact that the cache was saved
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.newalbum.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.newalbum.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    // Start any load that was queued while saving
                    if (nextFilename != null && nextFilename.length() > 0) {
                        // loadCache clears nextFilename itself when it starts that load. The
                        // explicit clear also drops the entry when loadCache skips the request
                        // because that file is already loading.
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.example.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.newalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // Start any load that was queued while saving
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.example.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.newalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // Start any load that was queued while saving
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Works in two modes chosen by the MERGE_AND_DELETE extra. Without it, a LOADED for
     * currentFilename makes the registered map current. With it, the loaded map absorbs the
     * current one, is registered under currentFilename, and the loaded file is deleted and flagged
     * with markNotFound.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean modified = false;
            String action = intent.getAction();

            boolean mergeAndDelete = false;
            if ("com.example.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String newFilename = intent.getStringExtra("com.example.newalbum.extra.FILENAME");

                // Merge the loaded file into the current cache and delete it afterwards
                mergeAndDelete = intent.getBooleanExtra("com.example.newalbum.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    if (newFilename != null && newFilename.length() > 0) {
                        // A file equal to currentFilename is never merged into itself. A merge
                        // LOADED for that name does nothing and broadcasts nothing.
                        if (!newFilename.equals(currentFilename)) {
                            // The merge needs a map registered under newFilename; without one the
                            // broadcast has no effect.
                            AudioCacheMap newCache = getCache(newFilename);
                            if (newCache != null) {
                                newCache.deleteListener = deleteCallback;
                                newCache.statusListener = statusListener;
                                if (newCache != cache && cache != null) {
                                    // Entries of the current map are merged into the loaded map,
                                    // which then becomes the current cache. It is registered under
                                    // currentFilename and, further down, removed from the registry
                                    // under its own name.
                                    newCache.mergeFrom(cache);
                                }
                                cache = newCache;
                                registerCache(currentFilename, cache);

                                // Get the path to the file we've just loaded
                                File fileToDelete = getFileStreamPath(newFilename);
                                String fname = fileToDelete.getAbsolutePath();

                                // Now delete it
                                if (fileToDelete.exists()) {
                                    // Deletion runs through FileDeleteTask and its result is
                                    // ignored. The merge has already happened whether or not the
                                    // file is removed.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(fname);
                                }
                                // Flagged even when the file was already gone. This stores
                                // notfound_ plus the filename as true in this class's
                                // SharedPreferences.
                                markNotFound(AudioCacheService.this, newFilename);

                                if (newFilename != null && newFilename.length() > 0 && caches != null) {
                                    caches.remove(newFilename);
                                }

                                modified = true;
                            }
                        }
                    }

                    // Only a completed merge advances lastAccessTime, so the merged cache counts
                    // as modified and the next saveIfModified() writes it under currentFilename.
                    if (modified) {
                        // Record the fact that the cache has been modified
                        lastAccessTime = System.currentTimeMillis();

                        // Broadcast the fact that the cache was loaded
                        broadcastLoaded(newFilename);
                    }
                } else if (newFilename != null && newFilename.length() > 0 && newFilename.equals(currentFilename)) {
                    // With isAsync true, the map registered under this name becomes current, and
                    // the previous current map is merged into it when they differ. loadingFilename
                    // still holds this name until it is cleared at the end of this branch.
                    setCurrentFilename(newFilename, true);

                    // A load of this name queued in nextFilename is now satisfied, so the queue
                    // entry is dropped.
                    if (newFilename.equals(nextFilename)) { nextFilename = ""; }

                    // Record the fact that the cache has been modified
                    lastAccessTime = System.currentTimeMillis();

                    // Broadcast the fact that the cache was loaded
                    broadcastLoaded(newFilename);

                    loadingFilename = "";
                }
            } else if ("com.example.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String newFilename = intent.getStringExtra("com.example.newalbum.extra.FILENAME");
                // For plain loads, CANCELLED, FILE_NOT_FOUND and ERROR act only when FILENAME
                // equals loadingFilename. Clearing it lets the same file be requested again.
                if (newFilename != null && newFilename.equals(loadingFilename)) {
                    broadcastCancelled(newFilename);
                    loadingFilename = "";
                }
            } else if ("com.example.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.newalbum.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.example.newalbum.extra.MERGE_AND_DELETE", false);

                // For a merge load, a missing file is only flagged with markNotFound. No error is
                // broadcast and loadingFilename is left as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.example.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String newFilename = intent.getStringExtra("com.example.newalbum.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.example.newalbum.extra.MERGE_AND_DELETE", false);

                // Errors of merge loads are dropped without a broadcast.
                if (!mergeAndDelete && newFilename != null && newFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Delegates to the current map. cache is null only after onDestroy(), and then the call does
     * nothing.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) { cache.setProgress(key, progress); }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) { cache.setStatus(key, status); }
    }

    /**
     * Finishes downloads that were handed to AudioCacheUpdater for another cache file; results are
     * keyed by the KEY extra. Only URLs still in pendingUrls release an activeDownloads slot, and
     * a SAVED for an untracked URL still broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newalbum.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.newalbum.extra.PATH");

                    // Launch autoplay intent if present
                    if (intent.getBooleanExtra("com.example.newalbum.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.newalbum.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // For now, ignore
                            }

                        }
                    }

                    // Unlike the FileDownloader path, this does not change the current map's
                    // status or persisted flag.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                        }

                        // Let the world know
                        broadcastDownloaded(fromUri, toPath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfModified();
                            stopForeground(true);
                        }
                    } else { // Not pending here - just announce that the CacheItem has been downloaded.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.example.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newalbum.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancelled and failed updates only release the pending slot. They send no
                    // broadcast, and an untracked URL is ignored.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.newalbum.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) { pendingUrls = null; }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The cache file that backs cache; in this class it is assigned only by setCurrentFilename.
     * While it is empty, saveIfModified() does nothing, because startSaver needs a non-empty name.
     */
    String currentFilename = "";
    /**
     * Name of the save in flight, or empty. It is set just before AudioCacheSaver starts and
     * cleared by any saver outcome, and it is null until onCreate() sets it to empty.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. It is set by loadCache and cleared by the loader
     * receiver, and it is null until onCreate() sets it to empty.
     */
    private String loadingFilename;
    /**
     * A load waiting for the current save to end. The saver receiver starts and clears it, and
     * loadCache and the loader receiver clear it when that name gets loaded.
     */
    private String nextFilename = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so the registry outlives one service instance and is reachable through registerCache
     * and getCache from anywhere in the process. It is created on first registration as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * The current map. It is replaced when another cache file becomes current or a merge
     * completes, and it is set to null in onDestroy().
     */
    AudioCacheMap cache;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Invoked after the STATUS_CHANGE broadcast, but only when non-null.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * Attached to each map this service makes current. A successful delete becomes a DELETED
     * broadcast, and a failure becomes an ERROR broadcast carrying the localized
     * unable_to_delete_file text with the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean status) {
            if (status) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    public AudioCacheService() {
        // Field initializers, including deleteCallback, run before this body, so the map receives
        // a non-null callback. statusListener is attached later, in onCreate().
        cache = new AudioCacheMap(deleteCallback);
    }

    /**
     * Each status change of the current map marks the cache modified and is re-broadcast as
     * STATUS_CHANGE, with the enum name in STATUS and the key in FILE.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Record the fact that the cache has been modified
            lastAccessTime = System.currentTimeMillis();

            // Broadcast the change
            Intent broadcast = new Intent();
            broadcast.setAction("com.example.newalbum.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra("com.example.newalbum.extra.STATUS", status.name());
            broadcast.putExtra("com.example.newalbum.extra.FILE", key);

            localBroadcastManager.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Null or empty filenames are ignored. A null cache removes the name instead of storing it,
     * because ConcurrentHashMap rejects null values.
     */
    static public void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null, empty or unknown name, and before anything has been registered.
     */
    static public AudioCacheMap getCache(String filename) {
        AudioCacheMap retVal = null;

        if (filename != null && filename.length() > 0 && caches != null) {
            retVal = caches.get(filename);
        }

        return retVal;
    }
    /**
     * Skips the request when a save of the same filename is already running, so repeated requests
     * for one file start one saver. A different name overwrites savingFilename, and results for
     * the earlier save are then ignored by the saver receiver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null) {
            if (filename.length() > 0 && cache != null) {
                if (!filename.equals(savingFilename)) {
                    // Start the saver service, including the filename
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    // Before we start the service, register the cache
                    registerCache(filename, cache); // Transfer ownership to the registry

                    intent.putExtra("com.example.newalbum.extra.FILENAME", filename);

                    savingFilename = filename; // Set before we start the service, saver has started.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound from the SharedPreferences file named after this
     * class; unflagged names read false. filename must be non-null, because length() is called on
     * it.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean retVal = false;

        if (filename.length() > 0) {
            // The flag is kept in a storage preference
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                retVal = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return retVal;
    }
    /**
     * apply() writes to disk asynchronously, but the in-memory preferences hold the flag at once,
     * so an isNotFound call right after sees it.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Record the fact in a storage preference
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every AudioCache broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process get it. The DOWNLOADED action carries the source URL
     * and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Broadcast the downloaded file data
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.newalbum.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.newalbum.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.newalbum.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDeleted(String key, String path) {
        // Broadcast the deleted file data
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.newalbum.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.newalbum.extra.FROM_URI", key);
        broadcast.putExtra("com.example.newalbum.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * broadcastErrorMessage and broadcastError share the AudioCache ERROR action. The first sends
     * ERROR_MESSAGE with the key in FILE; the second sends no message and an empty FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.newalbum.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.newalbum.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.example.newalbum.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.newalbum.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.newalbum.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.newalbum.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.newalbum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.newalbum.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.newalbum.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Always writes the current map, under whatever filename is given. A SAVE_CACHE with an
     * explicit name therefore stores the current contents under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }
    /**
     * Starts AudioCacheLoader with a plain startService and no MERGE_AND_DELETE extra, and records
     * loadingFilename before starting it. A second request for the name already loading is
     * ignored; savingFilename is not checked here.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                // Only start a load if this file isn't already being loaded
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.newalbum.extra.FILENAME", filename);

                loadingFilename = filename;
                startService(intent);

                // A load of this name queued in nextFilename has now been started, so the queue
                // entry is dropped.
                if (filename.equals(nextFilename)) { nextFilename = ""; }
            }
        }
    }
    /**
     * False for a null key or while no URL is pending.
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null ? pendingUrls.contains(key) : false;
    }
    /**
     * If a map is registered for the name, it becomes current with this service's listeners
     * attached; for isAsync, the previous current map is merged into it first. Otherwise a fresh
     * empty map becomes current, is registered under the name, and a load is requested through
     * loadCache. currentFilename is updated last in both cases.
     */
    final void setCurrentFilename(String newFilename, boolean isAsync) {
        AudioCacheMap newCache = getCache(newFilename);
        if (newCache == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;

            registerCache(newFilename, cache);
            loadCache(newFilename);
        } else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusListener;
            if (isAsync && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }

        currentFilename = newFilename;
    }
    /**
     * Built once and reused, so each build() carries the last content text and progress set on it.
     * The audio_cache channel it names is created in onCreate() on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
    /**
     * ArraySet keeps one entry per URL, so adding a URL twice leaves a single entry.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }

        pendingUrls.add(url);
    }
    public final CacheItem getCacheItem(String key) {
        // Returns CacheItem.empty() when there is no current map; otherwise it returns whatever
        // the map gives for the key.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }
    public final boolean hasEntry(String key) {
        return cache != null ? cache.hasEntry(key) : false;
    }
    public final boolean isInCache(String key) {
        return cache != null ? cache.isInCache(key) : false;
    }
    public final boolean download(String url) {
        // Starts a download with no overwrite, no autoplay and no autoplay intent.
        return download(url, false, false, null);
    }
    /**
     * Returns true when the URL is already pending, when a download is started, or when the file
     * is already cached and READY is reported. Returns false for a null or empty URL, a null map,
     * or a closed DownloadGate.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean retVal = false;

        // Is this file already active?
        if (isPending(url)) { // Treat as OK if already downloading
            retVal = true;
        } else {
            if (cache != null && url != null && url.length() > 0) {
                // A download starts when overwrite is set, the URL is not in the cache, or its
                // cached file no longer exists. For example, a map entry whose file is gone from
                // disk is downloaded again even without overwrite.
                if (overwrite || !cache.isInCache(url) || !new File(cache.getCachePath(url)).exists()) {
                    // With the gate closed nothing changes and false is returned; the request is
                    // not kept for later.
                    if (DownloadGate.isOpen()) {
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        // Each started download adds one, which the end-of-download paths take
                        // back. Calling startForeground again with the same id updates the one
                        // existing notification.
                        ++activeDownloads;
                        startForeground(R.id.audio_download_notification, notification);

                        cache.setStatus(url, CacheItem.Status.QUEUED);

                        // Build the download request and mark the file as pending.
                        File dirCheck = new File(cache.getDirectory());
                        // The mkdirs() result is not checked; it returns false when the directory
                        // already exists.
                        dirCheck.mkdirs();
                        // A new filename is assigned before the path is read back, so TO_PATH
                        // points at the newly named file.
                        String filename = cache.getNewFilename(url);
                        cache.setPath(url, filename);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.example.newalbum.extra.FROM_URI", url);
                        intent.putExtra("com.example.newalbum.extra.TO_PATH", cache.getCachePath(url));
                        intent.putExtra("com.example.newalbum.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.example.newalbum.extra.AUTOPLAY", autoplay);
                        // Tags the request with the current cache file. FileDownloaderReceiver
                        // compares this with currentFilename when results arrive, so results for a
                        // file that is no longer current go to AudioCacheUpdater.
                        intent.putExtra("com.example.newalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);

                        // Make sure that two downloads started in succession are sequenced correctly
                        intent.putExtra("com.example.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) { intent.putExtra("com.example.newalbum.extra.AUTOPLAY_INTENT", autoplayIntent); }

                        intent.putExtra("com.example.newalbum.extra.OVERWRITE", false); // Since we've checked anyway

                        ArrayList<String> mimeTypes = new ArrayList<String>();
                        mimeTypes.add("text/html");

                        // Mime types that will not be accepted
                        intent.putStringArrayListExtra("com.example.newalbum.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                        startService(intent);
                        retVal = true;

                        // Mark the file as pending
                        addPendingUrl(url);
                    }
                } else {
                    // Already downloaded - report it as ready
                    String path = cache.getCachePath(url);
                    // The cached file is reported as READY through ALREADY_IN_CACHE, without
                    // touching activeDownloads or the foreground state.
                    cache.setStatus(url, CacheItem.Status.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.newalbum.extra.FROM_URI", url);
                    broadcast.putExtra("com.example.newalbum.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcast);

                    retVal = true;
                }
            }
        }

        return retVal;
    }
    public final String getCachePath(String key) {
        return cache != null ? cache.getCachePath(key) : "";
    }
    /**
     * Joins the map's directory with the bare filename; returns an empty string when there is no
     * current map.
     */
    public final String getCacheFilePath(String filename) {
        return cache != null ? new File(cache.getDirectory(), filename).getPath() : "";
    }
    public final void setPersisted(String key, boolean flag) {
        if (cache != null) { cache.setPersisted(key, flag); }
    }
    /**
     * Returns true when all preconditions hold and the key is in the cache, even if the stored
     * path is empty and nothing is done. Returns false for a null or empty key, a null map, a
     * closed DownloadGate, or a key not in the cache.
     */
    public final boolean deleteCachedFile(final String key) {
        boolean retVal = false;

        if (cache != null && key != null && key.length() > 0 && DownloadGate.isOpen()) {
            if (cache.isInCache(key)) {
                final String path = cache.getCachePath(key);

                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Deletion is asynchronous: true here only means a delete was started. The
                        // map is updated and DELETED broadcast from onResult, while a failure
                        // keeps the persisted flag and sends an ERROR with the
                        // unable_to_delete_file text.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean status) {
                                if (status) {
                                    // Mark it as not persisted
                                    cache.setPersisted(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);

                                    // And let the world know
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        task.execute(path);
                        retVal = true;
                    } else {
                        // A missing file is handled as already deleted: the entry becomes not
                        // persisted and READY at once, with no DELETED broadcast.
                        cache.setPersisted(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                        retVal = true;
                    }
                }
                retVal = true;
            }
        }

        return retVal;
    }

    // Service overrides

    @Override
    public IBinder onBind(Intent intent) {
        // Each onBind call creates a new LocalBinder holding this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind() when new clients bind later; the
        // inherited onRebind does nothing.
        return true;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper and receiver registration uses this manager, so none of them work
        // before onCreate() has run.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, and this id matches the one the
        // notification builder uses. The channel has low importance, is hidden on the lock screen,
        // and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared AudioCacheMap.emptyCache is replaced with a fresh map.
        // statusListener is then attached, since the constructor set only deleteCallback.
        if (cache == null || cache == AudioCacheMap.emptyCache) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusListener = statusListener;

        // Register a receiver to process file downloads
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.newalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.newalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.newalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.newalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.newalbum.FileDownloader.broadcast.ERROR");

            // An intent matches only if each of its categories is in the filter, so broadcasts
            // tagged CATEGORY_DEFAULT, as this class sends them, are accepted.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // But first create a permanent instance of the file downloader receiver
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register a receiver to respond to the save completion messages
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.newalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.newalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.newalbum.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // But first create a permanent instance of the cache saver receiver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        // Register a receiver to respond to the load completion messages
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.newalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.newalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.newalbum.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // But first create a permanent instance of the cache loader receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Register the cache updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.newalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.newalbum.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // But first create a permanent instance of the cache updater receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.example.newalbum.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.example.newalbum.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.newalbum.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFilename when that is set. For
            // example, with FILENAME absent and currentFilename "album.cache", the save goes to
            // "album.cache"; when both are empty, startSaver ignores the request.
            filename = (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ? currentFilename : filename;

            // Skip the save if only changes were requested and the cache is unchanged
            if (!intent.getBooleanExtra("com.example.newalbum.extra.ONLY_IF_CHANGED", false) || isModified()) {
                // With ONLY_IF_CHANGED true, the save is skipped unless isModified(); without it,
                // the save always runs.
                saveCache(filename);
            }
        } else if (action.equals("com.example.newalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.newalbum.extra.FILENAME");

            // Same fallback as for saves; with both names empty, loadCache ignores the request.
            filename = (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ? currentFilename : filename;

            loadCache(filename);
        } else if (action.equals("com.example.newalbum.AudioCache.action.SET_ITEM")) {
            // Not handled here
        } else if (action.equals("com.example.newalbum.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.example.newalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.newalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.newalbum.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.newalbum.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped, so callers learn the outcome only through the
            // AudioCache broadcasts.
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.newalbum.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.example.newalbum.extra.FROM_URI");

            deleteCachedFile(url);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until another start arrives.
        return START_NOT_STICKY;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results arriving during teardown are no longer
        // handled. The final save registers the current map in the static registry, which keeps it
        // reachable after cache is set to null.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFilename was cleared above, so this save starts even while an earlier save of the
        // same file is running. Its result is not handled by this instance.
        saveIfModified();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        // Listeners are detached before cache is nulled, so a map still held in the registry stops
        // calling back into this destroyed service.
        super.onDestroy();
    }
}
