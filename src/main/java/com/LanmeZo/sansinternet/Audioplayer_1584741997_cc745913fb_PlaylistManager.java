/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one queued
 * intent at a time and reporting each outcome as a local broadcast. The playlist in use sits in a
 * static field, so an expand or save works on whatever the last successful load or expand
 * produced, and other components read it back through getCurrentPlaylist. Every status change goes
 * both to a volatile field and to SharedPreferences, so other code can query progress through
 * readStatus without a service instance. A cancel is caught in onStartCommand on the main thread,
 * where it raises a flag and cancels the active loader or expander; onHandleIntent checks these
 * before trusting a result.
 */
package com.LanmeZo.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584741997_cc745913fb_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and thread; it is replaced after a successful load
     * or expand, before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent uses it on the worker thread; savePlaylist also stores its save loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The last status set; broadcastError and the not-loaded broadcast send its name as
     * EXTRA_STATUS, so it must be set before either is sent.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only in onStartCommand; the load branch checks it after loading, and the expand branch
     * checks it before building anything.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;

    /**
     * All action and broadcast strings start with the prefix returned by getActionPrefix; the
     * extras below use a different prefix.
     */
    private static final String ACTION_LOAD = "com.LanmeZo.sansinternet.Audioplayer_1584741997_cc745913fb.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.LanmeZo.sansinternet.Audioplayer_1584741997_cc745913fb.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.LanmeZo.sansinternet.Audioplayer_1584741997_cc745913fb.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.LanmeZo.sansinternet.Audioplayer_1584741997_cc745913fb.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.LanmeZo.sansinternet.Audioplayer_1584741997_cc745913fb.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.LanmeZo.sansinternet.Audioplayer_1584741997_cc745913fb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.LanmeZo.sansinternet.Audioplayer_1584741997_cc745913fb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.LanmeZo.sansinternet.Audioplayer_1584741997_cc745913fb.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.LanmeZo.sansinternet.Audioplayer_1584741997_cc745913fb.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.LanmeZo.sansinternet.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeZo.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeZo.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.LanmeZo.sansinternet.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the preferences file; the SP_STATUS key holds a LoadStatus name as a string.
     */
    static final String SP_PREFIX = "com.LanmeZo.sansinternet.Audioplayer_1584741997_cc745913fb.PlaylistManager";
    static final String SP_STATUS = "STATUS";

    public Audioplayer_1584741997_cc745913fb_PlaylistManager() {
        super("Audioplayer_1584741997_cc745913fb_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which turns off the staleness test in loadPlaylist; an intent with no
     * such extra would fall back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584741997_cc745913fb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any context; the
     * value is whatever was last written, even by an earlier run.
     */
    static boolean isExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while SAVING because savePlaylist keeps its save loader in the same
     * field; the expander is cancelled in any status.
     */
    @Override
    public void onDestroy() {
        // cancel the loading/expanding
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, applies only when
                // the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A null or empty filename fails at once with ERROR_LOADING; with null, the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over the result: even if loadPlaylist already set FRESH and
                // notified AudioService, the status becomes CANCELLED_LOADING and an error is
                // broadcast.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // cancel requested?
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    // load succeeded
                    // now broadcast this news, but only if playlist is not null
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before sending, so a receiver calling
                        // getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // load failed or playlist is not fresh
                    // now broadcast this news
                    Intent intent2 = new Intent();
                    // Here the status explains the null result, for example STALE, NOT_FOUND or
                    // ERROR_LOADING as set by loadPlaylist, so receivers can tell a stale file
                    // from a missing one.
                    intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                final Playlist basePlaylist = getCurrentPlaylist();
                // Expanding needs a playlist already loaded or expanded; without one it fails with
                // ERROR_EXPANDING and no playlist id.
                if (basePlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String basePlaylistId = basePlaylist.id;
                // Missing resource ids default to 0; getStringArray(0) throws
                // Resources.NotFoundException, which leaves newPlaylist null and ends in
                // ERROR_EXPANDING.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, since "" does not equal null, but savePlaylist
                // then rejects it with ERROR_SAVING and an error broadcast.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if (cancelRequested) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander keeps the base playlist's id and title and copies its
                        // description, language, author and artwork before adding the new tracks.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            try {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.description = basePlaylist.description;
                                expander.language = basePlaylist.language;
                                expander.author = basePlaylist.author;
                                expander.artwork = basePlaylist.artwork;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                // A missing resource id builds nothing: ERROR_EXPANDING.
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // A cancel through onStartCommand during addTracks is caught here, before the
                // built playlist is used.
                if (expander != null && expander.isCancelled()) {
                    // cancel requested?
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (newPlaylist != null) {
                    // expand succeeded
                    setStatus(LoadStatus.EXPANDED);
                    // notify the audio service about the expanded playlist
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // now broadcast this news, but only if playlist is not null
                    if (newPlaylist != null) {
                        // AudioService has already been handed the expanded playlist; the static
                        // current playlist is then replaced, and the broadcast carries its id.
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    // Saving runs in the same worker pass, so the status moves from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING before the next intent runs.
                    if (saveAfterExpanding) {
                        // save after expanding
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // expand failed
                    // now broadcast this news
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and itself rejects a null current playlist or a
                // null or empty filename.
                setStatus(LoadStatus.SAVING);
                final Playlist basePlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(basePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // this action is handled from onStartCommand
            }
        }

    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches a load or expand already
     * running instead of waiting behind it in the queue; the cancel intent is still passed on and
     * queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // ask for cancel
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels the loader or expander
                // again if either is still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file opens and is fresh enough. For example, with maxAge
     * 86,400,000 and a file timestamp 90,000,000 ms before now, age 90,000,000 exceeds maxAge, so
     * the status becomes STALE and null is returned without reading tracks. A timestamp later than
     * now gives a negative age and is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // now actually load the playlist
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        // playlist is not stale
                        playlist = loader.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told on the worker thread, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // the playlist file was not found
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        // now broadcast this news
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when not null, so receivers must allow
     * for them being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        // now broadcast this news
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // The new loader wraps the playlist to be written and replaces the loader field, which is
        // why onDestroy skips cancelling the loader while SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            // Only an IOException from save is caught; the error broadcast carries the filename so
            // receivers know which save failed.
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Receivers can match any action or broadcast of this service by this prefix.
     */
    public static String getActionPrefix() {
        return "com.LanmeZo.sansinternet.Audioplayer_1584741997_cc745913fb.PlaylistManager.";
    }

    /**
     * Keeps the field and the persisted copy in step; commit writes synchronously, so a readStatus
     * right after sees the new value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(SP_STATUS, status);
    }

    private void saveStatus(String key, LoadStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(SP_PREFIX, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever saved; valueOf throws IllegalArgumentException if
     * the stored string is not a LoadStatus name.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(SP_PREFIX, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(SP_STATUS)) {
                status = LoadStatus.valueOf(sharedPref.getString(SP_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

}
