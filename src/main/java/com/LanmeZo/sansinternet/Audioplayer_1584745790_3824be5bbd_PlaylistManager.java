/*
 * Runs playlist loading, expanding and saving as an IntentService, handling one queued intent at a
 * time on a worker thread and reporting each outcome through local broadcasts. Every step records
 * a LoadStatus both in a volatile field and in private SharedPreferences, so static helpers can
 * read the latest status without a service instance. A successful load or expand replaces the
 * static current playlist, which a later SAVE intent writes back to a file. Cancel intents are
 * handled in onStartCommand on the calling thread, where they flag the loader and expander that
 * the worker thread is using.
 */
package com.LanmeZo.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager can be used to manage all the ongoing IO for a specific Playlist.
 * This includes loading, file-expanding and saving of Playlists.
 */
public class Audioplayer_1584745790_3824be5bbd_PlaylistManager extends IntentService {

    /**
     * Worker objects for the current job; volatile because onStartCommand and onDestroy read and
     * cancel them from the main thread while onHandleIntent assigns and uses them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every instance of this service and outlives a single start/stop
     * cycle of the service.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent; checked by onHandleIntent after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it into
     * EXTRA_STATUS, so it must be set before they run.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN; 
    private LocalBroadcastManager broadcastManager;
    /**
     * Prefix of every action and broadcast name; the extra keys below use a different prefix.
     */
    static final String PACKAGE_PREFIX = "com.LanmeZo.sansinternet.Audioplayer_1584745790_3824be5bbd.PlaylistManager.";
    
    /**
     * Lets code outside the package build matching broadcast action names for receivers.
     */
    public static String getPackagePrefix() {
    	return PACKAGE_PREFIX;
    }
    static final String ACTION_LOAD = PACKAGE_PREFIX+"action.LOAD";
    static final String ACTION_SAVE = PACKAGE_PREFIX+"action.SAVE";
    static final String ACTION_EXPAND = PACKAGE_PREFIX+"action.EXPAND";
    static final String ACTION_CANCEL = PACKAGE_PREFIX+"action.CANCEL";
	
    static final String EXTRA_FILENAME = "com.LanmeZo.sansinternet.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeZo.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.LanmeZo.sansinternet.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeZo.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	

