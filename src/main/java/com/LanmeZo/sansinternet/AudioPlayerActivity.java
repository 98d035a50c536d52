/*
 * The player screen shows the playlist's tracks in a three-column grid and plays or describes
 * them. onCreate registers for the playlist manager's broadcasts, binds AudioCacheService and asks
 * PlaylistManagerService to load the saved playlist. The receiver then either copies the loaded
 * tracks into the grid or, when nothing was saved, has the manager build the playlist from the
 * bundled track arrays. A tap goes through the bound AudioCache, which plays a cached file through
 * AudioService or downloads it first. A long press shows progress dialog 3 while a TrackInfoLoader
 * thread reads the file's tags, then info dialog 2 shows the fields those steps fill.
 */
package com.LanmeZo.sansinternet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid. A tap plays a track from the audio cache,
 * downloading it first if need be; a long press shows the track's info.
 */
public class AudioPlayerActivity extends Activity {

    /**
     * Used both to load the playlist and to save it after expanding, so the playlist built on a
     * first start is the one loaded on the next.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Selected on the bound cache with setCurrentFile and carried in every play intent, so
     * AudioService looks up the same registered map the taps checked.
     */
    static final String AUDIO_CACHE_FILENAME = "audiocache";

    /**
     * The info fields start empty, so the dialog shows blanks until a track's info is read. They
     * are set on the UI thread before showDialog(2).
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoDescription = "";
    /**
     * Cleared when dialog 2 is dismissed.
     */
    boolean showingTrackInfo;
    String trackInfoError;
    /**
     * Null until the service connects and again after it disconnects; play returns early while it
     * is null.
     */
    AudioCache audioCache;
    /** The embedded picture read with the tags, for loadAlbumArt. */
    private volatile byte[] albumArtData;
    /**
     * Decoded on the UI thread from albumArtData and used as the icon of dialog 2.
     */
    private Bitmap albumArt;
    /**
     * Null until onCreateDialog(2) first runs, which is why updateContent checks it.
     */
    private AlertDialog trackInfoDialog;
    /**
     * The adapter's backing list, replaced as a whole whenever a playlist arrives.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * One receiver handles all three playlist broadcasts: NOT_LOADED starts the expand, and LOADED
     * or EXPANDED refresh the grid.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((PlaylistManagerService.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // Nothing saved yet: the playlist is built from the track arrays and saved, so the
                // next start loads it.
                PlaylistManagerService.setCurrentPlaylist(new Playlist(getPackageName(), getString(R.string.app_name)));
                final Intent expand = new Intent(PlaylistManagerService.getActionPrefix() + "action.EXPAND",
                        null, AudioPlayerActivity.this, PlaylistManagerService.class);
                // The arrays are passed by resource id, so the service reads them itself.
                expand.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
                expand.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
                expand.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
                expand.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
                expand.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                expand.putExtra("com.LanmeZo.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // The tracks are copied into the activity's own list rather than shared, and
                // notifyDataSetChanged redraws every cell because the whole list may have changed.
                tracks.clear();
                tracks.addAll(PlaylistManagerService.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps the AudioCache implementation, hence the unchecked cast. The file
            // is chosen at once, so every later isCached or download call works on the same cache
            // file.
            audioCache = ((ServiceBinder<AudioCache>) binder).getService();
            audioCache.setCurrentFile(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        final RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(tracks.get(position).title);
                // Listeners are set on every bind and read getAdapterPosition at tap time, so a
                // recycled holder acts on the track it shows now rather than the one it was first
                // bound to.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        play(holder.getAdapterPosition());
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showTrackInfo(tracks.get(holder.getAdapterPosition()));
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        trackList.setAdapter(adapter);

        // The receiver is registered before the load request on the last line, so the load result
        // cannot arrive while nothing is listening.
        final IntentFilter playlistFilter = new IntentFilter(PlaylistManagerService.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(PlaylistManagerService.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(PlaylistManagerService.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, playlistFilter);
        bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistManagerService.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // This undoes onCreate's registration and binding.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(audioCacheConnection);
        super.onDestroy();
    }

    /** A cached track plays at once; any other is downloaded, and AudioService plays it then. */
    void play(int track) {
        // Taps made before the service connects do nothing.
        if (audioCache == null) return;
        // The play intent is built either way: started now for a cached track, or wrapped for the
        // download to start after it has finished.
        final Intent play = AudioService.createPlayIntent(this, track, AUDIO_CACHE_FILENAME);
        final String uri = tracks.get(track).path;
        if (audioCache.isCached(uri)) {
            startService(play);
        } else {
            // The track index is the request code, so each track gets its own PendingIntent. For
            // example, tapping track 2 twice reuses request code 2, and FLAG_UPDATE_CURRENT
            // replaces its extras rather than adding a second intent.
            audioCache.download(uri, false, true, PendingIntent.getService(this, track, play,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    void showTrackInfo(AudioItem item) {
        // Progress dialog 3 stays up until one of the result runnables removes it. The loader's
        // listener passes the result to readTrackMetadata.
        showDialog(3);
        new TrackInfoLoader(audioCache, item, new AudioItemTrackInfoListener(this, item)).start();
    }

    /**
     * Runs on the TrackInfoLoader's thread: reads the tags of the track's file and shows them on the
     * UI thread.
     */
    static void readTrackMetadata(final AudioPlayerActivity activity, final AudioItem item, final TrackInfo trackInfo) {
        // A null result means no cached file could be found, so only the failure toast is shown.
        if (trackInfo == null) {
            activity.runOnUiThread(new UnableToGetTrackInfoRunnable(activity));
            return;
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path the retriever cannot open throws a RuntimeException, which is handled by the
            // catch below.
            retriever.setDataSource(trackInfo.path);
            final TrackMetadata trackMetadata = new TrackMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            // The picture is written on this thread and read later by loadAlbumArt on the UI
            // thread. volatile makes the write visible, and it happens before the runnable is
            // posted.
            activity.albumArtData = retriever.getEmbeddedPicture();
            final MetadataCallback callback = new AudioItemMetadataCallback(activity, item);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onMetadata(trackMetadata);
                }
            });
        } catch (RuntimeException e) {
            // The file's tags can't be read: the info shows the track's own title and description.
            activity.albumArtData = null;
            activity.runOnUiThread(new ResetAndShowRunnable(activity, item));
        } finally {
            try {
                // The retriever is released whether or not the tags were read.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void clearAlbumArt() {
        albumArt = null;
    }

    void loadAlbumArt() {
        // The volatile field is read once, so the null check and the decode use the same array.
        final byte[] data = albumArtData;
        // decodeByteArray returns null for data it cannot decode, so albumArt can be null even
        // when a picture was read. The icon is then removed.
        albumArt = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
    }

    /** Shows the track info fields and the album art in dialog 2, once it exists. */
    void updateContent() {
        // Calls made before dialog 2 exists are skipped; its show listener fills it later.
        if (trackInfoDialog == null) return;
        trackInfoDialog.setTitle(infoTitle);
        // The string resource takes the five fields in this order.
        trackInfoDialog.setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoYear, infoComment, infoDescription));
        trackInfoDialog.setIcon(albumArt != null ? new BitmapDrawable(getResources(), albumArt) : null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the progress dialog and id 2 is the info dialog. The result runnables use
        // removeDialog(3), so each long press builds a fresh progress dialog.
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        } else if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage("")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Each time it shows, it shows the fields as they are then.
            trackInfoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    updateContent();
                }
            });
            // Dismissing the dialog ends the showing state; dialog 2 itself is kept for reuse by
            // showDialog.
            trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            return trackInfoDialog;
        }
        // Any other id falls back to the platform's default.
        return super.onCreateDialog(id);
    }
}
