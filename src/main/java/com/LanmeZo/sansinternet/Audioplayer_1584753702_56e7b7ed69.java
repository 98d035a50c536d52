/*
 * Fills the player screen's metadata fields for one audio item. The listener, on the
 * TrackInfoLoader thread, forwards the result and its item to readTrackMetadata and keeps a
 * not-available message in trackInfoMessage. The metadata callback, given tags or null, removes
 * dialog 3 and sets title, artist, album, genre, a blank comment and the file path. It then
 * reloads the album art, sets showingMetadataDialog, updates the content and shows dialog 2. One
 * runnable does the same with all tags blank; the other removes dialog 3 and shows a toast.
 */
package com.LanmeZo.sansinternet;

import android.widget.Toast;

/**
 * The player screen under an earlier name, with its own track info steps and the fields they set.
 */
public class Audioplayer_1584753702_56e7b7ed69 extends AudioPlayerActivity {
    /**
     * Overwritten by each status with one of the two kept codes; a later success leaves it in
     * place.
     */
    String trackInfoMessage;
    String metadataTitle;
    String metadataArtist;
    String metadataAlbum;
    String metadataGenre;
    String metadataComment;
    /**
     * Taken from the item's path in both fill-in paths, so it is set even without tags.
     */
    String metadataFilePath;
    boolean showingMetadataDialog;

    static final class AudioItemTrackInfoListener implements TrackInfoLoader.TrackInfoListener {
        final Audioplayer_1584753702_56e7b7ed69 outer;
        final AudioItem item;

        AudioItemTrackInfoListener(final Audioplayer_1584753702_56e7b7ed69 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // trackInfo is null when the cache was not bound or the file was not found, and
            // onStatus has already reported why.
            Audioplayer_1584753702_56e7b7ed69.readTrackMetadata(outer, item, trackInfo);
        }

        @Override
        public final void onStatus(final String message, final int status) {
            // Only these two error codes keep their message for display; any other code is dropped.
            if (status == TrackInfoLoader.STATUS_NOT_CACHED || status == TrackInfoLoader.STATUS_NO_CACHE) {
                outer.trackInfoMessage = message;
            }
        }
    }

    static final class AudioItemMetadataCallback implements MetadataCallback {
        final Audioplayer_1584753702_56e7b7ed69 outer;
        final AudioItem item;

        AudioItemMetadataCallback(final Audioplayer_1584753702_56e7b7ed69 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onMetadata(final TrackMetadata trackMetadata) {
            outer.removeDialog(3);
            outer.clearAlbumArt();
            outer.metadataTitle = item.title;
            // TrackMetadata holds no null tags, so only a null argument needs the blanks below.
            if (trackMetadata != null) {
                outer.metadataArtist = trackMetadata.artist;
                outer.metadataAlbum = trackMetadata.album;
                outer.metadataGenre = trackMetadata.genre;
            }
            else {
                outer.metadataArtist = "";
                outer.metadataAlbum = "";
                outer.metadataGenre = "";
            }
            outer.metadataComment = "";
            outer.metadataFilePath = item.path;
            outer.loadAlbumArt();
            // Set true before updateContent runs and dialog 2 opens; nothing here sets it back to
            // false.
            outer.showingMetadataDialog = true;
            outer.updateContent();
            outer.showDialog(2);
        }
    }

    static final class ResetAndShowRunnable implements Runnable {
        final Audioplayer_1584753702_56e7b7ed69 outer;
        final AudioItem item;

        ResetAndShowRunnable(final Audioplayer_1584753702_56e7b7ed69 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same steps as onMetadata with a null argument, so the screen shows the title and
            // path with blank tags.
            outer.removeDialog(3);
            outer.clearAlbumArt();
            outer.metadataTitle = item.title;
            outer.metadataArtist = "";
            outer.metadataAlbum = "";
            outer.metadataGenre = "";
            outer.metadataComment = "";
            outer.metadataFilePath = item.path;
            outer.loadAlbumArt();
            outer.showingMetadataDialog = true;
            outer.updateContent();
            outer.showDialog(2);
        }
    }

    static final class UnableToGetTrackInfoRunnable implements Runnable {
        final Audioplayer_1584753702_56e7b7ed69 outer;

        UnableToGetTrackInfoRunnable(final Audioplayer_1584753702_56e7b7ed69 outer) {
            this.outer = outer;
        }

        /**
         * Closes dialog 3 and tells the user that no track info could be got.
         */
        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
