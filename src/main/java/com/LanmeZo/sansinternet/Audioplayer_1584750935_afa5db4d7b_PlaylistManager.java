/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, and
 * reports each step two ways: as a LoadStatus stored in private SharedPreferences and as local
 * broadcasts. onHandleIntent picks the work from the intent action. Loading opens the file through
 * a PlaylistLoader and checks its age before reading it. Expanding builds a new playlist from the
 * static currentPlaylist plus four string-array resources through a PlaylistExpander, and can then
 * save it; saving writes currentPlaylist. Cancel requests are handled in onStartCommand on the
 * main thread, which sets volatile flags and cancels the active loader or expander; onHandleIntent
 * checks these after its work returns.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1584750935_afa5db4d7b_PlaylistManager extends IntentService {

	/**
	 * Every broadcast action is this prefix plus ERROR, PLAYLIST_SAVED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_LOADED or PLAYLIST_EXPANDED, so receivers must register for those full strings.
	 */
	private static final String BROADCAST_BASE_ACTION_NAME = "com.LanmeZo.sansinternet.Audioplayer_1584750935_afa5db4d7b.PlaylistManager.broadcast.";
	
	/**
	 * Static, so it outlives a service instance; it is set only after a successful load or expand,
	 * and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	/**
	 * Only set to true, by a cancel request, and never reset in this class, so it stays set for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds whichever loader was created last, by loading or by saving, so cancellation targets
	 * the current one.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;
	
    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist; an intent without this extra
        // gets the one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584750935_afa5db4d7b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    private static final String ACTION_LOAD = "com.LanmeZo.sansinternet.Audioplayer_1584750935_afa5db4d7b.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.LanmeZo.sansinternet.Audioplayer_1584750935_afa5db4d7b.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.LanmeZo.sansinternet.Audioplayer_1584750935_afa5db4d7b.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.LanmeZo.sansinternet.Audioplayer_1584750935_afa5db4d7b.PlaylistManager.action.CANCEL";

    /**
     * Returns the leading part of the action and broadcast names above, for callers that build
     * those names.
     */
    public static  String getPackagePrefix() {
    	return "com.LanmeZo.sansinternet.Audioplayer_1584750935_afa5db4d7b.PlaylistManager.";
    }
    
    /**
     * The extra keys use a shorter prefix than the actions, so they must be matched as exact
     * strings.
     */
    private static final String EXTRA_FILENAME = "com.LanmeZo.sansinternet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.LanmeZo.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanmeZo.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanmeZo.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.LanmeZo.sansinternet.PlaylistManager.extra.STATUS";


    /**
     * The status lives in this private preference file under STATUS, so other components can query
     * it through readStatus without talking to the service.
     */
    private static final String PREFERENCES_NAME = "com.LanmeZo.sansinternet.Audioplayer_1584750935_afa5db4d7b.PlaylistManager";

    private static final String STATUS = "STATUS";


	/**
	 * IntentService needs a no-argument constructor; the string names the worker thread.
	 */
	public Audioplayer_1584750935_afa5db4d7b_PlaylistManager() {
        super("Audioplayer_1584750935_afa5db4d7b_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Copying the volatile fields into locals makes the check and the cancel act on the same
		// object.
		LoadStatus status = this.status;
		// While saving, the loader is not marked cancelled, so an ongoing save is left to finish.
		if (status != LoadStatus.SAVING) {
			Playlist.PlaylistLoader loader = playlistLoader;
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// The loader is cancelled by writing its state field directly, while the expander
				// has its own cancel method.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		Playlist.PlaylistExpander expander = playlistExpander;
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String fileName, String playlistId) {
        // Broadcast error
        Intent i = new Intent();
        i.setAction(BROADCAST_BASE_ACTION_NAME+"ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
        	i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Returns null unless the file opens and passes the age check. Example: maxAge 86,400,000 and
	 * a timestamp two days old give an age of 172,800,000, which is greater, so the status becomes
	 * STALE and null is returned. A negative age, meaning a timestamp in the future, is also
	 * stale, and a maxAge of 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
	    playlistLoader = new Playlist.PlaylistLoader();
	    if (playlistLoader != null) {
	    	try {
	    		// The time is taken before open, so the time spent opening does not count toward
	    		// the age.
	    		long now = System.currentTimeMillis();
	    		playlistLoader.open(this, filename);
	            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
	            	// Do not process result.
	            	if (playlistLoader.hasFailed()) {
	            		setStatus(LoadStatus.ERROR_LOADING);
	            	}
	            	// A cancelled loader leaves the status at LOADING here; onHandleIntent then
	            	// sets CANCELLED_LOADING.
	            	return playlist;
	            }
	    		long ageMilliSecs = now - playlistLoader.timestamp;
	    		if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
	    			setStatus(LoadStatus.STALE);
	    		} else {
	        		playlist = playlistLoader.readPlaylist(this);
	        		setStatus(LoadStatus.FRESH);
	        		// AudioService is told about the playlist before onHandleIntent sends the
	        		// PLAYLIST_LOADED broadcast.
	        		AudioService.onPlaylistLoaded(playlist);
	    		}
				return playlist;
		    } catch (FileNotFoundException e) {
		        // FileNotFoundException is a subclass of IOException, so it has to be caught first
		        // for NOT_FOUND to be set.
		        setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		        setStatus(LoadStatus.ERROR_LOADING);
	        }
	    }
	    return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored text is not a LoadStatus name.
	 */
	static LoadStatus readStatus(ContextWrapper c) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences p = c.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (p != null && p.contains(STATUS)) {
			status = LoadStatus.valueOf(p.getString(STATUS, LoadStatus.UNKNOWN.name())); 
		}
		return status;
	}

	/**
	 * commit writes synchronously, so the status is on disk before the broadcast that follows it.
	 */
	private void saveStatus(String key, LoadStatus status) {
		SharedPreferences p = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString(key, status.name());
				e.commit();
			}
		}
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * ERROR broadcast; only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
		    setStatus(LoadStatus.SAVING);
		    // Replacing playlistLoader lets onStartCommand cancel this save, while onDestroy
		    // leaves it alone because the status is SAVING.
		    playlistLoader = new Playlist.PlaylistLoader(playlist);
		    if (playlistLoader != null) {
		    	try {
				    playlistLoader.save(this, filename);
				    setStatus(LoadStatus.SAVED);
				    broadcastPlaylistSaved(filename);
				    return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	    }
	    setStatus(LoadStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, so the field and the stored value stay the same.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
        i.setAction(BROADCAST_BASE_ACTION_NAME+"PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents one at a time on its worker thread, so these actions
        // never overlap; a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // Default is 1 day.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                	// The expander field may still hold one from an earlier expand, so its
                	// cancelled state also turns a load into CANCELLED_LOADING.
                	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                	} else {
	                    // Broadcast playlist load feedback
	                    if (playlist == null) {
	                        // Broadcast playlist not loaded
	                        Intent i = new Intent();
	                        i.setAction(BROADCAST_BASE_ACTION_NAME+"PLAYLIST_NOT_LOADED");
	                        i.addCategory(Intent.CATEGORY_DEFAULT);
	                        i.putExtra(EXTRA_STATUS, status.name());
	                        i.putExtra(EXTRA_FILENAME, filename);
	                        broadcastManager.sendBroadcast(i);                    	
	                    } else {
	                        // Broadcast playlist loaded
	                        Intent i = new Intent();
	                        i.setAction(BROADCAST_BASE_ACTION_NAME+"PLAYLIST_LOADED");
	                        i.addCategory(Intent.CATEGORY_DEFAULT);
	                        // currentPlaylist is set before the broadcast, so receivers calling
	                        // getCurrentPlaylist already see the new playlist.
	                        setCurrentPlaylist(playlist);
	                        i.putExtra(EXTRA_FILENAME, filename);
	                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(i);
	                    }
               	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(LoadStatus.EXPANDING);
            	Playlist playlist = null;
            	// Reads the static field once, so the rest of this branch uses one playlist even
            	// if it is replaced meanwhile.
            	Playlist basePlaylist = currentPlaylist;
            	if (basePlaylist != null) {
	            	String basePlaylistId = basePlaylist.id;
	            	String filename = null;
	            	boolean saveAfterExpanding = false;
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               		filename = intent.getStringExtra(EXTRA_FILENAME);
               		// Only an empty filename turns saving off; a null filename still lets saving
               		// go ahead, and savePlaylist then reports ERROR_SAVING.
               		saveAfterExpanding = ("".equals(filename) ? false :
               			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            		if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
            		} else if (basePlaylist != null) {
            			Resources resources = this.getResources();
            	    	if (resources != null) {
            	    		// The expander takes the id and title from the base playlist; the
            	    		// other metadata is copied onto it before the tracks are added.
            	    		playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
            	    		if (playlistExpander != null) {
								try {
									String[] fileNames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
					            	playlistExpander.description = basePlaylist.description;
					            	playlistExpander.genre = basePlaylist.genre;
					            	playlistExpander.author = basePlaylist.author;  			
					            	playlistExpander.artwork = basePlaylist.artwork;
									playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// A missing resource id builds nothing: ERROR_EXPANDING.
									e.printStackTrace();
								}
	            	    	}
                        }
            		}
                	// Cancellation is checked before success, so an expansion that was cancelled
                	// after building a playlist is still reported as cancelled.
                	if (playlistExpander != null && playlistExpander.isCancelled()) {
                		// Expansion was cancelled.
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                	} else if (playlist != null) {
                		// Playlist was expanded successfully.
                        setStatus(LoadStatus.EXPANDED);
                		AudioService.onPlaylistExpanded(playlist);
                        // Broadcast playlist expanded
                        Intent i = new Intent();
                        i.setAction(BROADCAST_BASE_ACTION_NAME+"PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                		if (saveAfterExpanding) {
	                		// Saving follows the expanded broadcast, so the status moves from
	                		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	                		savePlaylist(playlist, filename);
	                	}
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
            	} else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // There is no playlist id available.
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// If currentPlaylist is null or the filename is empty, savePlaylist goes straight
            	// from this SAVING to ERROR_SAVING.
            	setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// This doesn't do anything at the moment.
            	// The start command takes care of cancelling.
            }
        }
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1584750935_afa5db4d7b_PlaylistManager.currentPlaylist = playlist;
	}

    /**
     * These read the stored status rather than the field, so the answer is the last value written,
     * which stays in place after the service ends.
     */
    static boolean isExpanding(ContextWrapper c) {
    	return readStatus(c) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		LoadStatus status = readStatus(c);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		LoadStatus status = readStatus(c);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * This runs on the main thread when the intent arrives, so a cancel takes effect while
	 * onHandleIntent is still busy; the cancel intent is then queued and reaches the empty
	 * ACTION_CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel running work as soon as the cancel request arrives.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
			Playlist.PlaylistLoader loader = playlistLoader;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
    		// stopSelf ends the service, and onDestroy then cancels any pending or running work
    		// once more.
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
	}
}
