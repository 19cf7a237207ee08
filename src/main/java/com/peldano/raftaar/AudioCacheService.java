/*
 * Runs a bound and started Android service that keeps a map of cached audio entries keyed by URI
 * and exposes it through AudioCacheManager by delegating each call to that map. Intent actions
 * drive the work: downloads are handed to a FileDownloader service, and saving or loading the
 * whole map is handed to AudioCacheSaver and AudioCacheLoader services. Each of those replies by
 * broadcast to one of three inner receivers registered in onCreate, which update the map and
 * re-broadcast the outcome under AudioCache actions. The cache field and the name fields of the
 * save or load in flight are the shared state. They let requestPendingLoad save the current map
 * first, with the saver receiver then starting the deferred loadCache.
 */
package com.peldano.raftaar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.peldano.raftaar.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Every AudioCacheManager method forwards to the cache field, so callers bound to the service and
 * the service's own receivers see one store until a load replaces it.
 */
public class AudioCacheService extends Service
    implements AudioCacheManager
{
    private final Handler handler = new Handler();
    private   boolean loading;
    /**
     * Name of the load currently handed to AudioCacheLoader. A loader broadcast whose FILENAME
     * differs is ignored, and "" means no load is in flight.
     */
    private   String loadingFileName;
    private   boolean saving;
    /**
     * Name of the save currently handed to AudioCacheSaver. It is used both to skip a repeated
     * save of the same name and to match the saver's reply.
     */
    private   String  pendingSaveName;
    /**
     * File to load once the running save finishes; "" means nothing is deferred. It is set only by
     * requestPendingLoad.
     */
    private   String  pendingLoadName = "";
    /**
     * Name of the last file whose load completed. It stays "" until then, which makes the save in
     * onDestroy and the save in requestPendingLoad do nothing.
     */
    private   String  loadedFileName  = "";

    private AudioCacheLoaderReceiver	loaderReceiver;
    private AudioCacheSaverReceiver		saverReceiver;

    /**
     * Store behind all delegating methods. A LOADED broadcast replaces it wholesale, and it is
     * null after onDestroy, which is why each delegate checks it.
     */
    private AudioCacheManager		cache = new AudioCacheMap();
    /**
     * External observer called after each status broadcast. The forwarding listeners read this
     * field at call time, so a listener set once keeps working after a reload swaps the map.
     */
    private CacheStatusListener		listener;
    private FileDownloaderReceiver	downloaderReceiver;

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every branch compares against getAction(), so an intent sent here needs one of the
        // AudioCache action strings. START and SET_ITEM do nothing beyond getting the service
        // running.
        final String action = intent.getAction();

        if (action.equals("com.peldano.raftaar.AudioCache.action.START"))
        {
            ;
        }
        else if (action.equals("com.peldano.raftaar.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.peldano.raftaar.extra.FILENAME");

            // A missing or empty FILENAME extra falls back to the default cache file name. Save
            // and load therefore address the same file unless a caller names another.
            if (fileName == null || fileName.length() == 0)
            {
                fileName = "com.peldano.raftaar_cache.dat";
            }
            saveCache(fileName);
        }
        else if (action.equals("com.peldano.raftaar.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.peldano.raftaar.extra.FILENAME");

            if (fileName == null || fileName.length() == 0)
            {
                fileName = "com.peldano.raftaar_cache.dat";
            }
            loadCache(fileName);
        }
        else if (action.equals("com.peldano.raftaar.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.peldano.raftaar.AudioCache.action.DOWNLOAD"))
        {
            final String fromURI      = intent.getStringExtra("com.peldano.raftaar.extra.FROM_URI");
            final boolean bOverwrite  = intent.getBooleanExtra("com.peldano.raftaar.extra.OVERWRITE", false);
            final boolean bAutoPlay   = intent.getBooleanExtra("com.peldano.raftaar.extra.AUTOPLAY", false);

            // The boolean extras default to false, so a DOWNLOAD intent without them only fetches
            // when the entry is not already present on disk.
            downloadFile(fromURI, bOverwrite, bAutoPlay);
        }
        else if (action.equals("com.peldano.raftaar.AudioCache.action.DELETE"))
        {
            final String fileURI = intent.getStringExtra("com.peldano.raftaar.extra.FROM_URI");

            deleteCachedFile(fileURI);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver nothing.
        return START_NOT_STICKY;
    }

    @Override public void onCreate()
    {
        // Only a null or EMPTY map is replaced here, so a map already held by the field is kept
        // when the service is created.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap();
        }
        // Each status change reaches both the STATUS_CHANGE broadcast and the external listener,
        // in that order. A map installed later by the loader receiver gets the same wiring.
        cache.setListener(new CacheStatusListener() {
            @Override public void onStatusChanged(String fileURI, CacheState status)
            {
                sendStatusBroadcast(fileURI, status);
                if (listener != null)
                {
                    listener.onStatusChanged(fileURI, status);
                }
            }
        });
        // The downloader receiver turns FileDownloader progress broadcasts into cache status
        // updates. The null check keeps a second onCreate from registering a second receiver.
        if (downloaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.peldano.raftaar.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.peldano.raftaar.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.peldano.raftaar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.peldano.raftaar.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        // Save bookkeeping is reset only when the receiver is registered, so the names always
        // describe saves whose replies this receiver can see.
        if (saverReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.peldano.raftaar.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.peldano.raftaar.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.peldano.raftaar.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                pendingSaveName = "";
            }
        }
        // Same pattern for the loader's LOADED, CANCELLED and ERROR replies.
        if (loaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.peldano.raftaar.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.peldano.raftaar.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.peldano.raftaar.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
    {
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts sent by
        // other apps are not delivered to it. Older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, filter);
        }
    }

    @Override public void onDestroy()
    {
        // Receivers are removed before the final save, so the saver's reply to that save is not
        // handled by this instance.
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing pendingSaveName here lets the save at the end of this method proceed even
            // if a save of the same name was still marked as in flight.
            pendingSaveName = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // This persists the map under the name it was loaded from. If no load ever completed,
        // loadedFileName is "" and saveCache does nothing.
        saveCache(loadedFileName);
        if (cache != null)
        {
            // The map's listener is detached before the field is dropped, so later changes to that
            // object no longer broadcast from a destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override public boolean onUnbind(final Intent intent)
    {
        // Returning true asks the system to call onRebind when new clients bind after all have
        // unbound.
        return true;
    }

    @Override public final CacheItem getItem(final String fileURI)
    {
        // Like the delegates below, this forwards to the map while it exists and otherwise returns
        // a neutral value: empty item, "", false or NONE.
        if (cache != null)
        {
            return cache.getItem(fileURI);
        }
        return CacheItem.empty();
    }

    @Override public final String getCacheDirectory()
    {
        if (cache != null)
        {
            return cache.getCacheDirectory();
        }
        return "";
    }

    @Override public final void setListener(final CacheStatusListener listener)
    {
        this.listener = listener;
    }

    @Override public final void setProgress(final String fileURI, final int nProgress)
    {
        if (cache != null)
        {
            cache.setProgress(fileURI, nProgress);
        } 
    }

    @Override public final void setProgressWithStatus(final String fileURI, final int nProgress, final CacheState status)
    {
        if (cache != null)
        {
            cache.setProgressWithStatus(fileURI, nProgress, status);
        }
    }

    @Override public final void setStatus(final String fileURI, final CacheState status)
    {
        if (cache != null)
        {
            cache.setStatus(fileURI, status);
        }
    }

    @Override public final void setFilePath(final String fileURI, final String filePath)
    {
        if (cache != null)
        {
            cache.setFilePath(fileURI, filePath);
        }
        
    }

    @Override public final void setDownloaded(final String fileURI, final boolean bDownloaded)
    {
        if (cache != null)
        {
            cache.setDownloaded(fileURI, bDownloaded);
        }
    }

    @Override public final boolean contains(final String fileURI)
    {
        if (cache != null)
        {
            return cache.contains(fileURI);
        }
        return false;
    }

    @Override public final boolean isDownloaded(final String fileURI)
    {
        if (cache != null)
        {
            return cache.isDownloaded(fileURI);
        }
        return false;
    }

    @Override public final CacheState getStatus(final String fileURI)
    {
        if (cache != null)
        {
            return cache.getStatus(fileURI);
        }
        return CacheItem.CacheState.NONE;
    }

    @Override public final String getFilePath(final String fileURI)
    {
        if (cache != null)
        {
            return cache.getFilePath(fileURI);
        }
        return "";
    }

    @Override public final String getTempPath(final String fileURI)
    {
        if (cache != null)
        {
            return cache.getTempPath(fileURI);
        }
        return "";
    }

    @Override public final String reserveFilePath(final String fileURI)
    {
        if (cache != null)
        {
            return cache.reserveFilePath(fileURI);
        }
        return "";
    }

    /**
     * Returns true when a download was started or the file was found already cached. It returns
     * false for a missing map, an empty URI, or when CachePrefs reports unavailable, and in that
     * last case no status is changed.
     */
    public final boolean downloadFile(final String fromURI, final boolean bOverwrite, final boolean bAutoplay)
    {
        if (cache != null)
        {
            if (fromURI != null && fromURI.length() > 0)
            {
                // Fetches if forced, if the entry is not marked downloaded, or if it is marked but
                // its file is gone. Example: bOverwrite false, marked downloaded, file present
                // gives false, false, false, so the else branch reports it cached; delete the file
                // and the third test turns true and it is fetched again.
                if (   bOverwrite
                    || !cache.isDownloaded(fromURI)
                    || !(new File(cache.getFilePath(fromURI)).exists()))
                {
                    if (CachePrefs.isAvailable())
                    {
                        // QUEUED is set before the downloader starts, and cancelDownload relies on
                        // this state to leave queued entries alone.
                        cache.setStatus(fromURI, CacheState.QUEUED);

                        final File cacheDirectory = new File(cache.getCacheDirectory());
                        // The cache directory is created before a path inside it is reserved, so
                        // the downloader can write to that path.
                        cacheDirectory.mkdirs();
                        final String tempPath = cache.reserveFilePath(fromURI);

                        // The reserved path is stored on the entry, and the next line reads it
                        // back from the map for TO_PATH, so the map and the downloader agree on
                        // the destination.
                        cache.setFilePath(fromURI, tempPath);

                        Intent intent = new Intent(this, FileDownloader.class);

                        intent.putExtra("com.peldano.raftaar.extra.FROM_URI", fromURI);
                        intent.putExtra("com.peldano.raftaar.extra.TO_PATH", cache.getFilePath(fromURI));
                        intent.putExtra("com.peldano.raftaar.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.peldano.raftaar.extra.OVERWRITE", false);
                        intent.putExtra("com.peldano.raftaar.extra.AUTOPLAY", bAutoplay);

                        final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();

                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.peldano.raftaar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        
                        startService(intent);
                        return true;
                    }
                }
                else
                {
                    // Already cached: the entry is marked READY and ALREADY_IN_CACHE carries the
                    // existing path and the autoplay flag, so a listener can play it without
                    // waiting for a download.
                    cache.setStatus(fromURI, CacheItem.CacheState.READY);

                    Intent intent = new Intent();

                    intent.setAction("com.peldano.raftaar.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.peldano.raftaar.extra.FROM_URI", fromURI);
                    intent.putExtra("com.peldano.raftaar.extra.TO_PATH", cache.getFilePath(fromURI));
                    intent.putExtra("com.peldano.raftaar.extra.AUTOPLAY", bAutoplay);

                    sendBroadcast(intent);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps FileDownloader broadcasts onto entry states and re-broadcasts them as AudioCache
     * actions. A URI the current map does not contain is ignored, for example one queued before a
     * load replaced the map.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver
    {
      @Override public void onReceive(Context context, Intent intent)
      {
          final String action = intent.getAction();

          // Unlike the other branches this one does not return, but the later action checks cannot
          // match the same action, so nothing else runs.
          if ("com.peldano.raftaar.FileDownloader.broadcast.DOWNLOADING".equals(action))
          {
              final String fromURI = intent.getStringExtra("com.peldano.raftaar.extra.FROM_URI");

              if (fromURI != null && fromURI.length() > 0)
              {
                  if (cache.contains(fromURI))
                  {
                      final String toPath = intent.getStringExtra("com.peldano.raftaar.extra.TO_PATH");
                      cache.setStatus(fromURI, CacheState.DOWNLOADING);

                      Intent downloadingIntent = new Intent();

                      downloadingIntent.setAction("com.peldano.raftaar.AudioCache.broadcast.DOWNLOADING");
                      downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                      downloadingIntent.putExtra("com.peldano.raftaar.extra.FROM_URI", fromURI);
                      downloadingIntent.putExtra("com.peldano.raftaar.extra.TO_PATH", toPath);

                      sendBroadcast(downloadingIntent);
                  }
              }
          }
          if ("com.peldano.raftaar.FileDownloader.broadcast.DOWNLOADED".equals(action))
          {
              final String fromURI = intent.getStringExtra("com.peldano.raftaar.extra.FROM_URI");

              if (fromURI != null && fromURI.length() > 0)
              {
                  if (cache.contains(fromURI))
                  {
                      final String toPath = intent.getStringExtra("com.peldano.raftaar.extra.TO_PATH");
                      final boolean bAutoplay = intent.getBooleanExtra("com.peldano.raftaar.extra.AUTOPLAY", false);

                      // The downloaded flag is set before the status changes, so anything reacting
                      // to DOWNLOADED already sees isDownloaded true.
                      cache.setDownloaded(fromURI, true);
                      cache.setStatus(fromURI, CacheState.DOWNLOADED);

                      Intent downloadedIntent = new Intent();

                      downloadedIntent.setAction("com.peldano.raftaar.AudioCache.broadcast.DOWNLOADED");
                      downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                      downloadedIntent.putExtra("com.peldano.raftaar.extra.FROM_URI", fromURI);
                      downloadedIntent.putExtra("com.peldano.raftaar.extra.TO_PATH", toPath);
                      // The autoplay flag comes back from the downloader, which got it from
                      // downloadFile, so the final DOWNLOADED broadcast still carries the original
                      // request's choice.
                      downloadedIntent.putExtra("com.peldano.raftaar.extra.AUTOPLAY", bAutoplay);

                      sendBroadcast(downloadedIntent);
                  }
              }
              return;
          }
          if ("com.peldano.raftaar.FileDownloader.broadcast.CANCELLED".equals(action))
          {
              final String fromURI = intent.getStringExtra("com.peldano.raftaar.extra.FROM_URI");

              if (fromURI != null && fromURI.length() > 0)
              {
                  if (cache.contains(fromURI))
                  {
                      // A cancel only changes the status. The downloaded flag and stored path are
                      // left as they were.
                      cache.setStatus(fromURI, CacheState.CANCELLED);
                  }
              }
              return;
          }
          if ("com.peldano.raftaar.FileDownloader.broadcast.ERROR".equals(action))
          {
              final String fromURI = intent.getStringExtra("com.peldano.raftaar.extra.FROM_URI");

              if (fromURI != null && fromURI.length() > 0)
              {
                  if (cache.contains(fromURI))
                  {
                      cache.setStatus(fromURI, CacheState.ERROR);

                      final String errorMessage = intent.getStringExtra("com.peldano.raftaar.extra.ERROR_MESSAGE");

                      // A non-empty downloader message is sent in the FILE extra of the ERROR
                      // broadcast. Otherwise the generic error goes out with FILE set to "".
                      if (errorMessage != null && errorMessage.length() > 0)
                      {
                          Intent errorIntent = new Intent();

                          errorIntent.setAction("com.peldano.raftaar.AudioCache.broadcast.ERROR");
                          errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                          errorIntent.putExtra("com.peldano.raftaar.extra.FILE", errorMessage);
                          sendBroadcast(errorIntent);
                      }
                      else
                      {
                          sendErrorBroadcast();
                      }
                  }
              }
          }
      }
    }

    /**
     * Shared by the downloader, saver and loader error paths. The empty FILE extra means no file
     * is named.
     */
    final void sendErrorBroadcast()
    {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.peldano.raftaar.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.peldano.raftaar.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    final void sendStatusBroadcast(final String fileURI, final CacheState status)
    {
        Intent statusIntent = new Intent();

        statusIntent.setAction("com.peldano.raftaar.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status travels as the enum constant's name, so a receiver can rebuild it with
        // CacheState.valueOf.
        statusIntent.putExtra("com.peldano.raftaar.extra.STATUS", status.name());
        statusIntent.putExtra("com.peldano.raftaar.extra.FILE", fileURI);
        sendBroadcast(statusIntent);
    }

    final void loadCache(final String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cache != null)
        {
            // A request for the name already loading is dropped. Since loadingFileName returns to
            // "" when the load ends, the same file can be loaded again afterwards.
            if (!fileName.equals(loadingFileName))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                loadIntent.putExtra("com.peldano.raftaar.extra.FILENAME", fileName);

                loading = true;
                loadingFileName = fileName;

                startService(loadIntent);
                // Starting this load settles any deferred request for the same name. Example:
                // pending "b.dat", loadCache("b.dat") leaves pendingLoadName "".
                if (fileName.equals(pendingLoadName))
                {
                    pendingLoadName  = "";
                }
            }
        }
    }

    private void saveCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cache != null)
        {
            // A save of the name already in flight is dropped. A save under another name replaces
            // pendingSaveName, so the earlier save's reply will no longer match.
            if (!fileName.equals(pendingSaveName))
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                // The cast requires the field to hold an AudioCacheMap; onCreate and the loader
                // receiver only ever store that type there.
                saveIntent.putExtra("com.peldano.raftaar.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                saveIntent.putExtra("com.peldano.raftaar.extra.FILENAME", fileName);

                saving = true;
                pendingSaveName = fileName;

                startService(saveIntent);
            }
        }
    }

    /**
     * All three saver outcomes end the save the same way and then start any load that
     * requestPendingLoad deferred, so a failed or cancelled save still lets the requested file
     * load.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver
    {
      @Override public void onReceive(Context context, Intent intent)
      {
          final String action = intent.getAction();

          if ("com.peldano.raftaar.AudioCacheSaver.broadcast.SAVED".equals(action))
          {
              final String fileName = intent.getStringExtra("com.peldano.raftaar.extra.FILENAME");

              // Only the reply for the save currently tracked is acted on; replies for other names
              // are ignored.
              if (fileName != null && fileName.equals(pendingSaveName))
              {
                  Intent savedIntent = new Intent();

                  savedIntent.setAction("com.peldano.raftaar.AudioCache.broadcast.SAVED");
                  savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  savedIntent.putExtra("com.peldano.raftaar.extra.FILENAME", fileName);
                  sendBroadcast(savedIntent);

                  saving = false;
                  pendingSaveName = "";
                  // Example: loaded "a.dat", requestPendingLoad("b.dat") sets pending "b.dat" and
                  // saves "a.dat". This SAVED for "a.dat" matches and starts loadCache("b.dat").
                  if (pendingLoadName != null && pendingLoadName.length() > 0)
                  {
                      loadCache(pendingLoadName);
                      pendingLoadName = "";
                  }
              }
          }
          if ("com.peldano.raftaar.AudioCacheSaver.broadcast.CANCELLED".equals(action))
          {
              final String fileName = intent.getStringExtra("com.peldano.raftaar.extra.FILENAME");

              if (fileName != null && fileName.equals(pendingSaveName))
              {
                  sendCancelledBroadcast(fileName);

                  saving = false;
                  pendingSaveName = "";
                  if (pendingLoadName != null && pendingLoadName.length() > 0)
                  {
                      loadCache(pendingLoadName);
                      pendingLoadName = "";
                  }
              }
          }
          if ("com.peldano.raftaar.AudioCacheSaver.broadcast.ERROR".equals(action))
          {
              final String fileName = intent.getStringExtra("com.peldano.raftaar.extra.FILENAME");

              if (fileName != null && fileName.equals(pendingSaveName))
              {
                  sendErrorBroadcast();

                  saving = false;
                  pendingSaveName = "";
                  if (pendingLoadName != null && pendingLoadName.length() > 0)
                  {
                      loadCache(pendingLoadName);
                      pendingLoadName = "";
                  }
              }
          }
      }
    }

    /**
     * Applies loader results: a LOADED reply swaps in the map carried by the broadcast, and
     * CANCELLED or ERROR only end the load and report it.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.peldano.raftaar.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.peldano.raftaar.extra.FILENAME");

                // Replies for a name other than the load in flight are ignored, so a late result
                // cannot replace the map after another load started.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    // Recording the name lets a later save or requestPendingLoad target the file
                    // this map came from.
                    loadedFileName = fileName;
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.peldano.raftaar.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoadName))
                    {
                        pendingLoadName = "";
                    }
                    // The map from the broadcast is a different object from the one wired in
                    // onCreate, so it gets the same forwarding listener here or status changes
                    // would go unreported.
                    cache.setListener(new CacheStatusListener() {
                        @Override public void onStatusChanged(String fileURI, CacheState status)
                        {
                            sendStatusBroadcast(fileURI, status);
                            if (listener != null)
                            {
                                listener.onStatusChanged(fileURI, status);
                            }
                        }
                    });

                    Intent loadedIntent = new Intent();

                    loadedIntent.setAction("com.peldano.raftaar.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    loadedIntent.putExtra("com.peldano.raftaar.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);

                    loading = false;
                    loadingFileName = "";
                }
                return;
            }
            if ("com.peldano.raftaar.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.peldano.raftaar.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName))
                {
                    // Saver and loader cancels share one AudioCache action; the FILENAME extra
                    // tells listeners which file it was.
                    sendCancelledBroadcast(fileName);

                    loading = false;
                    loadingFileName = "";
                }
                return;
            }
            if ("com.peldano.raftaar.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.peldano.raftaar.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFileName))
                {
                    sendErrorBroadcast();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * The FILENAME extra is the only field; it carries the name of the save or load that was
     * cancelled.
     */
    final void sendCancelledBroadcast(String fileName)
    {
        Intent cancelledIntent = new Intent();

        cancelledIntent.setAction("com.peldano.raftaar.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        cancelledIntent.putExtra("com.peldano.raftaar.extra.FILENAME", fileName);
        sendBroadcast(cancelledIntent);
    }

    public final void cancelDownload(final String fromURI)
    {
        if (cache != null)
        {
            if (fromURI != null && fromURI.length() > 0)
            {
                final CacheItem.CacheState status = cache.getStatus(fromURI);

                // Only an entry in DOWNLOADING gets a CANCEL sent to FileDownloader. QUEUED and
                // every other state are left as they are, and the status changes later when the
                // downloader broadcasts CANCELLED.
                if (status != CacheItem.CacheState.QUEUED)
                {
                    if (status == CacheItem.CacheState.DOWNLOADING)
                    {
                        final Intent intent = new Intent("com.peldano.raftaar.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                        intent.putExtra("com.peldano.raftaar.extra.FROM_URI", fromURI);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever the entry is marked downloaded, even if its path is empty and nothing
     * is deleted. It returns false for a missing map, an empty URI, unavailable CachePrefs or an
     * entry not marked downloaded.
     */
    public final boolean deleteCachedFile(final String fromURI)
    {
        if (cache != null)
        {
            if (fromURI != null && fromURI.length() > 0)
            {
                if (CachePrefs.isAvailable())
                {
                    if (cache.isDownloaded(fromURI))
                    {
                        final String toPath = cache.getFilePath(fromURI);

                        if (toPath != null && toPath.length() > 0)
                        {
                            final File file = new File(toPath);

                            if (file.exists())
                            {

                                // Deletion runs in FileDeleteTask and its result comes back
                                // through this callback. The entry stays marked downloaded until a
                                // successful delete is reported.
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override public void onDeleteResult(boolean bSuccess)
                                    {
                                        if (bSuccess)
                                        {
                                            // onDestroy may have cleared cache while the file was
                                            // being deleted.
                                            if (cache != null)
                                            {
                                                cache.setDownloaded(fromURI, false);
                                                // After a delete the entry goes back to READY rather
                                                // than being removed, so contains() still finds it
                                                // and it can be downloaded again.
                                                cache.setStatus(fromURI, CacheState.READY);
                                            }

                                            Intent intent = new Intent();

                                            intent.setAction("com.peldano.raftaar.AudioCache.broadcast.DELETED");
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                                            intent.putExtra("com.peldano.raftaar.extra.FROM_URI", fromURI);
                                            intent.putExtra("com.peldano.raftaar.extra.TO_PATH", toPath);
                                            sendBroadcast(intent);
                                        }
                                        else
                                        {
                                            // The resource string is formatted with the path. The
                                            // broadcast puts the message in ERROR_MESSAGE and the
                                            // URI in FILE, unlike the downloader's error
                                            // broadcast.
                                            final String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                                            Intent intent = new Intent();

                                            intent.setAction("com.peldano.raftaar.AudioCache.broadcast.ERROR");
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                                            intent.putExtra("com.peldano.raftaar.extra.ERROR_MESSAGE", errorMessage);
                                            intent.putExtra("com.peldano.raftaar.extra.FILE", fromURI);
                                            sendBroadcast(intent);
                                        }
                                    }
                                });
                                deleteTask.execute(toPath);
                                return true;
                            }
                            else
                            {
                                // The file is already gone, so the entry is reset at once with the
                                // same flags as a successful delete, and no DELETED broadcast is
                                // sent.
                                cache.setDownloaded(fromURI, false);
                                cache.setStatus(fromURI, CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Saves the currently loaded cache first; the requested file is loaded once saving has finished.
    public final void requestPendingLoad(final String fileName)
    {
        // An empty name does nothing.
        if (fileName.length() > 0)
        {
            // With nothing loaded there is nothing to save first, so the load starts directly.
            if (loadedFileName == null || loadedFileName.length() == 0)
            {
                loadCache(fileName);
            }
            else if (!fileName.equals(loadedFileName))
            {
                pendingLoadName = fileName;
                saveCache(loadedFileName);
            }
            else
            {
                // Asking for the file that is already loaded cancels any earlier deferred request
                // and starts nothing.
                pendingLoadName = "";
            }
        }
    }

    @Override public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

}
