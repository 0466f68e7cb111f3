package com.zalnovik.rachid.androapp2020;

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

/*
    Keeps the audio cache maps by filename and coordinates the jobs
    that download audio files and load and save the cache files
*/
public class AudioCacheService extends Service implements
        AudioCacheListener {
    /**
     * This is static and shared by every instance of the service. Its entries stay after the
     * service is destroyed.
     */
    private static Map<String, AudioCacheMap> maps;

    // the filename of the current cache
    private String currentFileName = "";

    private AudioCacheListener.StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // the files being loaded and saved. A saving job is not started
    // again for the file that is already being saved
    private String loadingFileName;
    private String savingFileName;
    // a file to load once the running save job has finished
    private String queuedFileName = "";

    // to check for a change before saving
    private long lastChangeTime;
    private long lastSaveTime;

    // used for notifications, to know when to stop the foreground display
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // the keys of the items for which a download job has
    // been started, but not completed yet
    private Set<String> pendingFiles;

    // used to send the broadcasts of this service and to receive
    // the ones of its jobs
    LocalBroadcastManager broadcastManager;

    // this listener receives the result of deleting an item's file
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            // send notifications about item's deletion
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteListener must stay declared above this
     * field. Declared below it, the map would receive a null listener. The status listener is
     * attached only in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    // this listener is used to receive notifications from an AudioCacheMap
    private AudioCacheListener.StatusListener cacheStatusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState state) {
            Intent intent;
            // mark the cache as modified
            lastChangeTime = System.currentTimeMillis();

            // broadcast the status change to receivers
            intent = new Intent();
            intent.setAction("com.zalnovik.rachid.androapp2020.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get the state as its enum constant name, which
            // CacheItem.CacheState.valueOf turns back into the state.
            intent.putExtra("com.zalnovik.rachid.androapp2020.extra.STATUS", state.name());
            intent.putExtra("com.zalnovik.rachid.androapp2020.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // if a status listener is set, inform it of the status change
            AudioCacheListener.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    // this broadcast receiver is used to receive updates on the downloads queue
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;
            Intent eventIntent;
            String fromUri;
            String toPath;
            String cacheFilename;
            boolean isCurrentFile;
            boolean removePending;
            final long bytesInCache;
            final long bytesToDownload;
            final Notification notification;
            String displayFilename;
            final int slashIndex;
            final int backSlashIndex;

            action = intent.getAction();
            cacheFilename = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.AUDIO_CACHE_FILENAME");
            // A null or missing filename never matches. In that case the broadcast is handled only
            // for keys the current map already contains.
            isCurrentFile = (cacheFilename != null && cacheFilename.equals(currentFileName));
            if ("com.zalnovik.rachid.androapp2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // set a status item to downloading
                fromUri = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        // set the status
                        toPath = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.TO_PATH");
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        markPending(fromUri);
                        eventIntent = new Intent();
                        eventIntent.setAction("com.zalnovik.rachid.androapp2020.AudioCache.broadcast.DOWNLOADING");
                        eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        eventIntent.putExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI", fromUri);
                        eventIntent.putExtra("com.zalnovik.rachid.androapp2020.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(eventIntent);
                    }
                }
            }
            if ("com.zalnovik.rachid.androapp2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // the file has been downloaded
                fromUri = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.TO_PATH");
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // if something needs to be performed after the file is downloaded,
                        // trigger it now
                        if (intent.getBooleanExtra("com.zalnovik.rachid.androapp2020.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent;
                            autoplayIntent = intent.getParcelableExtra("com.zalnovik.rachid.androapp2020.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored. The download is still
                                    // recorded and broadcast.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }

                        }
                        // This is computed before the key is removed from pendingFiles below.
                        // Afterwards isPending would return false, and the active count would
                        // never drop for this download.
                        removePending = isCurrentFile || isPending(fromUri);

                        // remove the item from the pending items. If it's not in the set, remove
                        // will not do anything
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                // The set is dropped when it becomes empty and is recreated by
                                // markPending. isPending treats null as empty.
                                pendingFiles = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // check if there are no more active jobs, to stop the foreground notification
                        if (removePending) {
                            // The count drops once per finished download that was pending here or
                            // belongs to the current cache, and it is clamped at zero. Reaching
                            // zero saves a changed cache and leaves the foreground, removing the
                            // notification.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache are stored by an AudioCacheUpdater job. This
                    // also runs when the key exists in the current map, so both caches get the
                    // downloaded file.
                    if (!isCurrentFile) {
                        // if the downloaded file doesn't belong to the current
                        // cache, start an AudioCacheUpdater job to update the other
                        // cache
                        toPath = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.TO_PATH");
                        // do a full check before scheduling the job
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            eventIntent = new Intent("com.zalnovik.rachid.androapp2020.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // pass on the extras of the received broadcast
                                eventIntent.putExtras(intent.getExtras());
                            }
                            eventIntent.putExtra("com.zalnovik.rachid.androapp2020.extra.AUDIO_CACHE_FILENAME",
                                    cacheFilename);
                            eventIntent.putExtra("com.zalnovik.rachid.androapp2020.extra.KEY",
                                    fromUri);
                            eventIntent.putExtra("com.zalnovik.rachid.androapp2020.extra.PATH",
                                    toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, eventIntent);
                        }
                    }
                }
            }
            if ("com.zalnovik.rachid.androapp2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update the foreground download notification
                fromUri = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        bytesInCache = intent.getLongExtra("com.zalnovik.rachid.androapp2020.extra.PROGRESS_BYTES", 0);
                        bytesToDownload = intent.getLongExtra("com.zalnovik.rachid.androapp2020.extra.TOTAL_BYTES", 0);
                        displayFilename = "";
                        toPath = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.TO_PATH");
                        if (toPath != null) {
                            // show only the file name of the target path
                            slashIndex = toPath.lastIndexOf('/');
                            backSlashIndex = toPath.lastIndexOf('\\');
                            if (slashIndex >= 0) {
                                toPath = toPath.substring(slashIndex + 1);
                            } else if (backSlashIndex >= 0) {
                                toPath = toPath.substring(backSlashIndex + 1);
                            }
                            displayFilename = toPath;
                        }
                        // The shared builder keeps the last content text and progress. download
                        // resets the text to empty before the next foreground start.
                        notification = getNotificationBuilder()
                                .setContentText(displayFilename)
                                .setProgress((int) bytesToDownload,
                                        (int) bytesInCache,
                                        false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            if ("com.zalnovik.rachid.androapp2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // a download has been cancelled
                fromUri = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        // set the status
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // A cancelled download of another cache lowers the count only if it was
                        // started here.
                        removePending = isCurrentFile || isPending(fromUri);

                        // remove the item from the pending items and update
                        // the active downloads count
                        if (removePending) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.zalnovik.rachid.androapp2020.FileDownloader.broadcast.ERROR".equals(action)) {
                // an error has occurred for one of the downloaded files.
                // The failed item is no longer treated as a pending download
                fromUri = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(fromUri)) {
                        // set the status
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);

                        final String message;
                        message = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // an error message is available, it is sent with the failed file
                            eventIntent = new Intent();
                            eventIntent.setAction("com.zalnovik.rachid.androapp2020.AudioCache.broadcast.ERROR");
                            eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            eventIntent.putExtra("com.zalnovik.rachid.androapp2020.extra.ERROR_MESSAGE", message);
                            eventIntent.putExtra("com.zalnovik.rachid.androapp2020.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(eventIntent);
                        } else {
                            // show a generic error message
                            broadcastError();
                        }
                        removePending = isCurrentFile || isPending(fromUri);
                        if (removePending) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(fromUri);
                                if (pendingFiles.isEmpty()) {
                                    pendingFiles = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // this broadcast receiver is used to receive notifications regarding any saving
    // operation performed by a AudioCacheSaver job
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;
            final String path;
            Intent eventIntent;

            action = intent.getAction();
            if ("com.zalnovik.rachid.androapp2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // The saving operation has been completed
                // broadcast a SAVED event and mark the
                // cache as not modified
                path = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME");
                // Only the save this instance started is acknowledged. A broadcast for another
                // file leaves savingFileName and the queue untouched.
                if (path != null && path.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    eventIntent = new Intent();
                    eventIntent.setAction("com.zalnovik.rachid.androapp2020.AudioCache.broadcast.SAVED");
                    eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    eventIntent.putExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME", path);
                    broadcastManager.sendBroadcast(eventIntent);
                    // This is cleared before the queued file is loaded, so a new save for the same
                    // filename can start again.
                    savingFileName = "";
                    // start loading the file that was queued while
                    // the save operation was performed
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoad also clears queuedFileName when it matches. The assignment
                        // that follows covers the case where that file was already loading and
                        // startLoad started no job.
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.zalnovik.rachid.androapp2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // operation was cancelled
                path = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME");
                if (path != null && path.equals(savingFileName)) {
                    broadcastCancelled(path);
                    savingFileName = "";
                    // start loading the file that was queued while
                    // the save operation was performed
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.zalnovik.rachid.androapp2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // an error occurred while saving
                path = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME");
                if (path != null && path.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // start loading the file that was queued while
                    // the save operation was performed
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    // this broadcast receiver is used to receive notifications regarding
    // data loaded from file
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;
            final String path;

            final boolean mergeAndDelete;

            action = intent.getAction();
            if ("com.zalnovik.rachid.androapp2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // The loading operation has been completed
                // broadcast a LOADED event
                path = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME");
                if (path != null && path.length() > 0) {
                    // if no merging, then the cache should be activated,
                    // otherwise the loaded cache is connected and its
                    // file is deleted
                    mergeAndDelete = intent.getBooleanExtra("com.zalnovik.rachid.androapp2020.extra.MERGE_AND_DELETE", false);
                    // With merging, the loaded file counts as an abandoned cache. Its map becomes
                    // the current map under currentFileName and takes in the entries of the
                    // previous current map. The file itself is then deleted.
                    if (mergeAndDelete) {
                        // Merging the current cache with itself would delete the current cache
                        // file, so that case is excluded.
                        if (path.length() > 0 && !path.equals(currentFileName)) {
                            AudioCacheMap map;
                            String fullPath;
                            map = findMap(path);
                            if (map != null) {
                                // connect the loaded map, merging the current one into it
                                map.deleteListener = deleteListener;
                                map.statusListener = cacheStatusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // The merged map is registered under the current filename, so
                                // findMap(currentFileName) returns it. Its entry under the loaded
                                // path is removed below.
                                AudioCacheService.registerMap(currentFileName, cacheMap);
                                // delete the abandoned file
                                // get its path
                                File file;
                                file = getFileStreamPath(path);
                                fullPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // file exists, so delete it
                                    FileDeleteTask fileDeleteTask;
                                    final String toDelete;
                                    toDelete = fullPath;
                                    fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean result) {
                                            // the result is ignored
                                        }
                                    });
                                    fileDeleteTask.execute(toDelete);
                                }
                                // mark the file as not found, in order to avoid
                                // requesting it again
                                markNotFound(AudioCacheService.this, path);
                                // the map is no longer kept under that filename
                                if (AudioCacheService.maps != null) {
                                    AudioCacheService.maps.remove(path);
                                }
                                // post the event and set the time of change
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(path);
                            }
                        }
                    } else {
                        // check if the file is the current cache file
                        if (path.equals(currentFileName)) {
                            // Because replace is true, the current map is merged into the loaded
                            // one unless both are the same object. They are the same when
                            // selectCache registered the current map before starting this load and
                            // nothing replaced it since.
                            selectCache(path, true);
                            // the queued file has been loaded
                            if (path.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(path);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.zalnovik.rachid.androapp2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // operation was cancelled
                path = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME");
                // Only the load this instance started is reported. loadingFileName is reset so the
                // same file can be loaded again.
                if (path != null && path.equals(loadingFileName)) {
                    broadcastCancelled(path);
                    loadingFileName = "";
                }
            } else if ("com.zalnovik.rachid.androapp2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // the requested file was not on device
                path = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME");

                mergeAndDelete = intent.getBooleanExtra("com.zalnovik.rachid.androapp2020.extra.MERGE_AND_DELETE", false);
                // Merge requests never set loadingFileName. A missing file is therefore only
                // recorded, and no error is broadcast.
                if (mergeAndDelete) {
                    // avoid requesting the missing file again
                    markNotFound(AudioCacheService.this, path);
                } else {
                    if (path != null && path.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.zalnovik.rachid.androapp2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // an error occurred while loading
                path = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.zalnovik.rachid.androapp2020.extra.MERGE_AND_DELETE", false);
                // Errors of merge requests are not reported, because no load of this instance
                // waits for them.
                if (!mergeAndDelete) {
                    if (path != null && path.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // this broadcast receiver is used to receive notifications regarding
    // caches updated by AudioCacheUpdater jobs
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;
            String key;
            String path;
            boolean removePending;
            final boolean required;
            PendingIntent playIntent;

            action = intent.getAction();
            if ("com.zalnovik.rachid.androapp2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // a downloaded file has been set in another cache
                key = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.PATH");
                    // perform the actions required if the file is set to play after being downloaded
                    required = intent.getBooleanExtra("com.zalnovik.rachid.androapp2020.extra.AUTOPLAY", false);
                    if (required) {
                        playIntent = intent.getParcelableExtra("com.zalnovik.rachid.androapp2020.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // continue with the broadcasting process
                            }
                        }
                    }
                    // Only the pending set is checked here, not the cache filename. The updater
                    // jobs started by this service always target a cache other than the current
                    // one.
                    removePending = isPending(key);

                    if (removePending) {
                        // remove the pending item and broadcast a DOWNLOADED
                        // message
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // decrease the active downloads count and eventually remove the
                        // foreground status
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is sent whether or not the download was pending here, so
                        // listeners also hear of files stored in other caches.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.zalnovik.rachid.androapp2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // the update was cancelled
                key = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.KEY");
                if (key != null && key.length() > 0) {
                    removePending = isPending(key);
                    if (removePending) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zalnovik.rachid.androapp2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // an error has occurred while updating the cache
                key = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.KEY");
                if (key != null && key.length() > 0) {
                    removePending = isPending(key);
                    if (removePending) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(key);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // keeps a map under its filename; a null map removes the entry
    public static void registerMap(final String path, final AudioCacheMap map) {
        // Null or empty paths are ignored. The backing map is created on first registration.
        if (path != null && path.length() > 0) {
            if (AudioCacheService.maps == null) {
                AudioCacheService.maps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.maps != null) {
                if (map != null) {
                    AudioCacheService.maps.put(path, map);
                } else {
                    AudioCacheService.maps.remove(path);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty path, before any registration, or when no map is kept under
     * the path.
     */
    public static AudioCacheMap findMap(final String path) {
        Map<String, AudioCacheMap> maps;
        AudioCacheMap map;

        map = null;
        if (path != null && path.length() > 0) {
            maps = AudioCacheService.maps;
            if (maps != null) {
                map = maps.get(path);
            }
        }
        return map;
    }

    final void broadcastError() {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zalnovik.rachid.androapp2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnovik.rachid.androapp2020.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String key, final String path) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zalnovik.rachid.androapp2020.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI", key);
        intent.putExtra("com.zalnovik.rachid.androapp2020.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zalnovik.rachid.androapp2020.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zalnovik.rachid.androapp2020.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zalnovik.rachid.androapp2020.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI", key);
        intent.putExtra("com.zalnovik.rachid.androapp2020.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String file, final String message) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.zalnovik.rachid.androapp2020.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalnovik.rachid.androapp2020.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zalnovik.rachid.androapp2020.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveIfChanged() {
        // save the current cache if it has changed
        if (hasChanged()) {
            startSave(currentFileName, cacheMap);
        }
    }

    private static void markNotFound(final Context context, final String filename) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (filename != null && filename.length() > 0) {
            preferences = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    // There is one flag per cache file, keyed by the prefix plus the filename.
                    // apply writes in the background.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSave(final String filename, final AudioCacheMap map) {
        Intent intent;

        if (filename != null && filename.length() > 0 && map != null) {
            // A save already running for this filename is not started again. The request is
            // dropped, not queued.
            if (!filename.equals(savingFileName)) {
                intent = new Intent(this,
                        AudioCacheSaver.class);
                // register the map for future accesses
                AudioCacheService.registerMap(filename,
                        map);
                intent.putExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME", filename);
                savingFileName = filename;
                // This is started as a foreground service, so on Android 8 and later the job must
                // call startForeground shortly after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // makes the cache with the given filename the current one; if no map
    // is kept under that filename, a new map is created and its file loaded
    private void selectCache(final String filename, final boolean replace) {
        AudioCacheMap map;
        map = AudioCacheService.findMap(filename);
        // Without a kept map, a fresh empty map becomes current at once and a load job fills it.
        // With a kept map, that map is reused and only its listeners are rewired.
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            AudioCacheService.registerMap(filename,
                    cacheMap);
            startLoad(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            // merge the current map into the selected one
            if (replace) {
                if (this.cacheMap != null && map != this.cacheMap) {
                    map.merge(this.cacheMap);
                }
            }
            cacheMap = map;
        }
        // This is set after the map is chosen. Loader broadcasts are matched against this name.
        currentFileName = filename;
    }

    final boolean isPending(final String key) {
        return pendingFiles != null && key != null && pendingFiles.contains(key);
    }

    private void markPending(final String key) {
        if (pendingFiles == null) {
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(key);
    }

    public final void changeFile(final String filename) {
        // filename must be non-null. An empty filename is ignored.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // if the requested file is already the one in use, then
                // no need to do anything
                if (filename.equals(currentFileName)) {
                    return;
                }

                // without a current file, the current map is merged into the new cache
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                // save the current cache under its filename
                AudioCacheService.registerMap(currentFileName,
                        cacheMap);
                saveCache(currentFileName);
            }
            // now select the new cache by name
            selectCache(filename, false);
        }
    }

    private boolean hasChanged() {
        // This is true only when a status change or load came after the last confirmed save.
        // lastSaveTime moves only on a SAVED broadcast, so a cancelled or failed save leaves the
        // cache marked as changed. For example, a change at time 1000 and a save at time 900 give
        // true.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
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

    private void saveCache(final String filename) {
        startSave(filename, cacheMap);
        // lastSaveTime is updated when the
        // SAVED event is received
    }

    final void startLoad(final String filename) {
        Intent intent;

        if (filename != null && filename.length() > 0) {
            // A load already running for this filename is not started twice.
            if (!filename.equals(loadingFileName)) {
                intent = new Intent(this,
                        AudioCacheLoader.class);
                intent.putExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME", filename);
                // This is set before the job starts, so the LOADED, CANCELLED and ERROR broadcasts
                // can be matched to this request.
                loadingFileName = filename;
                startService(intent);
                // the queued file is no longer waiting
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    // asks the AudioCacheLoader for a cache file that is merged with the
    // current cache and then deleted, unless the file was not found before
    public final void requestLoad(final String filename) {
        Intent intent;
        boolean notFound;
        SharedPreferences preferences;

        // filename must be non-null, since it is dereferenced before the null check below.
        if (filename.length() > 0) {
            notFound = false;
            if (filename != null && filename.length() > 0) {
                preferences = this.getSharedPreferences(
                        "AudioCacheService",
                        Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            // if there is already this cache, or it was not found in the past,
            // don't try to request it again
            if (!notFound && !filename.equals(currentFileName)) {
                intent = new Intent(this,
                        AudioCacheLoader.class);
                intent.putExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME", filename);
                intent.putExtra("com.zalnovik.rachid.androapp2020.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // requests an item to be downloaded, unless it is already pending or,
    // when not redownloading, already in the cache
    public final boolean download(final String key,
                                  final boolean redownload,
                                  final boolean play,
                                  final PendingIntent onComplete) {
        Notification notification;
        File dir;
        String usablePath;

        // A key already pending returns at once without touching activeDownloads, so a repeated
        // request cannot count the same download twice.
        if (isPending(key)) {
            // already requested, avoid start another service
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            // With redownload false, an item marked as in cache is reused only if its file still
            // exists. Otherwise a new download starts.
            if (!redownload && cacheMap.isInCache(key)) {
                usablePath = cacheMap.getPath(key);
                File usableFile = new File(usablePath);
                if (usableFile.exists()) {
                    // the file is already in the cache, mark the item as ready
                    cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                    final Intent intent;
                    intent = new Intent();
                    intent.setAction("com.zalnovik.rachid.androapp2020.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI", key);
                    intent.putExtra("com.zalnovik.rachid.androapp2020.extra.TO_PATH", usablePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkState.isAvailable()) {
                // change the status before sending
                // the request, to allow cancellation
                cacheMap.setItemStatus(key, CacheItem.CacheState.QUEUED);

                // the target path is determined by the map
                dir = new File(cacheMap.getDirectory());
                // The mkdirs result is ignored. It is false when the directory already exists.
                dir.mkdirs();
                usablePath = cacheMap.createPath(key);
                cacheMap.setPath(key, usablePath);

                // show the download notification and keep the service in the foreground
                notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // This counts only the calls that start a job, so each is undone when it ends.
                ++activeDownloads;

                startForeground(R.id.audio_download_notification,
                        notification);

                // start a FileDownloader job to download the file
                Intent intent = new Intent(this,
                        FileDownloader.class);
                intent.putExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI", key);
                intent.putExtra("com.zalnovik.rachid.androapp2020.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.zalnovik.rachid.androapp2020.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zalnovik.rachid.androapp2020.extra.AUTOPLAY", play);
                intent.putExtra("com.zalnovik.rachid.androapp2020.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.zalnovik.rachid.androapp2020.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (onComplete != null) {
                    intent.putExtra("com.zalnovik.rachid.androapp2020.extra.AUTOPLAY_INTENT", onComplete);
                }
                // OVERWRITE is always false for jobs started here, even when redownload is true.
                intent.putExtra("com.zalnovik.rachid.androapp2020.extra.OVERWRITE", false);

                // reject HTML content
                final ArrayList<String> unacceptableTypes = new ArrayList<>();
                // text/html is the only type rejected.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.zalnovik.rachid.androapp2020.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);

                startService(intent);
                // The key is marked pending only after the job starts. DOWNLOADING broadcasts mark
                // it again, and a second add to the set has no effect.
                markPending(key);
                return true;
            }
        }

        // False means no job was started: the key is empty, there is no current map, or no network
        // is available.
        return false;
    }

    public final boolean queueDownload(final String key) {
        // This asks for no redownload, no autoplay and no completion intent. It also returns true
        // when the key is already pending or cached.
        return download(key,
                false,
                false,
                null);
    }

    // cancels the download of an item, if it is queued or downloading
    public final void cancelDownload(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status;

            status = cacheMap.getItemStatus(key);

            // Items in other states have no running job, so the request is ignored.
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent;
                intent = new Intent(
                        "com.zalnovik.rachid.androapp2020.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI", key);
                intent.putExtra("com.zalnovik.rachid.androapp2020.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("com.zalnovik.rachid.androapp2020.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(intent);
            }
        }
    }

    // deletes the file of an item in the current cache
    public final boolean deleteDownload(final String key) {
        String path;

        // do nothing if a cache is not connected to the service
        if (cacheMap == null) {
            return false;
        }
        // Nothing is deleted without a network or when the item is not marked as in cache. Both
        // cases return false.
        if (key != null && key.length() > 0 && NetworkState.isAvailable() && cacheMap.isInCache(key)) {
            path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File file;
                file = new File(path);
                if (file.exists()) {
                    // the item is reset once the file has been deleted
                    FileDeleteTask fileDeleteTask;
                    final String toDelete;
                    final String toDeleteKey;
                    toDelete = path;
                    toDeleteKey = key;
                    fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean result) {
                            if (result) {
                                cacheMap.setItemFlag(toDeleteKey, false);
                                cacheMap.setItemStatus(toDeleteKey, CacheItem.CacheState.READY);
                                // send notifications about deletion
                                broadcastDeleted(key, toDelete);
                            } else {
                                broadcastErrorMessage(toDeleteKey, getString(R.string.unable_to_delete_file, toDelete));
                            }
                        }
                    });
                    fileDeleteTask.execute(toDelete);
                    // Returns true once deletion starts. The outcome arrives later through the
                    // callback.
                    return true;
                }
                // the file doesn't exist, just reset the item
                cacheMap.setItemFlag(key, false);
                cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    public final void setItemCount(final String key, final int count) {
        if (cacheMap != null) {
            cacheMap.setItemCount(key, count);
            // mark the cache as modified, as a status change does
            lastChangeTime = System.currentTimeMillis();
        }
    }

    // sets the status of an item
    public final void setItemStatus(final String key,
                                    final CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, state);
        }
    }

    // sets the cache item's flag
    public final void setItemFlag(final String key, final boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(key, flag);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    // returns the CacheItem of a key, or an empty one without a cache
    public final CacheItem getItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // Without a current map, callers get CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    // returns if the current cache has an item for the key
    public final boolean hasItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    // returns if the item is marked as in cache
    public final boolean isInCache(final String key) {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        }
        return false;
    }

    // returns the path of an item
    public final String getPath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        // Returns an empty string rather than null when there is no current map.
        return "";
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        IntentFilter filter;
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // the notification manager is used to update the progress of downloads
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. The id "audio_cache" must match the one
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // register the channel
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is never used as the current cache, so a new map replaces it.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(deleteListener);
        }
        // receive the status changes of the map
        this.cacheMap.statusListener = this.cacheStatusListener;
        // register the broadcast receivers for the jobs started by this service
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.zalnovik.rachid.androapp2020.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.zalnovik.rachid.androapp2020.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.zalnovik.rachid.androapp2020.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.zalnovik.rachid.androapp2020.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.zalnovik.rachid.androapp2020.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.zalnovik.rachid.androapp2020.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zalnovik.rachid.androapp2020.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zalnovik.rachid.androapp2020.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.broadcastManager.registerReceiver(saverReceiver, filter);
                // The name is reset so no stale value matches incoming saver broadcasts.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.zalnovik.rachid.androapp2020.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zalnovik.rachid.androapp2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zalnovik.rachid.androapp2020.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zalnovik.rachid.androapp2020.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.broadcastManager.registerReceiver(loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            filter = new IntentFilter("com.zalnovik.rachid.androapp2020.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zalnovik.rachid.androapp2020.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zalnovik.rachid.androapp2020.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                this.broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance does not handle the
        // SAVED broadcast of that save.
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // save the connected cache if it has changed
        saveIfChanged();
        // The listeners are detached because the map can stay kept in maps after this service is
        // gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // handles the actions sent to the service
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String action;
        final boolean onlyIfChanged;
        final boolean startAutoplay;
        String path;

        // intent and its action must be non-null.
        action = intent.getAction();
        if (action.equals("com.zalnovik.rachid.androapp2020.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.zalnovik.rachid.androapp2020.AudioCache.action.SAVE_CACHE")) {
            // without a filename, the current cache file is used
            path = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME");
            // With no filename and no current cache, path stays null or empty, and startSave
            // ignores it.
            if ((path == null || path.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                path = currentFileName;
            }
            onlyIfChanged = intent.getBooleanExtra("com.zalnovik.rachid.androapp2020.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(path);
            }
        } else if (action.equals("com.zalnovik.rachid.androapp2020.AudioCache.action.LOAD_CACHE")) {
            // without a filename, the current cache file is used
            path = intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FILENAME");
            // With no filename and no current cache, path stays null or empty, and startLoad
            // ignores it.
            if ((path == null || path.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0)) {
                path = currentFileName;
            }
            startLoad(path);
        } else if (action.equals("com.zalnovik.rachid.androapp2020.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.zalnovik.rachid.androapp2020.AudioCache.action.DOWNLOAD")) {
            // start a download job if required
            startAutoplay = intent.getBooleanExtra("com.zalnovik.rachid.androapp2020.extra.AUTOPLAY", false);
            // The OVERWRITE extra is passed as the redownload flag.
            download(intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI"),
                    intent.getBooleanExtra("com.zalnovik.rachid.androapp2020.extra.OVERWRITE", false),
                    startAutoplay,
                    intent.getParcelableExtra("com.zalnovik.rachid.androapp2020.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.zalnovik.rachid.androapp2020.AudioCache.action.DELETE")) {
            deleteDownload(intent.getStringExtra("com.zalnovik.rachid.androapp2020.extra.FROM_URI"));
        }
        // After being killed, the service is not restarted until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

}
