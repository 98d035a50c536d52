/*
 * Launches AudioPlayerActivity in an AppHost that serves the tracks and has AudioCacheService
 * bound. It then drives the track list with clicks and long clicks and checks the grid, the media
 * players, the dialogs and the toasts. setUp resets the static state that the activity reads: the
 * current playlist is cleared, so each launch expands or loads it again, and the activity's cache
 * file is registered. The helpers read the list's child views, so tests pick tracks by position: 0
 * Morning, 1 Rain, 2 Harbour, 3 Night Train, as the first test asserts.
 */
package com.LanmeZo.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    /**
     * Playlist broadcasts are named from the action prefix that PlaylistManagerService reports,
     * plus "broadcast.".
     */
    private static final String BROADCAST = PlaylistManagerService.getActionPrefix() + "broadcast.";
    private final AppHost host = new AppHost();
    private AudioCacheService audioCache;

    @Before
    public void setUp() throws Exception {
        host.serveTracks();
        // Every data source reports a 1000 ms duration and no preparation delay, so a created
        // player can prepare and start within the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The playlist is static, so it is cleared here. Otherwise a launch would reuse the
        // playlist left by an earlier test.
        PlaylistManagerService.setCurrentPlaylist(null);
        AudioCacheService.registerCache(AudioPlayerActivity.AUDIO_CACHE_FILENAME, null);
        // The bound service is kept so that tests can check isCached and getFilePath on the same
        // cache the activity uses.
        audioCache = host.bindAudioCache();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static RecyclerView trackList(AudioPlayerActivity activity) {
        return activity.findViewById(R.id.track_list);
    }

    /**
     * Only child views currently laid out are read, so this lists the tracks on screen in grid
     * order.
     */
    private static List<String> titles(AudioPlayerActivity activity) {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < trackList(activity).getChildCount(); i++) {
            titles.add(((TextView) trackList(activity).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Taps the track and waits until its file is in the cache. */
    private String tapAndDownload(AudioPlayerActivity activity, int track, String uri) throws Exception {
        // The click starts the download. Waiting on the cache rather than a broadcast also covers
        // a track that is already cached.
        trackList(activity).getChildAt(track).performClick();
        host.runUntil(uri + " cached", () -> audioCache.isCached(uri));
        return audioCache.getFilePath(uri);
    }

    private AlertDialog longPressForDialog(AudioPlayerActivity activity, int track) throws Exception {
        trackList(activity).getChildAt(track).performLongClick();
        // showingTrackInfo is set once the dialog is up. Only then is the latest AlertDialog the
        // track-info one.
        host.runUntil("the track info", () -> activity.showingTrackInfo);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog dialog) {
        // The dialog title view has no public R id, so its id is looked up by name in the
        // "android" package.
        final int alertTitle = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
        return ((TextView) dialog.findViewById(alertTitle)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startShowsTheExpandedPlaylistAndTheNextStartLoadsIt() throws Exception {
        final List<Intent> broadcasts = host.listen(BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_SAVED");
        final AudioPlayerActivity first = host.launch();
        assertEquals(Arrays.asList("Morning", "Rain", "Harbour", "Night Train"), titles(first));
        // At the default test screen size the grid has 3 columns.
        assertEquals(3, ((GridLayoutManager) trackList(first).getLayoutManager()).getSpanCount());
        // Waits for two playlist broadcasts, of which the first must be PLAYLIST_EXPANDED. The
        // file saved here is what the second launch reads.
        host.runUntil("the playlist saved", () -> broadcasts.size() == 2);
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());

        first.finish();
        // Clearing the static playlist forces the second launch to read the saved file instead of
        // reusing the one in memory.
        PlaylistManagerService.setCurrentPlaylist(null);
        broadcasts.clear();
        final AudioPlayerActivity second = host.launch();
        // This is checked straight after launch, so the load has been answered by the time launch
        // returns.
        assertEquals(BROADCAST + "PLAYLIST_LOADED", broadcasts.get(0).getAction());
        assertEquals(Arrays.asList("Morning", "Rain", "Harbour", "Night Train"), titles(second));
    }

    @Test
    @Config(qualifiers = "w1800dp-h1000dp")
    public void wideScreenGridHasTheColumnsNearestThePreferredWidth() throws Exception {
        final AudioPlayerActivity activity = host.launch();
        // At 1800dp wide the grid has 5 columns. Removing and re-adding the list must not change
        // that count.
        assertEquals(5, ((GridLayoutManager) trackList(activity).getLayoutManager()).getSpanCount());

        // Attached again, it keeps the count.
        final ViewGroup parent = (ViewGroup) trackList(activity).getParent();
        final RecyclerView trackList = trackList(activity);
        parent.removeView(trackList);
        parent.addView(trackList);
        assertEquals(5, ((GridLayoutManager) trackList.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapDownloadsAndPlaysATrackAndACachedOneAtOnce() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from now on, so the test can watch the
        // first player's state and data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        final AudioPlayerActivity activity = host.launch();

        final String path = tapAndDownload(activity, 1, "rain.mp3");
        assertTrue(host.startedService(FileDownloader.class));
        host.runUntil("playing", () -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // The player must play the cached file's path, not the track's uri.
        assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());

        // Clearing the started list and stopping the player means the checks below see only what
        // the second tap does: it plays again and starts no download.
        host.started.clear();
        players.get(0).setState(ShadowMediaPlayer.State.STOPPED);
        trackList(activity).getChildAt(1).performClick();
        host.runUntil("playing again", () -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertFalse(host.startedService(FileDownloader.class));
    }

    @Test
    public void longPressShowsTheTagsOrElseTheTitleAndDescription() throws Exception {
        final AudioPlayerActivity activity = host.launch();
        final String tagged = tapAndDownload(activity, 0, "morning.mp3");
        // Tags are registered for the cached path after the download, because the dialog reads
        // them from that file.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        final AlertDialog withTags = longPressForDialog(activity, 0);
        assertEquals("Morning", title(withTags));
        // The message holds four tag lines, an empty line and then the track description. Comment
        // is empty because no comment tag was set.
        assertEquals("Artist: The Larks\nAlbum: Dawn\nYear: 2020\nComment: \n\nBirds and a slow piano.", message(withTags));
        withTags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.runUntil("the track info closed", () -> !activity.showingTrackInfo);

        final String untagged = tapAndDownload(activity, 2, "harbour.mp3");
        // Making the retriever throw for this file leaves every tag field empty, while the title
        // and description still show.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(untagged), new IllegalArgumentException("No tags"));
        final AlertDialog withoutTags = longPressForDialog(activity, 2);
        assertEquals("Harbour", title(withoutTags));
        assertEquals("Artist: \nAlbum: \nYear: \nComment: \n\nGulls, ropes and waves.", message(withoutTags));
    }

    @Test
    public void longPressOnATrackNotInTheCacheShowsTheToast() throws Exception {
        final AudioPlayerActivity activity = host.launch();
        // Night Train was never downloaded, so the long press gives a toast and sets
        // trackInfoError instead of opening a dialog.
        trackList(activity).getChildAt(3).performLongClick();
        host.runUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("night_train.mp3 is not in the audio cache", activity.trackInfoError);
        assertFalse(activity.showingTrackInfo);
    }
}
