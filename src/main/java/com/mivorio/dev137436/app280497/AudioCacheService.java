/*
 * Runs an Android service that holds a uri-keyed audio cache store, passes the CacheStore data
 * calls on to it, and drives downloads, deletions, and saving and loading of the store through
 * other services and broadcasts. Requests arrive as start intents or as direct calls from bound
 * clients. Work is handed to FileDownloader, AudioCacheSaver, AudioCacheLoader or DeleteTask, and
 * their result broadcasts come back through three inner receivers registered in onCreate. Those
 * receivers update item status, and a listener on the store turns each status change into a
 * STATUS_CHANGE broadcast. Switching caches saves the loaded one first and loads the pending name
 * once the save reports back.
 */
package com.mivorio.dev137436.app280497;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a CacheStore for bound clients by delegating to cacheStore, so the store can be swapped
 * after a load without callers noticing. Every delegating method checks cacheStore for null,
 * because onDestroy sets it to null.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements CacheStore {

    // Starts as a fresh map, is replaced by the parcelled map from a LOADED reply, and is null
    // after onDestroy.
    private CacheStore cacheStore = new AudioCacheMap();
    // The external listener. The store's own listener calls it after broadcasting each status
    // change, so it sees the same events as broadcast receivers.
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    // saveFileName holds the name of the save in progress, or "" when there is none. Saver replies
    // are acted on only when their FILENAME equals it. A repeat request for the same name is
    // dropped.
    private boolean saving;
    private String saveFileName;
    // Mirrors the saving pair for loads: loader replies are matched against loadFileName, and a
    // repeat load of the same name is ignored.
    private boolean loading;
    private String loadFileName;

    // Empty until the first successful load. selectCache compares against it, and onDestroy saves
    // back to it, which does nothing while it is still "".
    private String loadedFileName = "";
    // The file to load once the save of loadedFileName finishes. The saver receiver loads it on
    // SAVED, CANCELLED or ERROR alike.
    private String pendingFileName = "";

    private final Handler handler = new Handler();

    @Override
    public final void setListener( CacheListener listener ) {
        this.listener = listener;
    }

    // Writes are silently dropped when the store is null, so calls made after onDestroy have no
    // effect and throw nothing.
    @Override
    public final void putInt( String uri, int position ) {
        if( this.cacheStore != null ) {
            this.cacheStore.putInt( uri, position );
        }
    }

    @Override
    public final void putItem( String uri, int position, CacheItem.Status status ) {
        if( this.cacheStore != null ) {
            this.cacheStore.putItem( uri, position, status );
        }
    }

    @Override
    public final void putItem( String uri, CacheItem.Status status ) {
        if( this.cacheStore != null ) {
            this.cacheStore.putItem( uri, status );
        }
    }

    @Override
    public final void putString( String uri, String path ) {
        if( this.cacheStore != null ) {
            this.cacheStore.putString( uri, path );
        }
    }

    @Override
    public final void putBoolean( String uri, boolean cached ) {
        if( this.cacheStore != null ) {
            this.cacheStore.putBoolean( uri, cached );
        }
    }

    // Returns true when a cached copy was announced or a download was handed to FileDownloader,
    // and false for a null or empty uri, a missing store, or no network. Completion is reported
    // later through FileDownloaderReceiver, not by this return value.
    public final boolean download( String uri, boolean overwrite, boolean play ) {
        if( this.cacheStore == null || uri == null || uri.length() <= 0 ) {
            return false;
        }

        // The flag read by isCached is set true on DOWNLOADED and cleared after deletion, so here
        // it marks a uri with a recorded file. The file itself is then checked on disk.
        if( !overwrite && this.cacheStore.isCached( uri ) ) {

            String path = this.cacheStore.getString( uri );
            if( new File( path ).exists() ) { // It's already cached.

                // The file is reused without any network access. The item moves to READY, and
                // ALREADY_IN_CACHE carries the path and the autoplay flag so a listener can play
                // it at once. If the file was removed from disk, control falls through to a fresh
                // download.
                this.cacheStore.putItem( uri, CacheItem.Status.READY );

                Intent intent = new Intent();
                intent.setAction( "com.mivorio.dev137436.app280497.AudioCache.broadcast.ALREADY_IN_CACHE" );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( "com.mivorio.dev137436.app280497.extra.FROM_URI", uri );
                intent.putExtra( "com.mivorio.dev137436.app280497.extra.TO_PATH", path );
                intent.putExtra( "com.mivorio.dev137436.app280497.extra.AUTOPLAY", play );
                sendBroadcast( intent );

                return true;
            }
        }

        // The offline check comes after the cache check, so a file already on disk is still served
        // offline. Offline requests leave the item's status unchanged.
        if( !NetworkState.isOnline( this ) ) {
            return false;
        }

        // QUEUED is set before the download service starts, so DOWNLOADING and later broadcasts
        // find the uri through contains().
        this.cacheStore.putItem( uri, CacheItem.Status.QUEUED );

        File dir = new File( this.cacheStore.getCacheDirPath() );
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();

        // The destination path is derived by the store and recorded first, so TO_PATH below and
        // later isCached and delete calls all read the same path back.
        String path = this.cacheStore.getFileName( uri );
        this.cacheStore.putString( uri, path );

        Intent intent = new Intent( this, FileDownloader.class );
        intent.putExtra( "com.mivorio.dev137436.app280497.extra.FROM_URI", uri );
        intent.putExtra( "com.mivorio.dev137436.app280497.extra.TO_PATH", this.cacheStore.getString( uri ) );
        intent.putExtra( "com.mivorio.dev137436.app280497.extra.ACCEPT_HEADER", "audio/*" );
        intent.putExtra( "com.mivorio.dev137436.app280497.extra.AUTOPLAY", play );
        // The downloader is always told not to overwrite, whatever the overwrite argument was. The
        // argument only decides whether the cached copy above is skipped.
        intent.putExtra( "com.mivorio.dev137436.app280497.extra.OVERWRITE", false );
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add( "text/html" );
        intent.putStringArrayListExtra( "com.mivorio.dev137436.app280497.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );
        startService( intent );

        return true;
    }

    // Generic error broadcast with an empty FILE extra, used when a saver or loader error, or a
    // downloader error without a message, has no text to pass on.
    final void broadcastError() {
        Intent reply = new Intent();
        reply.setAction( "com.mivorio.dev137436.app280497.AudioCache.broadcast.ERROR" );
        reply.addCategory( Intent.CATEGORY_DEFAULT );
        reply.putExtra( "com.mivorio.dev137436.app280497.extra.FILE", "" );
        sendBroadcast( reply );
    }

    // The status travels as its enum name, so a receiver rebuilds it with CacheItem.Status.valueOf
    // or compares the string.
    final void broadcastStatusChange( String uri, CacheItem.Status status ) {
        Intent reply = new Intent();
        reply.setAction( "com.mivorio.dev137436.app280497.AudioCache.broadcast.STATUS_CHANGE" );
        reply.addCategory( Intent.CATEGORY_DEFAULT );
        reply.putExtra( "com.mivorio.dev137436.app280497.extra.STATUS", status.name() );
        reply.putExtra( "com.mivorio.dev137436.app280497.extra.FILE", uri );
        sendBroadcast( reply );
    }

    @Override
    public final boolean contains( String uri ) {
        return ( this.cacheStore != null ) && this.cacheStore.contains( uri );
    }

    @Override
    public final boolean isCached( String uri ) {
        return ( this.cacheStore != null ) && this.cacheStore.isCached( uri );
    }

    // When the store is null, the getters return fixed fallbacks: -1, NONE, "", or
    // CacheItem.empty(). Callers after onDestroy therefore get values instead of a
    // NullPointerException.
    @Override
    public final int getInt( String uri ) {
        return ( this.cacheStore != null ) ? this.cacheStore.getInt( uri ) : -1;
    }

    @Override
    public final CacheItem.Status getType( String uri ) {
        return ( this.cacheStore != null ) ? this.cacheStore.getType( uri ) : CacheItem.Status.NONE;
    }

    @Override
    public final String getString( String uri ) {
        return ( this.cacheStore != null ) ? this.cacheStore.getString( uri ) : "";
    }

    @Override
    public final String getFileName( String uri ) {
        return ( this.cacheStore != null ) ? this.cacheStore.getFileName( uri ) : "";
    }

    @Override
    public final String getSource( String path ) {
        return ( this.cacheStore != null ) ? this.cacheStore.getSource( path ) : "";
    }

    @Override
    public final String getCacheDirPath() {
        return ( this.cacheStore != null ) ? this.cacheStore.getCacheDirPath() : "";
    }

    @Override
    public final CacheItem getItem( String uri ) {
        return ( this.cacheStore != null ) ? this.cacheStore.getItem( uri ) : CacheItem.empty();
    }

    // Sends the whole current map to AudioCacheSaver. The cast means cacheStore must be an
    // AudioCacheMap at this point, which holds for the map created here and for the one taken from
    // a LOADED reply.
    final void saveCache( String filename ) {

        if( filename == null || filename.length() <= 0 || this.cacheStore == null ) {
            return;
        }

        // Only a repeat of the save already running is dropped. A different name starts a new save
        // and replaces saveFileName, so from then on only replies for the newer name are acted on.
        if( filename.equals( this.saveFileName ) ) {
            return; // It is already saving.
        }

        Intent intent = new Intent( this, AudioCacheSaver.class );
        intent.putExtra( "com.mivorio.dev137436.app280497.extra.AUDIO_CACHE", (AudioCacheMap) this.cacheStore );
        intent.putExtra( "com.mivorio.dev137436.app280497.extra.FILENAME", filename );
        this.saving = true;
        this.saveFileName = filename;
        startService( intent );
    }

    final void loadCache( String filename ) {

        if( filename == null || filename.length() <= 0 || this.cacheStore == null ) {
            return;
        }

        // Same rule as saveCache: a second request for the file being loaded is dropped, while a
        // different name replaces loadFileName.
        if( filename.equals( this.loadFileName ) ) {
            return; // It is already loading.
        }

        Intent intent = new Intent( this, AudioCacheLoader.class );
        intent.putExtra( "com.mivorio.dev137436.app280497.extra.FILENAME", filename );
        this.loading = true;
        this.loadFileName = filename;
        startService( intent );

        // A direct load of the pending file clears it, so the saver receiver does not load it a
        // second time.
        if( filename.equals( this.pendingFileName ) ) {
            this.pendingFileName = "";
        }
    }

    // Example: with "a.dat" loaded, selectCache("b.dat") sets pending to "b.dat" and saves
    // "a.dat". The saver's reply for "a.dat" then triggers loadCache("b.dat"). If nothing is
    // loaded yet, the file is loaded directly. Reselecting the loaded file only clears any pending
    // switch.
    public final void selectCache( String filename ) {

        if( filename.length() <= 0 ) {
            return;
        }

        if( this.loadedFileName == null || this.loadedFileName.length() == 0 ) {

            loadCache( filename );
        } else if( !filename.equals( this.loadedFileName ) ) {

            // Save the current cache first; the pending one is loaded once saving has finished.
            this.pendingFileName = filename;
            saveCache( this.loadedFileName );
        } else {

            this.pendingFileName = "";
        }
    }

    public final void cancelDownload( String uri ) {

        if( this.cacheStore == null || uri == null || uri.length() <= 0 ) {
            return;
        }

        CacheItem.Status status = this.cacheStore.getType( uri );

        // Only a DOWNLOADING item gets a cancel request; QUEUED and all other states are left
        // alone. The downloader's CANCELLED broadcast later sets the item to CANCELLED in
        // FileDownloaderReceiver.
        if( status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING ) {

            Intent intent = new Intent( "com.mivorio.dev137436.app280497.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
            intent.putExtra( "com.mivorio.dev137436.app280497.extra.FROM_URI", uri );
            startService( intent );
        }
    }

    // Returns false when the input is invalid, the device is offline, or the uri is not marked
    // cached. A true result means the item was handled or a deletion was started. The outcome of a
    // started deletion arrives as a DELETED or ERROR broadcast.
    public final boolean deleteCachedFile( String uri ) {

        if( this.cacheStore == null || uri == null || uri.length() <= 0 || !NetworkState.isOnline( this ) ) {
            return false;
        }

        if( !this.cacheStore.isCached( uri ) ) {
            return false;
        }

        final String path = this.cacheStore.getString( uri );
        // A cached item with no recorded path is reported as handled, with neither the disk nor
        // its state touched.
        if( path == null || path.length() <= 0 ) {
            return true;
        }

        // A file already gone from disk needs no task: the cached flag is cleared and the item set
        // to READY at once, with no DELETED broadcast.
        if( !new File( path ).exists() ) {

            this.cacheStore.putBoolean( uri, false );
            this.cacheStore.putItem( uri, CacheItem.Status.READY );
            return true;
        }

        DeleteTask deleteTask = new DeleteTask(
            new DeleteTask.DeleteCallback() {

                @Override
                public final void onDeleteResult( boolean result ) {

                    // The callback goes through the service's own null-checking putBoolean and
                    // putItem, because the store may already be null if the service was destroyed
                    // before the task finished.
                    if( result ) {

                        AudioCacheService.this.putBoolean( uri, false );
                        AudioCacheService.this.putItem( uri, CacheItem.Status.READY );

                        Intent reply = new Intent();
                        reply.setAction( "com.mivorio.dev137436.app280497.AudioCache.broadcast.DELETED" );
                        reply.addCategory( Intent.CATEGORY_DEFAULT );
                        reply.putExtra( "com.mivorio.dev137436.app280497.extra.FROM_URI", uri );
                        reply.putExtra( "com.mivorio.dev137436.app280497.extra.TO_PATH", path );
                        sendBroadcast( reply );

                    } else {

                        // The failure message is built from a string resource that takes the path,
                        // and is sent with the uri as FILE.
                        String message = getString( R.string.unable_to_delete_file, path );

                        Intent reply = new Intent();
                        reply.setAction( "com.mivorio.dev137436.app280497.AudioCache.broadcast.ERROR" );
                        reply.addCategory( Intent.CATEGORY_DEFAULT );
                        reply.putExtra( "com.mivorio.dev137436.app280497.extra.ERROR_MESSAGE", message );
                        reply.putExtra( "com.mivorio.dev137436.app280497.extra.FILE", uri );
                        sendBroadcast( reply );
                    }
                }
            }
        );
        // The path is passed in explicitly and captured as final for the callback, so a later
        // change to the stored path cannot alter which file is reported.
        deleteTask.execute( path );

        return true;
    }

    // Reports a cancelled save or load, keyed by the file name rather than a uri.
    final void broadcastCancelled( String filename ) {
        Intent reply = new Intent();
        reply.setAction( "com.mivorio.dev137436.app280497.AudioCache.broadcast.CANCELLED" );
        reply.addCategory( Intent.CATEGORY_DEFAULT );
        reply.putExtra( "com.mivorio.dev137436.app280497.extra.FILENAME", filename );
        sendBroadcast( reply );
    }

    @Override
    public IBinder onBind( Intent intent ) {
        // Each bind returns a new LocalBinder wrapping this service, giving in-process clients
        // direct access to its public methods.
        return new LocalBinder<>( this );
    }

    // On Android 13 and later, receivers are registered as not exported, so only broadcasts from
    // this app reach them. Older versions use the two-argument form, which has no such flag.
    private void registerAppReceiver( BroadcastReceiver receiver, IntentFilter filter ) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
        } else {
            registerReceiver( receiver, filter );
        }
    }

    @Override
    public void onCreate() {

        // Replaces a null or shared EMPTY store with a private map, so puts from this service
        // never modify a shared instance.
        if( this.cacheStore == null || this.cacheStore == AudioCacheMap.EMPTY ) {
            this.cacheStore = new AudioCacheMap();
        }

        // The store reports each status change here. It is broadcast first and then passed to the
        // external listener, if one is set.
        this.cacheStore.setListener(
            new CacheListener() {
                @Override
                public final void onItemChanged( String uri, CacheItem.Status status ) {
                    broadcastStatusChange( uri, status );
                    if( AudioCacheService.this.listener != null ) {
                        AudioCacheService.this.listener.onItemChanged( uri, status );
                    }
                }
            }
        );

        // Each receiver is registered only once, guarded by its null check. The saving and loading
        // state is reset at the same time, so no reply from an earlier instance can match.
        if( this.downloaderReceiver == null ) {

            IntentFilter filter = new IntentFilter( "com.mivorio.dev137436.app280497.FileDownloader.broadcast.DOWNLOADED" );
            filter.addAction( "com.mivorio.dev137436.app280497.FileDownloader.broadcast.DOWNLOADING" );
            filter.addAction( "com.mivorio.dev137436.app280497.FileDownloader.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev137436.app280497.FileDownloader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.downloaderReceiver = new FileDownloaderReceiver();
            if( this.downloaderReceiver != null ) {
                registerAppReceiver( this.downloaderReceiver, filter );
            }
        }

        if( this.saverReceiver == null ) {

            IntentFilter filter = new IntentFilter( "com.mivorio.dev137436.app280497.AudioCacheSaver.broadcast.SAVED" );
            filter.addAction( "com.mivorio.dev137436.app280497.AudioCacheSaver.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev137436.app280497.AudioCacheSaver.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.saverReceiver = new AudioCacheSaverReceiver();
            if( this.saverReceiver != null ) {
                registerAppReceiver( this.saverReceiver, filter );
                this.saving = false;
                this.saveFileName = "";
            }
        }

        if( this.loaderReceiver == null ) {

            IntentFilter filter = new IntentFilter( "com.mivorio.dev137436.app280497.AudioCacheLoader.broadcast.LOADED" );
            filter.addAction( "com.mivorio.dev137436.app280497.AudioCacheLoader.broadcast.CANCELLED" );
            filter.addAction( "com.mivorio.dev137436.app280497.AudioCacheLoader.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if( this.loaderReceiver != null ) {
                registerAppReceiver( this.loaderReceiver, filter );
                this.loading = false;
                this.loadFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {

        if( this.downloaderReceiver != null ) {
            unregisterReceiver( this.downloaderReceiver );
            this.downloaderReceiver = null;
        }

        if( this.saverReceiver != null ) {
            unregisterReceiver( this.saverReceiver );
            this.saverReceiver = null;
            this.saving = false;
            this.saveFileName = "";
        }

        if( this.loaderReceiver != null ) {
            unregisterReceiver( this.loaderReceiver );
            this.loaderReceiver = null;
            this.loading = false;
            this.loadFileName = "";
        }

        // Saving runs after the receivers are gone but before the store is nulled, because
        // saveCache returns early on a null store. saveFileName was just reset to "", so the
        // duplicate check cannot block this save.
        saveCache( this.loadedFileName );

        if( this.cacheStore != null ) {
            this.cacheStore.setListener( null );
        }

        this.cacheStore = null;
    }

    @Override
    public boolean onUnbind( Intent intent ) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {

        String action = intent.getAction();

        // START only makes sure the service is running, and SET_ITEM does nothing in this method.
        // Both still reach the START_NOT_STICKY return below.
        if( action.equals( "com.mivorio.dev137436.app280497.AudioCache.action.START" ) ) {

        } else if( action.equals( "com.mivorio.dev137436.app280497.AudioCache.action.SAVE_CACHE" ) ) {

            String filename = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.FILENAME" );
            // A missing or empty FILENAME falls back to the default cache file name. The
            // LOAD_CACHE branch uses the same fallback, so both actions refer to the same file by
            // default.
            if( filename == null || filename.length() == 0 ) {
                filename = "com.mivorio.dev137436.app280497_cache.dat";
            }

            saveCache( filename );

        } else if( action.equals( "com.mivorio.dev137436.app280497.AudioCache.action.LOAD_CACHE" ) ) {

            String filename = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.FILENAME" );
            if( filename == null || filename.length() == 0 ) {
                filename = "com.mivorio.dev137436.app280497_cache.dat";
            }

            loadCache( filename );

        } else if( action.equals( "com.mivorio.dev137436.app280497.AudioCache.action.SET_ITEM" ) ) {

        } else if( action.equals( "com.mivorio.dev137436.app280497.AudioCache.action.DOWNLOAD" ) ) {

            String uri  = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.FROM_URI" );
            // Both flags default to false, so a bare DOWNLOAD intent uses a cached copy when one
            // exists and does not autoplay.
            boolean overwrite = intent.getBooleanExtra( "com.mivorio.dev137436.app280497.extra.OVERWRITE", false );
            boolean autoplay = intent.getBooleanExtra( "com.mivorio.dev137436.app280497.extra.AUTOPLAY", false );

            download( uri, overwrite, autoplay );

        } else if( action.equals( "com.mivorio.dev137436.app280497.AudioCache.action.DELETE" ) ) {

            String uri = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.FROM_URI" );

            deleteCachedFile( uri );
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start intents are waiting.
        return Service.START_NOT_STICKY;
    }


    // Handles the three saver outcomes the same way: drop replies for other files, reset the save
    // state, and start any pending load. A failed or cancelled save therefore still lets
    // selectCache switch to the new file.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            final String action = intent.getAction();

            if( "com.mivorio.dev137436.app280497.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {

                String filename = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.FILENAME" );
                if( filename != null && filename.equals( AudioCacheService.this.saveFileName ) ) {

                    Intent reply = new Intent();
                    reply.setAction( "com.mivorio.dev137436.app280497.AudioCache.broadcast.SAVED" );
                    reply.addCategory( Intent.CATEGORY_DEFAULT );
                    reply.putExtra( "com.mivorio.dev137436.app280497.extra.FILENAME", filename );
                    sendBroadcast( reply );

                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.saveFileName = "";

                    // loadCache clears pendingFileName itself when the names match, so this clear
                    // only repeats that.
                    if( AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0 ) {
                        AudioCacheService.this.loadCache( AudioCacheService.this.pendingFileName );
                        AudioCacheService.this.pendingFileName = "";
                    }
                }

            } else if( "com.mivorio.dev137436.app280497.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {

                String filename = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.FILENAME" );
                if( filename != null && filename.equals( AudioCacheService.this.saveFileName ) ) {

                    broadcastCancelled( filename );

                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.saveFileName = "";

                    if( AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0 ) {
                        AudioCacheService.this.loadCache( AudioCacheService.this.pendingFileName );
                        AudioCacheService.this.pendingFileName = "";
                    }
                }

            } else if( "com.mivorio.dev137436.app280497.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {

                String filename = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.FILENAME" );
                if( filename != null && filename.equals( AudioCacheService.this.saveFileName ) ) {

                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.saveFileName = "";

                    if( AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0 ) {
                        AudioCacheService.this.loadCache( AudioCacheService.this.pendingFileName );
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    // On LOADED, the cache is swapped for the parcelled map and loadedFileName is updated.
    // CANCELLED and ERROR only reset the load state, so the previous store and loadedFileName stay
    // in effect.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            final String action = intent.getAction();

            if( "com.mivorio.dev137436.app280497.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {

                String filename = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.FILENAME" );
                if( filename != null && filename.equals( AudioCacheService.this.loadFileName ) ) {

                    AudioCacheService.this.loadedFileName = filename;
                    // The loaded map replaces the whole store. Items added before the load
                    // finished are not merged into it.
                    AudioCacheService.this.cacheStore = (AudioCacheMap) intent.getParcelableExtra( "com.mivorio.dev137436.app280497.extra.AUDIO_CACHE" );

                    if( filename.equals( AudioCacheService.this.pendingFileName ) ) {
                        AudioCacheService.this.pendingFileName = "";
                    }

                    // The replacement store gets the same forwarding listener that onCreate set on
                    // the first store, so status broadcasts and the external listener keep working
                    // after a load.
                    AudioCacheService.this.cacheStore.setListener(
                            new CacheListener() {
                                @Override
                                public final void onItemChanged( String uri, CacheItem.Status status ) {
                                    broadcastStatusChange( uri, status );
                                    if( AudioCacheService.this.listener != null ) {
                                        AudioCacheService.this.listener.onItemChanged( uri, status );
                                    }
                                }
                            }
                    );

                    Intent reply = new Intent();
                    reply.setAction( "com.mivorio.dev137436.app280497.AudioCache.broadcast.LOADED" );
                    reply.addCategory( Intent.CATEGORY_DEFAULT );
                    reply.putExtra( "com.mivorio.dev137436.app280497.extra.FILENAME", filename );
                    sendBroadcast( reply );

                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadFileName = "";
                }

            } else if( "com.mivorio.dev137436.app280497.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {

                String filename = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.FILENAME" );
                if( filename != null && filename.equals( AudioCacheService.this.loadFileName ) ) {

                    broadcastCancelled( filename );

                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadFileName = "";
                }

            } else if( "com.mivorio.dev137436.app280497.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {

                String filename = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.FILENAME" );
                if( filename != null && filename.equals( AudioCacheService.this.loadFileName ) ) {

                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadFileName = "";
                }
            }
        }
    }

    // Turns FileDownloader broadcasts into store updates and AudioCache broadcasts. Uris the store
    // does not contain are ignored, so downloads started by other callers leave the cache
    // unchanged.
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            final String action = intent.getAction();

            // This check is a separate if, not part of the chain below. A DOWNLOADING action then
            // passes through that chain too, but matches none of its branches.
            if( "com.mivorio.dev137436.app280497.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {

                String uri = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.FROM_URI" );
                if( uri != null && uri.length() > 0 ) {

                    if( AudioCacheService.this.cacheStore.contains( uri ) ) {

                        String path = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.TO_PATH" );

                        AudioCacheService.this.cacheStore.putItem( uri, CacheItem.Status.DOWNLOADING );

                        Intent reply = new Intent();
                        reply.setAction( "com.mivorio.dev137436.app280497.AudioCache.broadcast.DOWNLOADING" );
                        reply.addCategory( Intent.CATEGORY_DEFAULT );
                        reply.putExtra( "com.mivorio.dev137436.app280497.extra.FROM_URI", uri );
                        reply.putExtra( "com.mivorio.dev137436.app280497.extra.TO_PATH", path );
                        sendBroadcast( reply );
                    }
                }
            }


            if( "com.mivorio.dev137436.app280497.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {

                String uri = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.FROM_URI" );
                if( uri != null && uri.length() > 0 ) {

                    if( AudioCacheService.this.cacheStore.contains( uri ) ) {

                        String path = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.TO_PATH" );

                        // Sets the flag that isCached reads, so a later download call can reuse
                        // the file.
                        AudioCacheService.this.cacheStore.putBoolean( uri, true );
                        AudioCacheService.this.cacheStore.putItem( uri, CacheItem.Status.DOWNLOADED );

                        // The autoplay flag sent with the download request comes back from the
                        // downloader and is passed on, so a listener can start playback as soon as
                        // the download finishes.
                        boolean play = intent.getBooleanExtra( "com.mivorio.dev137436.app280497.extra.AUTOPLAY", false );

                        Intent reply = new Intent();
                        reply.setAction( "com.mivorio.dev137436.app280497.AudioCache.broadcast.DOWNLOADED" );
                        reply.addCategory( Intent.CATEGORY_DEFAULT );
                        reply.putExtra( "com.mivorio.dev137436.app280497.extra.FROM_URI", uri );
                        reply.putExtra( "com.mivorio.dev137436.app280497.extra.TO_PATH", path );
                        reply.putExtra( "com.mivorio.dev137436.app280497.extra.AUTOPLAY", play );
                        sendBroadcast( reply );
                    }
                }

            } else if( "com.mivorio.dev137436.app280497.FileDownloader.broadcast.CANCELLED".equals( action ) ) {

                String uri = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.FROM_URI" );
                if( uri != null && uri.length() > 0 ) {
                    if( AudioCacheService.this.cacheStore.contains( uri ) ) {
                        // The path recorded by download() is kept, but the cached flag is not set,
                        // so a later download call fetches the file again.
                        AudioCacheService.this.cacheStore.putItem( uri, CacheItem.Status.CANCELLED );
                    }
                }

            } else if( "com.mivorio.dev137436.app280497.FileDownloader.broadcast.ERROR".equals( action ) ) {

                String uri = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.FROM_URI" );
                if( uri != null && uri.length() > 0 ) {
                    if( AudioCacheService.this.cacheStore.contains( uri ) ) {

                        // The item moves to ERROR even when no message is sent. A non-empty
                        // downloader message is forwarded as ERROR_MESSAGE; otherwise the generic
                        // error broadcast with an empty FILE is sent.
                        AudioCacheService.this.cacheStore.putItem( uri, CacheItem.Status.ERROR );
                        String message = intent.getStringExtra( "com.mivorio.dev137436.app280497.extra.ERROR_MESSAGE" );
                        if( message != null && message.length() > 0 ) {

                            Intent reply = new Intent();
                            reply.setAction( "com.mivorio.dev137436.app280497.AudioCache.broadcast.ERROR" );
                            reply.addCategory( Intent.CATEGORY_DEFAULT );
                            reply.putExtra( "com.mivorio.dev137436.app280497.extra.ERROR_MESSAGE", message );
                            sendBroadcast( reply );

                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }
}
