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

/**
 * A service that handles all the tasks related to the play lists.
 * Loading, expanding, saving...
 */
public class Audioplayer_1584744247_29cf026618_PlaylistManager extends IntentService {

  /**
   * Action names, broadcast names and the preferences file all share this prefix, so renaming it
   * orphans any status already stored and any receiver filtering on the old names.
   */
  private static final String ACTION_PREFIX = "com.LanmeZo.sansinternet.Audioplayer_1584744247_29cf026618.PlaylistManager.";
  private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
  /**
   * Extras use a different prefix from the actions; senders must build keys from these constants
   * rather than from ACTION_PREFIX.
   */
  private static final String EXTRA_PREFIX = "com.LanmeZo.sansinternet.PlaylistManager.extra.";
  private static final String PREFERENCES_KEY = "com.LanmeZo.sansinternet.Audioplayer_1584744247_29cf026618.PlaylistManager";

  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
  /**
   * Equals 86,400,000; it fits in an int and is widened to long where used as the default max age.
   */
  private static final int MILLISECONDS_IN_A_DAY = 24 * 60 * 60 * 1000;

  private static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_EXPAND_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_EXPAND_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_EXPAND_AND_SAVE = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent uses
   * these on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;
  private volatile LoadStatus status = LoadStatus.UNKNOWN;
  /**
   * Static so the last loaded or expanded playlist survives this service being destroyed between
   * intents.
   */
  private static Playlist loadedPlaylist;

  /**
   * Saves a playlist to the given file.
   * @param playlist The playlist that should be saved.
   * @param filename The filename of the playlist that should be saved.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    // An empty or missing filename is reported as a save error, and the broadcast then carries no
    // filename extra when it is null.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(LoadStatus.SAVING);
    // The loader field is replaced here, so a cancel arriving during the save affects this loader,
    // though onDestroy leaves it alone while the status is SAVING.
    playlistLoader = new Playlist.PlaylistLoader(playlist);

    if (playlistLoader == null) {
      return;
    }

    try {
      playlistLoader.save(this, filename);
      setStatus(LoadStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1584744247_29cf026618_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
    return intent;
  }

  /**
   * Load a playlist from a file and parse it.
   * @param filename String naming the file to get the playlist from
   * @param maxAgeMilliseconds Maximum age of a cached playlist
   * @return Playlist the loaded playlist,
   *         null if it is stale or could not be loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist result = null;

    if (playlistLoader == null) {
      return result;
    }

    try {
      // The time is taken before loading, so a slow load does not make the cached copy look older.
      long now = System.currentTimeMillis();
      playlistLoader.open(this, filename);

      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        if (playlistLoader.hasFailed()) {
          setStatus(LoadStatus.ERROR_LOADING);
        }
        return result;
      } else {
        final long age = now - playlistLoader.timestamp;
        // A negative age means the stored timestamp is in the future; with a positive max age it
        // is treated as stale, like an old one.
        if (maxAgeMilliseconds > 0
            && (age < 0 || age > maxAgeMilliseconds)) {
          setStatus(LoadStatus.STALE);
          return result;
        } else {
          // Status becomes FRESH only after readPlaylist returns, so a failure there leaves
          // LOADING in place until the IOException branch sets ERROR_LOADING.
          result = playlistLoader.readPlaylist(this);
          setStatus(LoadStatus.FRESH);
          AudioService.onPlaylistLoaded(result);
        }
      }
    } catch (FileNotFoundException fex) {
      // Caught before IOException because FileNotFoundException is a subclass; swapping the order
      // would report a missing file as a load error.
      setStatus(LoadStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(LoadStatus.ERROR_LOADING);
    }
    return result;
  }

  /**
   * Helper method to read the current load status from the preferences.
   * @param ctx The context operate in.
   * @return LoadStatus, the current status of playlist management.
   */
  static LoadStatus readStatus(ContextWrapper ctx) {

    LoadStatus result = LoadStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

    // Returns UNKNOWN when nothing was ever saved, so callers never see a default value mistaken
    // for a real status.
    if (prefs == null || !prefs.contains("STATUS")) {
      return result;
    }

    String value = prefs.getString("STATUS", LoadStatus.UNKNOWN.name());
    // valueOf throws IllegalArgumentException if the stored name no longer matches a LoadStatus
    // constant, so renaming enum constants breaks reading older stored values.
    result = LoadStatus.valueOf(value);
    return result;
  }

  /**
   * Get the action prefix
   * @return the prefix of this service's action and broadcast names
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Lets other code replace the shared playlist, which EXPAND and SAVE then act on.
   */
  static void setLoadedPlaylist(Playlist value) {
    loadedPlaylist = value;
  }

  public Audioplayer_1584744247_29cf026618_PlaylistManager() {
    // The name given to IntentService labels its worker thread.
    super("Audioplayer_1584744247_29cf026618_PlaylistManager");
  }

  /**
   * Retrieve the last playlist that was loaded by this service.
   * @return Playlist last playlist loaded
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Check if we are expanding the current playlist.
   * @param ctx The context operate in.
   * @return boolean true, if we are expanding.
   */
  static boolean isExpanding(ContextWrapper ctx) {
    // These checks read the persisted status, so they work from any component without a bound
    // service, but reflect only the last value committed.
    return readStatus(ctx) == LoadStatus.EXPANDING;
  }

