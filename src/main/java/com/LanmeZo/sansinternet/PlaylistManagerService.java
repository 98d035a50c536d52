/*
 * Loads, expands and saves one shared playlist on the worker thread of an IntentService, chosen by
 * LOAD, EXPAND, SAVE or CANCEL actions built on a fixed prefix. Each step records a LoadStatus
 * both in a volatile field and in private shared preferences, so other components can poll it
 * through the static readStatus helpers, and each outcome goes out as a local broadcast. EXPAND
 * and SAVE work on the static currentPlaylist, which a successful LOAD or EXPAND replaces, so they
 * rely on an earlier load or on setCurrentPlaylist. CANCEL is acted on in onStartCommand on the
 * main thread, because onHandleIntent handles queued intents one at a time.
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

public class PlaylistManagerService extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set on the main thread by CANCEL and read by the worker; once true it stays true for the
     * life of this service instance.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;
    /**
     * Static, so the last loaded or expanded playlist outlives the service instance and is shared
     * with the static accessors below.
     */
    private static Playlist currentPlaylist = null;

    public PlaylistManagerService() {
        super("Audioplayer_1584748536_39cbfb0edf_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Results are reported to the rest of the app through local broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so destroying the service does not mark
        // a save in progress as cancelled.
        if (status != LoadStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The prefix ends with a dot; storeStatus and readStatus drop that dot to form the shared
     * preferences name.
     */
    public static String getActionPrefix() {
        return "com.LanmeZo.sansinternet." +
                "Audioplayer_1584748536_39cbfb0edf" + ".PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(PlaylistManagerService.getActionPrefix() + "action.LOAD",
                null, context, PlaylistManagerService.class);
        loadIntent.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns the age check off in loadPlaylist; an intent that lacks this extra
        // gets one day instead.
        loadIntent.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    private void setStatus(final LoadStatus setStatus) {
        status = setStatus;
        storeStatus("STATUS", setStatus);
    }

    private void storeStatus(final String statusKey, final LoadStatus thisStatus) {
        // Must match the name readStatus builds, or the polling helpers would never see the stored
        // status.
        final SharedPreferences sharedPref = this.getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
            if (sharedPrefEdit != null) {
                sharedPrefEdit.putString(statusKey, thisStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // written before the next step runs.
                sharedPrefEdit.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file opens and is young enough; in every other case it
     * returns null with the status saying why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so age is measured from when the load started.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // Example: with maxAge 86,400,000 (one day) and a timestamp two days old, age
                    // is 172,800,000, which exceeds maxAge, so the result is STALE and null. A
                    // timestamp in the future gives a negative age and is STALE too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);
            // Replacing playlistLoader lets a CANCEL or onDestroy reach the loader that is doing
            // this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * A stored string that is not a LoadStatus constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static LoadStatus readStatus(final ContextWrapper contextWrapper) {
        LoadStatus usStatus = LoadStatus.UNKNOWN;
        final SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PlaylistManagerService.getActionPrefix().substring(0,
                PlaylistManagerService.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            usStatus = LoadStatus.valueOf(sharedPref.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return usStatus;
    }

    /**
     * These helpers read the persisted status, not the field, so any component with a context can
     * call them without a service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final LoadStatus usStatus = readStatus(context);
        return usStatus == LoadStatus.LOADING || usStatus == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final LoadStatus usStatus = readStatus(context);
        return usStatus == LoadStatus.SAVING || usStatus == LoadStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent playlistSaved = new Intent();
        playlistSaved.setAction(PlaylistManagerService.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(playlistSaved);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent error = new Intent();
        error.setAction(PlaylistManagerService.getActionPrefix() + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which failure happened from the current status name; filename and
        // playlist id are added only when non-null.
        error.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent.
                final long maxAge = intent.getLongExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any cancellation flag takes precedence over a loaded playlist, and the load
                    // is reported as CANCELLED_LOADING.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                playlistLoaded.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.FILENAME", filename);
                                playlistLoaded.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(playlistLoaded);
                            }
                        } else {
                            final Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example STALE
                            // or NOT_FOUND.
                            playlistNotLoaded.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.STATUS", status.name());
                            playlistNotLoaded.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(playlistNotLoaded);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // A local snapshot, so a setCurrentPlaylist call during expansion does not change
                // the playlist being expanded.
                final Playlist initialPlaylist = currentPlaylist;
                if (initialPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = initialPlaylist.id;
                    // Missing ids default to 0, which makes getStringArray throw
                    // NotFoundException, leaving playlist null and ending in ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // passes this check and then savePlaylist reports ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylist.id);
                        return;
                    } else if (initialPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id, title,
                            // description, artwork, author and tracks, then appends the four
                            // parallel resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
                            if (playlistExpander != null) {
                                try {
                                    final String[] featureUrls = resources.getStringArray(filesResId);
                                    final String[] featureTitles = resources.getStringArray(titlesResId);
                                    final String[] featureDescriptions = resources.getStringArray(descriptionsResId);
                                    final String[] featureTrackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = initialPlaylist.description;
                                    playlistExpander.artwork = initialPlaylist.artwork;
                                    playlistExpander.author = initialPlaylist.author;
                                    playlistExpander.tracks = initialPlaylist.tracks;
                                    playlist = playlistExpander.addTracks(featureUrls, featureTitles, featureDescriptions,
                                            featureTrackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // A missing resource id builds nothing: ERROR_EXPANDING.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A cancellation during addTracks or build takes precedence over a playlist
                    // that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService gets the expanded playlist before listeners receive the
                        // PLAYLIST_EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpanded.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistExpanded);
                        }
                        // The save runs after the EXPANDED broadcast, moving the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (save) {
                            // Save the playlist here.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again or, for a null playlist or empty filename,
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is implemented via onStartCommand, so nothing is required here.
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can mark a load or
        // expansion that is running as cancelled.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service once the running job returns; the intent is still
                // queued by super, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static accessors for the same playlist that EXPAND and SAVE use.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