    /**
     * @return a new Intent to be used to start the PlaylistManager service
     * to load a new Playlist.
     * @param playlistFileName filename of the Playlist file 
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent retval = new Intent(ACTION_LOAD, null, context, Audioplayer_1584745790_3824be5bbd_PlaylistManager.class);
        retval.putExtra(EXTRA_FILENAME, playlistFileName);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra the
        // one-day default would apply.
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return retval;
    }
    
    /**
     * @return the current playlist status
     * @param wrapper Context
     */
    static LoadStatus getStatus(ContextWrapper wrapper) {
        // Falls back to UNKNOWN when no status has been stored yet.
        LoadStatus retval = LoadStatus.UNKNOWN;
        
        SharedPreferences prefs = 
            wrapper.getSharedPreferences("com.LanmeZo.sansinternet.Audioplayer_1584745790_3824be5bbd.PlaylistManager", 
                                         MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Reads the name written by saveStatus via status.name(); valueOf needs that exact
            // constant name.
            retval = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return retval;
    }
    
    private void setStatus(LoadStatus status) {
        // Both copies are updated: the field for this instance's broadcasts, the preference for
        // the static readers.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Get the current Playlist loaded into memory.
     * You should only read this field, do not modify.
     * @return currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Set the given Playlist as the current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == LoadStatus.EXPANDING;
    }
    public Audioplayer_1584745790_3824be5bbd_PlaylistManager(){
        super("Audioplayer_1584745790_3824be5bbd_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled here, so a save already in progress is not
        // flagged as cancelled by onDestroy.
        if (status != LoadStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        // Receivers distinguish outcomes by action; status and whichever of filename or playlist
        // id is known go along as extras.
        broadcast.setAction(PACKAGE_PREFIX+"broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.LanmeZo.sansinternet.Audioplayer_1584745790_3824be5bbd.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // returns already sees the new value.
                ed.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PACKAGE_PREFIX+"broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null or empty filename, and an IOException from save all fall through
        // to ERROR_SAVING; only a completed save returns early with SAVED.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // first, create a PlaylistLoader instance
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            // then call the save method
            try {
                loader.save(this,filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        // Reached for invalid input and after a failed save; the error broadcast carries the
        // filename but no playlist id.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Load the Playlist from given file.
     * The loaded Playlist should not be older than maxTimeDiffMilliSecs;
     * a value of 0 or less skips this check.
     * @param fileName filename of the Playlist file
     * @param maxTimeDiffMilliSecs maximum accepted age of the Playlist
     * @return the loaded Playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String fileName, long maxTimeDiffMilliSecs) {
        Playlist retval = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so the time spent in open does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the stored playlist, measured from the timestamp the loader read from
                    // the file.
                    long loadedPlTimeDiffMs = now - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example: with
                    // a maximum of 86,400,000 ms and a file written 90,000,000 ms ago, the age
                    // exceeds the limit, the status becomes STALE and null is returned.
                    if (maxTimeDiffMilliSecs > 0
                            && (loadedPlTimeDiffMs < 0 || loadedPlTimeDiffMs > maxTimeDiffMilliSecs)) {
                        setStatus(LoadStatus.STALE);
                        return retval;
                    }
                    else {
                        retval = loader.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // The audio service receives the playlist here, before onHandleIntent
                        // makes it the current playlist.
                        AudioService.onPlaylistLoaded(retval);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return retval;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding returns true for the whole
                // duration of the request.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxTimeDiffMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist runs on this worker thread and blocks until the file is opened and
                // read.
                Playlist loadedPlaylist = this.loadPlaylist(filename, maxTimeDiffMs);
                // A cancel that arrived during loading overrides whatever status loadPlaylist set,
                // even if a playlist was read.
                if (cancelled 
                        || (loader != null && loader.isCancelled()) 
                        || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PACKAGE_PREFIX+"broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(loadedPlaylist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        // Receivers can match the id to a later EXPAND or SAVE result.
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PACKAGE_PREFIX+"broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // expand the current Playlist with the tracks from the given resource arrays
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String plid = null;
                if (playlist != null) {
                    plid = playlist.id; 
                    // Missing resource ids default to 0; getStringArray then throws
                    // NotFoundException, which is caught below and leads to ERROR_EXPANDING.
                    final int filesArrId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descArrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here; with a null filename and the
                    // save flag set, savePlaylist runs and reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts with the source playlist's id and title, and the
                            // fields set next copy its remaining metadata.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                try {
                                    final String[] filesArr = resources.getStringArray(filesArrId);
                                    final String[] titlesArr = resources.getStringArray(titlesArrId);
                                    final String[] descArr = resources.getStringArray(descArrId);
                                    final String[] trackTypeArr = resources.getStringArray(trackTypesArrId);
                                    // Local copy, so the calls below keep using this expander even
                                    // if the field is reassigned.
                                    final Playlist.PlaylistExpander currentExpander = expander;
                                    currentExpander.author = playlist.author;
                                    currentExpander.artwork = playlist.artwork;
                                    currentExpander.description = playlist.description;
                                    currentExpander.category = playlist.category;
    
                                    // The four arrays are passed in matching order: files, titles,
                                    // descriptions, track types.
                                    expandedPlaylist = currentExpander.addTracks(filesArr, titlesArr, descArr, trackTypeArr).build();
                                } catch (Resources.NotFoundException e) {
                                    // A missing resource id builds nothing: ERROR_EXPANDING.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A cancel delivered while addTracks was running takes precedence over a built
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // The expanded playlist is passed to the audio service before it
                        // replaces the current one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
    
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PACKAGE_PREFIX+"broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the expanded one.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
    
                        // Saving comes after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING, and the saved broadcast follows
                        // the expanded one.
                        if (saveAfter) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, plid);
                    }
                }
                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // this will be handled by onStartCommand;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread while onHandleIntent may still be busy with an earlier intent,
        // so a cancel reaches the job already in progress rather than waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service once the queued intents are done; onDestroy then also cancels
                // any pending loader or expander.
                stopSelf();
            }
        }

        // The super call still queues the intent, so CANCEL intents also reach onHandleIntent,
        // which does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @return true if the Playlist is currently loading or being expanded;
     * returns false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Uses the persisted status, so the result reflects the last stored value, not whether the
        // service is running.
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING
                || status == LoadStatus.EXPANDING;
    }

    /**
     * @return true if the Playlist is currently saving or being expanded;
     * returns false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // Like isLoadingOrExpanding, but true for SAVING or EXPANDING; a SAVING status left by
        // ACTION_SAVE or a save after expanding both count.
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING
                || status == LoadStatus.EXPANDING;
    }
}
