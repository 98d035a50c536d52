/*
 * Plays one track at a time on a single MediaPlayer. The static hooks store the current playlist,
 * and a PLAY intent names a track index and a cache file. onStartCommand looks up that cache's
 * AudioCacheMap and plays the track's file path from it. The service stops itself when a track
 * finishes, when the file fails to open, or when a request cannot be served while nothing is
 * playing.
 */
package com.LanmeZo.sansinternet;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track of the playlist that the playlist managers last loaded or expanded, from its file
 * in the audio cache.
 */
public class AudioService extends Service {

    /**
     * Written through the static hooks and read once per command into a local, so a single request
     * sees a single playlist.
     */
    private static volatile Playlist playlist;
    private MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    static void onPlaylistExpanded(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /** Plays track number TRACK of the playlist, from the cache registered as AUDIO_CACHE_FILENAME. */
    static Intent createPlayIntent(Context context, int track, String cacheFilename) {
        final Intent play = new Intent("com.LanmeZo.sansinternet.AudioService.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.LanmeZo.sansinternet.extra.TRACK", track);
        play.putExtra("com.LanmeZo.sansinternet.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        return play;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Playlist current = playlist;
        // A missing TRACK extra becomes -1 and fails the range check. With 5 tracks, indexes 0 to
        // 4 play and 5 does not.
        final int track = intent != null ? intent.getIntExtra("com.LanmeZo.sansinternet.extra.TRACK", -1) : -1;
        final AudioCacheMap cache = intent != null ? AudioCacheService.findCache(
                intent.getStringExtra("com.LanmeZo.sansinternet.extra.AUDIO_CACHE_FILENAME")) : null;
        if (current != null && cache != null && track >= 0 && track < current.tracks.size()) {
            play(cache.getFilePath(current.tracks.get(track).path));
        } else if (mediaPlayer == null) {
            stopSelf();
        }
        // After the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void play(String path) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Stopping on completion leads to onDestroy, which releases the player.
                    stopSelf();
                }
            });
        }
        // Resetting returns a reused player to its idle state, so setDataSource can load the new
        // track in place of the current one.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