  /**
   * Check if we are loading or expanding a playlist.
   * @param ctx The context operate in.
   * @return boolean true, if we are loading or expanding.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    LoadStatus status = readStatus(ctx);

    return status == LoadStatus.LOADING
          || status == LoadStatus.EXPANDING;
  }

  /**
   * Check if we are saving or expanding a playlist.
   * @param ctx The context operate in.
   * @return boolean true, if we are saving or expanding.
   */
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    LoadStatus status = readStatus(ctx);

    return status == LoadStatus.SAVING
        || status == LoadStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Don't stop the loader while the playlist is being saved.
    if (status != LoadStatus.SAVING && playlistLoader != null
        && (playlistLoader.isRunning() || playlistLoader.isPending())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null
        && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

	  if (intent == null){
		  return;  
	  }
    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(LoadStatus.LOADING);
      // Status becomes LOADING before the filename is checked, so an invalid request briefly
      // reports LOADING before ERROR_LOADING.
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      Playlist playlist = null;
      Intent broadcastIntent;
      long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
          MILLISECONDS_IN_A_DAY);

      if (filename == null || "".equals(filename)) {
        setStatus(LoadStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      playlist = loadPlaylist(filename, maxAgeMilliseconds);

      // If we are cancelled, don't broadcast we loaded the list.
      if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
          || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
        setStatus(LoadStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (playlist == null) {
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver tells stale, missing and failed loads apart only by this status name.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        
        return;
      }

      if (playlist != null) {
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced only on a successful load; failed or stale loads keep
        // the previous one.
        loadedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      Intent broadcastIntent;

      setStatus(LoadStatus.EXPANDING);
      String[] fileEntries = null;
      String[] titleEntries = null;
      String[] descriptionEntries = null;
      String[] trackTypeEntries = null;
      // Expansion always works on the last loaded playlist; a LOAD must succeed first or this
      // reports ERROR_EXPANDING.
      Playlist playlist = loadedPlaylist;
      String origId = "";
      Playlist expandedPlaylist = null;

      if (playlist == null) {
        setStatus(LoadStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      origId = playlist.id;

      // A missing resource id defaults to 0, which getStringArray rejects with
      // Resources.NotFoundException, so all four ids must be sent.
      int filesResId = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saving is skipped for an empty filename, but a null filename still passes here and fails
      // later in savePlaylist.
      boolean saveAfterExpanding = "".equals(filename) ? false
                                                        : intent.getBooleanExtra(EXTRA_EXPAND_AND_SAVE, false);

      if (cancelled) {
        setStatus(LoadStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      } else if (playlist != null) {
        Resources resources = getResources();

        if (resources != null) {
          this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

          if (playlistExpander != null) {
            try {
              fileEntries = resources.getStringArray(filesResId);
              titleEntries = resources.getStringArray(titlesResId);
              descriptionEntries = resources.getStringArray(descriptionsResId);
              trackTypeEntries = resources.getStringArray(trackTypesResId);

              // Metadata is copied from the source playlist so the expanded playlist keeps the same
              // author, category, description and language.
              playlistExpander.author = playlist.author;
              playlistExpander.category = playlist.category;
              playlistExpander.description = playlist.description;
              playlistExpander.language = playlist.language;

              expandedPlaylist = playlistExpander.addTracks(fileEntries, titleEntries, descriptionEntries, trackTypeEntries).build();
            } catch (Resources.NotFoundException e) {
              // A missing resource id builds nothing: ERROR_EXPANDING.
              e.printStackTrace();
            }
          }
        }
      }

      if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
        setStatus(LoadStatus.CANCELLED_EXPANDING);
        broadcastError(null, origId);
        return;
      }

      if (expandedPlaylist != null) {
        setStatus(LoadStatus.EXPANDED);

        AudioService.onPlaylistExpanded(expandedPlaylist);
      } else {
        setStatus(LoadStatus.ERROR_EXPANDING);
        broadcastError(null, origId);
        return;
      }

      if (expandedPlaylist != null) {
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = expandedPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }

      // The save runs on the same worker thread after the EXPANDED broadcast, so receivers hear of
      // the expansion before the save finishes.
      if (saveAfterExpanding) {
        savePlaylist(expandedPlaylist, filename);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(LoadStatus.SAVING);
      Playlist playlist = loadedPlaylist;
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here, on the main thread, because queued intents wait for the current one
    // to finish in onHandleIntent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Flag the cancellation and stop a running loader or expander.
      cancelled = true;

      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }

      // stopSelf leads to onDestroy, which also cancels a pending loader or expander.
      stopSelf();
    }

    // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Sets the status of the loading process for querying.
   *
   * @param status LoadStatus
   */
  private void setStatus(LoadStatus status) {
    // The field is set before the preference so broadcasts built right after carry the new status.
    this.status = status;
    this.saveStatus("STATUS", status);
  }

  /**
   * Broadcast that a playlist on disk has been saved
   * @param filename The filename of the playlist that was saved.
   */
  private void broadcastPlaylistSaved(String filename) {

    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Save data in preferences
   *
   * @param namespace The preference key of the data.
   * @param status The data to be saved.
   */
  private void saveStatus(String namespace, LoadStatus status) {

    SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

    if (prefs == null) {
      return;
    }

    SharedPreferences.Editor editor = prefs.edit();

    if (editor == null) {
      return;
    }

    editor.putString(namespace, status.name());
    // commit writes synchronously, so the readStatus helpers see the new value as soon as this
    // returns.
    editor.commit();
  }

  /**
   * Broadcast the error/cancelled event. This is the same for all errors and
   * for cancelling; the current status is sent along as an extra.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers must read this status extra to tell which operation failed or was cancelled, since
    // the action is shared.
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
