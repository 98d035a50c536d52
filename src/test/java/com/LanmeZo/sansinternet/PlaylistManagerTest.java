/*
 * Runs one suite per playlist manager class, each with its own action prefix built from an id. The
 * classes name their static accessors differently, so the tests find the setter, the getter and
 * the status query by reflection, by their signatures. Each request is delivered by calling
 * onStartCommand directly on the service from host.service. The answer is the first broadcast
 * recorded afterwards, and the list is cleared before each request. Files written by EXPAND and
 * SAVE are read back by LOAD to check the saved fields, freshness and staleness.
 */
package com.LanmeZo.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Each playlist manager, started as the app starts it, on its own action names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use this one prefix for every manager; only the action and broadcast names change per
     * manager.
     */
    private static final String EXTRA = "com.LanmeZo.sansinternet.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row gives the test display name, the service class and the id that goes into its
        // action prefix.
        return Arrays.asList(new Object[][]{
                {"PlaylistManagerService", PlaylistManagerService.class, "Audioplayer_1584748536_39cbfb0edf"},
                {"1584741997", Audioplayer_1584741997_cc745913fb_PlaylistManager.class, "Audioplayer_1584741997_cc745913fb"},
                {"1584744247", Audioplayer_1584744247_29cf026618_PlaylistManager.class, "Audioplayer_1584744247_29cf026618"},
                {"1584745790", Audioplayer_1584745790_3824be5bbd_PlaylistManager.class, "Audioplayer_1584745790_3824be5bbd"},
                {"1584750935", Audioplayer_1584750935_afa5db4d7b_PlaylistManager.class, "Audioplayer_1584750935_afa5db4d7b"},
                {"1584753702", Audioplayer_1584753702_56e7b7ed69_PlaylistManager.class, "Audioplayer_1584753702_56e7b7ed69"},
        });
    }

    private final Class<? extends Service> manager;
    private final String prefix;
    private final AppHost host = new AppHost();
    private List<Intent> broadcasts;

    public PlaylistManagerTest(String name, Class<? extends Service> manager, String id) {
        this.manager = manager;
        // For example, the first row gives
        // "com.LanmeZo.sansinternet.Audioplayer_1584748536_39cbfb0edf.PlaylistManager.".
        this.prefix = "com.LanmeZo.sansinternet." + id + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        broadcasts = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // The current playlist is static and outlives a test, so it is cleared before each one.
        setCurrentPlaylist(null);
    }

    /** The manager's static setter: setCurrentPlaylist, or setLoadedPlaylist in one of them. */
    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // Calls every declared method whose name starts with "set" and which takes a single
        // Playlist, statically, so a class with two such setters has both called.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().startsWith("set") && Arrays.equals(method.getParameterTypes(), new Class<?>[]{Playlist.class})) {
                method.invoke(null, playlist);
            }
        }
    }

    private Playlist currentPlaylist() throws Exception {
        // Takes the first declared method named get* that returns Playlist and calls it statically
        // with no arguments.
        final Method getter = Arrays.stream(manager.getDeclaredMethods())
                .filter(m -> m.getName().startsWith("get") && m.getReturnType() == Playlist.class).findFirst().get();
        return (Playlist) getter.invoke(null);
    }

    /** What the manager's static status query (readStatus, or getStatus in one of them) answers. */
    private LoadStatus storedStatus() throws Exception {
        final Method query = Arrays.stream(manager.getDeclaredMethods())
                .filter(m -> m.getReturnType() == LoadStatus.class).findFirst().get();
        // The query is the first method returning LoadStatus and is called statically with the app
        // context.
        return (LoadStatus) query.invoke(null, host.app);
    }

    /** Sends the request and returns the broadcast that answers it. */
    private Intent send(String action, Object... extras) throws Exception {
        final Intent request = new Intent(prefix + "action." + action, null, host.app, manager);
        // Extras come as name/value pairs, and the value's type picks the putExtra overload: Long,
        // then Boolean, otherwise String. Example: ("FILENAME", "saved", "MAX_AGE_MILLISECS", 0L)
        // puts a String and a long. An odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) request.putExtra(EXTRA + extras[i], (Long) extras[i + 1]);
            else if (extras[i + 1] instanceof Boolean) request.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            else request.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
        }
        // Cleared before the request, so get(0) is this request's answer and not one left over
        // from earlier.
        broadcasts.clear();
        host.service(manager).onStartCommand(request, 0, 1);
        host.runUntil(action, () -> !broadcasts.isEmpty());
        return broadcasts.get(0);
    }

    private Intent expand(String filename) throws Exception {
        final Intent request = new Intent(prefix + "action.EXPAND", null, host.app, manager);
        // Each field is read from its string-array resource, and the result is saved under
        // filename once it is built.
        request.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
        request.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
        request.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        request.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        request.putExtra(EXTRA + "FILENAME", filename);
        request.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        broadcasts.clear();
        host.service(manager).onStartCommand(request, 0, 1);
        // Success sends two broadcasts, EXPANDED then SAVED, so the wait is for both, or it stops
        // at a first ERROR.
        host.runUntil("EXPAND", () -> broadcasts.size() == 2 || !broadcasts.isEmpty() && broadcasts.get(0).getAction().endsWith("ERROR"));
        return broadcasts.get(0);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsFresh() throws Exception {
        // Nothing has been saved under "saved" yet, so even with a maximum age of 0 the answer is
        // NOT_FOUND.
        final Intent notLoaded = send("LOAD", "FILENAME", "saved", "MAX_AGE_MILLISECS", 0L);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", status(notLoaded));

        final Playlist playlist = new Playlist("list", "Sans Internet");
        playlist.description = "Offline tracks";
        playlist.author = "LanmeZo";
        setCurrentPlaylist(playlist);
        final Intent expanded = expand("saved");
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("list", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        // AudioService plays from the expanded playlist.
        final Field played = AudioService.class.getDeclaredField("playlist");
        played.setAccessible(true);
        assertSame(currentPlaylist(), played.get(null));

        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", send("SAVE", "FILENAME", "copy").getAction());

        setCurrentPlaylist(null);
        // With the playlist cleared, the load must rebuild it from "copy". A file that is seconds
        // old is within the 60000 ms maximum age, so it is reported FRESH.
        final Intent loaded = send("LOAD", "FILENAME", "copy", "MAX_AGE_MILLISECS", 60000L);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("list", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, storedStatus());
        final Playlist read = currentPlaylist();
        assertEquals("Sans Internet", read.title);
        assertEquals("Offline tracks", read.description);
        assertEquals("LanmeZo", read.author);
        // The four tracks come from the resource arrays used in expand; the last one is checked
        // field by field.
        assertEquals(4, read.tracks.size());
        assertEquals("night_train.mp3", read.tracks.get(3).path);
        assertEquals("Night Train", read.tracks.get(3).title);
        assertEquals("Wheels on the rails after dark.", read.tracks.get(3).description);
        assertEquals("ambient", read.tracks.get(3).trackType);
    }

    @Test
    public void oldFileIsStale() throws Exception {
        setCurrentPlaylist(new Playlist("list", "Sans Internet"));
        expand("saved");
        // After 20 ms the saved file is older than the 10 ms maximum age below, so the load
        // answers STALE.
        Thread.sleep(20);
        final Intent stale = send("LOAD", "FILENAME", "saved", "MAX_AGE_MILLISECS", 10L);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));
    }

    @Test
    public void requestsItCannotDoAreErrors() throws Exception {
        // No playlist is set, so expanding fails with ERROR_EXPANDING before anything is saved.
        final Intent noPlaylist = expand("saved");
        assertEquals(prefix + "broadcast.ERROR", noPlaylist.getAction());
        assertEquals("ERROR_EXPANDING", status(noPlaylist));
        // An empty filename cannot be loaded, and SAVE with no current playlist fails.
        assertEquals("ERROR_LOADING", status(send("LOAD", "FILENAME", "")));
        assertEquals("ERROR_SAVING", status(send("SAVE", "FILENAME", "saved")));
        // An expand without its resource ids builds nothing.
        setCurrentPlaylist(new Playlist("list", "Sans Internet"));
        assertEquals("ERROR_EXPANDING", status(send("EXPAND", "FILENAME", "saved")));
    }

    @Test
    public void cancelStopsLaterLoadsAndExpands() throws Exception {
        // No answer is awaited for the cancel itself. Its effect lasts, so the later load and
        // expand report CANCELLED_LOADING and CANCELLED_EXPANDING.
        host.service(manager).onStartCommand(new Intent(prefix + "action.CANCEL", null, host.app, manager), 0, 1);
        assertEquals("CANCELLED_LOADING", status(send("LOAD", "FILENAME", "saved")));
        setCurrentPlaylist(new Playlist("list", "Sans Internet"));
        assertEquals("CANCELLED_EXPANDING", status(expand("saved")));
    }
}
