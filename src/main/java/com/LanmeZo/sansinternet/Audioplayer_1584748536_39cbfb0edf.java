/*
 * Fills this player screen's own track fields for one audio item. The listener, on the
 * TrackInfoLoader thread, keeps a not-available message in errorMessage. The metadata callback,
 * given tags or null, removes dialog 3, sets name, artist, album, genre and duration, and blanks
 * the year. It then reloads the album art, sets hasTrackInfo, updates the content and shows dialog
 * 2. ResetAndShowRunnable repeats those steps with every tag blank, and
 * UnableToGetTrackInfoRunnable only removes dialog 3 and shows a toast.
 */
package com.LanmeZo.sansinternet;

import android.widget.Toast;

/**
 * The player screen under an earlier name, with its own track info steps and the fields they set.
 */
public class Audioplayer_1584748536_39cbfb0edf extends AudioPlayerActivity {
    /**
     * A later success does not clear it; it is only overwritten by another status with one of the
     * two kept codes.
     */
    String errorMessage;
    String trackName;
    String artist;
    String album;
    String genre;
    String year;
    /**
     * Copied from the item in both fill-in paths, so it does not depend on the tags.
     */
    long duration;
    boolean hasTrackInfo;

    static final class AudioItemTrackInfoListener implements TrackInfoLoader.TrackInfoListener {
        final Audioplayer_1584748536_39cbfb0edf owner;

        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo audioResult) {
           // Forwards the result to the owner to read its tags, together with the item
           // this download was started for.
           Audioplayer_1584748536_39cbfb0edf.readTrackMetadata( this.owner, item, audioResult);
        }

        @Override
        public final void onStatus( String message, int cause) {
            // Only these two causes record a message on the owner; all other error causes are ignored.
            if (cause == TrackInfoLoader.STATUS_NOT_CACHED || cause == TrackInfoLoader.STATUS_NO_CACHE) {
            	// TrackInfoLoader sends this just before onTrackInfo(null), so the message is in
            	// place before the null result is forwarded.
            	this.owner.errorMessage = message;
            }
        }

        AudioItemTrackInfoListener(Audioplayer_1584748536_39cbfb0edf owner, AudioItem audioItem) {
            this.owner = owner;
             this.item = audioItem;
        }
    }

    static final class AudioItemMetadataCallback implements MetadataCallback {
        final Audioplayer_1584748536_39cbfb0edf owner;

        final AudioItem item;

        @Override
        public final void onMetadata(TrackMetadata trackInfo) {
            this.owner.removeDialog(3);
            this.owner.clearAlbumArt();
            this.owner.trackName = this.item.title;
            if (trackInfo != null) {
                this.owner.artist = trackInfo.artist;
                this.owner.album = trackInfo.album;
                this.owner.genre = trackInfo.genre;
            } else {
                this.owner.artist = "";
                this.owner.album = "";
                this.owner.genre = "";
            }
            // The year is blanked even when trackInfo carries one; only artist, album and genre
            // come from the tags.
            this.owner.year = "";
            this.owner.duration = this.item.duration;
            this.owner.loadAlbumArt();
            // Set before updateContent and showDialog(2); nothing here sets it back to false.
            this.owner.hasTrackInfo = true;
            this.owner.updateContent();
            this.owner.showDialog(2);
        }

        AudioItemMetadataCallback(Audioplayer_1584748536_39cbfb0edf owner, AudioItem audioItem) {
            this.owner = owner;
            this.item = audioItem;
        }
    }

    static final class ResetAndShowRunnable implements Runnable {
        final Audioplayer_1584748536_39cbfb0edf owner;

        final AudioItem item;

        @Override
        public final void run() {
            // Same steps as onMetadata with a null argument: every tag field is blank, while name
            // and duration still come from the item.
            this.owner.removeDialog(3);
            this.owner.clearAlbumArt();
            this.owner.trackName = this.item.title;
            this.owner.artist = "";
            this.owner.album = "";
            this.owner.genre = "";
            this.owner.year = "";
            this.owner.duration = this.item.duration;
            this.owner.loadAlbumArt();
            this.owner.hasTrackInfo = true;
            this.owner.updateContent();
            this.owner.showDialog(2);
        }

        ResetAndShowRunnable(Audioplayer_1584748536_39cbfb0edf owner, AudioItem audioItem) {
            this.owner = owner;
             this.item = audioItem;
        }
    }

    static final class UnableToGetTrackInfoRunnable implements Runnable {
        final Audioplayer_1584748536_39cbfb0edf owner;

        @Override
        public final void run() {
            this.owner.removeDialog(3);

            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        UnableToGetTrackInfoRunnable(Audioplayer_1584748536_39cbfb0edf owner) {
            this.owner = owner;
        }
    }
}
