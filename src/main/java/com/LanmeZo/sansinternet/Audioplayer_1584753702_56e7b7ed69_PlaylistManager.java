/*
 * Runs playlist jobs one intent at a time: LOAD reads a saved playlist file, EXPAND adds tracks
 * from string-array resources to the current playlist, and SAVE writes the current playlist to a
 * file. onStartCommand handles CANCEL at once, while the other actions run in onHandleIntent on
 * the IntentService worker thread. Each step records a LoadStatus both in a field and in
 * SharedPreferences, so the static isLoading-style helpers can read progress from other
 * components. Results go out as local broadcasts, and LOAD and EXPAND also replace the static
 * current playlist and notify AudioService.
 */
package com.LanmeZo.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584753702_56e7b7ed69_PlaylistManager extends IntentService {
    /**
     * onHandleIntent picks its branch by comparing the intent's action with these strings; CANCEL
     * has an effect only in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.LanmeZo.sansinternet.Audioplayer_1584753702_56e7b7ed69.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.LanmeZo.sansinternet.Audioplayer_1584753702_56e7b7ed69.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.LanmeZo.sansinternet.Audioplayer_1584753702_56e7b7ed69.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.LanmeZo.sansinternet.Audioplayer_1584753702_56e7b7ed69.PlaylistManager.action.CANCEL";

    /**
     * The same extra keys are used on incoming intents and on outgoing broadcasts, so receivers
     * read, for example, EXTRA_FILENAME from both.
     */
    private static final String EXTRA_STATUS = "com.LanmeZo.sansinternet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.LanmeZo.sansinternet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeZo.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeZo.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These actions are sent only through LocalBroadcastManager, so only receivers in this process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.LanmeZo.sansinternet.Audioplayer_1584753702_56e7b7ed69.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.LanmeZo.sansinternet.Audioplayer_1584753702_56e7b7ed69.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.LanmeZo.sansinternet.Audioplayer_1584753702_56e7b7ed69.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.LanmeZo.sansinternet.Audioplayer_1584753702_56e7b7ed69.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.LanmeZo.sansinternet.Audioplayer_1584753702_56e7b7ed69.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives each service instance: LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast put
     * its name into EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, to true, when a CANCEL intent arrives.
     */
    private volatile boolean cancelled;

    public Audioplayer_1584753702_56e7b7ed69_PlaylistManager() {
        super(Audioplayer_1584753702_56e7b7ed69_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which tests maxAge > 0. An
     * intent without this extra would get DAY_IN_MILLIS instead.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1584753702_56e7b7ed69_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an
     * IOException. Each of these sets a status, except cancel, which leaves it to the caller.
     * Only a fresh load reaches AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        LoadStatus errorStatus = null;

        long now = 0;

        // The new loader replaces the field, so a CANCEL from onStartCommand marks this load and
        // not an earlier one.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                now = System.currentTimeMillis();
                loader.open(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(LoadStatus.ERROR_LOADING);
                    return null;
                }
                else {
                    // For example, with maxAge 86,400,000 (one day) and a file stamped 90,000,000
                    // ms before now, age exceeds maxAge and the load is STALE. A timestamp later
                    // than now gives a negative age and is also treated as stale.
                    long age = now - loader.timestamp;

                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        // exceeds max age
                        setStatus(LoadStatus.STALE);
                        return null;
                    }

                    playlist = loader.readPlaylist(this);

                    // FRESH is stored before AudioService is told, so a status read from inside
                    // that callback already sees FRESH.
                    setStatus(LoadStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException badFilename) {
                errorStatus = LoadStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = LoadStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws if the stored string
     * is not a LoadStatus constant name.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.LanmeZo.sansinternet.Audioplayer_1584753702_56e7b7ed69.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The prefix equals the SharedPreferences file name used by readStatus and saveStatus, plus a
     * trailing dot.
     */
    public static String getPrefix() {
        return "com.LanmeZo.sansinternet.Audioplayer_1584753702_56e7b7ed69.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean validFilename = false;

        // A null playlist, a null filename or an empty filename skips the save and goes straight
        // to ERROR_SAVING plus an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            validFilename = true;
        }

        if (validFilename) {
            setStatus(LoadStatus.SAVING);

            // Replacing the loader field here means onDestroy's check on SAVING is what keeps this
            // save's loader from being marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                setStatus(LoadStatus.SAVED);

                broadcastPlaylistSaved(filename);

                // Returning here skips the ERROR_SAVING path below, which every failed or skipped
                // save reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes memory first and then the shared preferences, so the field and the stored value agree
     * once this returns.
     */
    private void setStatus(LoadStatus value) {
        status = value;

        saveStatus("STATUS", value);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, LoadStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.LanmeZo.sansinternet.Audioplayer_1584753702_56e7b7ed69.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status name comes from the field, so callers call setStatus before this to report the
     * right outcome.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSavingOrExpanding, so both helpers
     * report true during an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast helpers use this manager, so they depend on onCreate having run before any
        // intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, a running or pending loader is left alone; otherwise it is
        // marked CANCELLED, as onStartCommand does.
        if (status != LoadStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread and handles queued intents one at a time,
        // so LOAD, EXPAND and SAVE never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoading reports true for the whole load.
                setStatus(LoadStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // A cancel is checked before the playlist result, so a cancelled load never
                // becomes the current playlist even if a playlist was read.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                } else {
                    // A null result without a cancel carries the status loadPlaylist left, such as
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();

                // EXPAND works on the playlist set by an earlier LOAD or EXPAND; with none it
                // fails as ERROR_EXPANDING and names no playlist.
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                String playlistID = playlist.id;

                Playlist expandedPlaylist = null;

                // A missing extra gives resource id 0, which getStringArray cannot resolve, so the
                // build is skipped and the expand ends as ERROR_EXPANDING.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;

                // The flag is read only when the filename is not the empty string, so an empty
                // filename never triggers a save.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expander gets the source playlist's id and title, and the author,
                        // artwork, description and genre copied below, so only the tracks change.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander != null) {
                            try {
                                String[] files = resources.getStringArray(filesResID);
                                String[] nominalTitles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.genre = playlist.genre;

                                expandedPlaylist = expander.addTracks(files, nominalTitles, descriptions, trackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                // A missing resource id builds nothing: ERROR_EXPANDING.
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // A cancel during addTracks or build takes precedence over any result the expander
                // produced.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (expandedPlaylist != null) {
                    // The order is status EXPANDED, AudioService, current playlist replaced,
                    // broadcast, then the optional save. A save then moves the status on to SAVED
                    // or ERROR_SAVING.
                    setStatus(LoadStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    } else {
                        return;
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its checks pass; setting it here first
                // covers a null playlist or filename until ERROR_SAVING replaces it.
                setStatus(LoadStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here; handle it in onStartCommand (see below)
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL reaches a job already
     * running in onHandleIntent. The loader and expander check their cancel state and stop on
     * their own, and the later onHandleIntent pass over CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                    expander.cancel();
                // stopSelf asks the system to stop this service, which leads to onDestroy and its
                // cancel checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
