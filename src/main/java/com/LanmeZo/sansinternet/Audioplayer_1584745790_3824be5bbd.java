/*
 * Fills the player screen's track info fields for one audio item. The listener runs on the
 * TrackInfoLoader thread, hands the result and its item to readTrackMetadata, and keeps a
 * not-available message in the inherited trackInfoError. The metadata callback, given tags or
 * null, removes dialog 3 and refills the fields from the item and the tags. It then reloads the
 * album art, marks the info ready, updates the content and shows dialog 2. One runnable does the
 * same with every tag blank; the other only removes dialog 3 and shows a toast.
 */
package com.LanmeZo.sansinternet;

import android.widget.Toast;

/**
 * The player screen under an earlier name, with its own track info steps and the fields they set.
 */
public class Audioplayer_1584745790_3824be5bbd extends AudioPlayerActivity {
    /**
     * Always taken from the item, so it is set even when no tags were read.
     */
    String infoPath;
    /**
     * Set true by both fill-in paths before updateContent and showDialog(2); nothing here sets it
     * back to false.
     */
    boolean trackInfoReady;

    static final class AudioItemTrackInfoListener implements TrackInfoLoader.TrackInfoListener {
        final Audioplayer_1584745790_3824be5bbd outer;
        final AudioItem item;

        AudioItemTrackInfoListener(Audioplayer_1584745790_3824be5bbd audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            // On a failed lookup trackinfo is null, and onStatus has already been called with the
            // reason.
            Audioplayer_1584745790_3824be5bbd.readTrackMetadata(outer, item, trackinfo);
        }

        @Override
        public final void onStatus(String message, int code) {
            switch (code) {
            // Only these two codes record the message as an error; other codes are ignored and leave
            // any earlier error in place.
            case TrackInfoLoader.STATUS_NOT_CACHED:
            case TrackInfoLoader.STATUS_NO_CACHE:
                // TrackInfoLoader calls onStatus before onTrackInfo(null), so the message is
                // stored before the null result is forwarded.
                outer.trackInfoError = message;
                break;

            default:
                break;
            }
        }
    }

    static final class AudioItemMetadataCallback implements MetadataCallback {
        final Audioplayer_1584745790_3824be5bbd outer;
        final AudioItem item;

        AudioItemMetadataCallback(Audioplayer_1584745790_3824be5bbd audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onMetadata(TrackMetadata trackmetadata) {
            outer.removeDialog(3);
            outer.clearAlbumArt();
            outer.infoTitle = item.title;
            // TrackMetadata turns missing tags into empty strings, so a null argument is the only
            // case that needs blanks here.
            if (trackmetadata != null) {
                outer.infoArtist = trackmetadata.artist;
                outer.infoAlbum = trackmetadata.album;
                outer.infoYear = trackmetadata.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            // No tag supplies the comment, so it is blank in both branches.
            outer.infoComment = "";
            outer.infoPath = item.path;
            outer.loadAlbumArt();
            outer.trackInfoReady = true;
            outer.updateContent();
            outer.showDialog(2);
        }
    }

    static final class ResetAndShowRunnable implements Runnable {
        final Audioplayer_1584745790_3824be5bbd outer;
        final AudioItem item;

        ResetAndShowRunnable(Audioplayer_1584745790_3824be5bbd audioplayer, AudioItem audioitem) {
            outer = audioplayer;
            item = audioitem;
        }

        @Override
        public final void run() {
            // This mirrors the metadata callback's empty case.
            outer.removeDialog(3);
            outer.clearAlbumArt();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoPath = item.path;
            outer.loadAlbumArt();
            outer.trackInfoReady = true;
            outer.updateContent();
            outer.showDialog(2);
        }
    }

    static final class UnableToGetTrackInfoRunnable implements Runnable {
        final Audioplayer_1584745790_3824be5bbd outer;

        UnableToGetTrackInfoRunnable(Audioplayer_1584745790_3824be5bbd audioplayer) {
            outer = audioplayer;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before the toast.
            outer.removeDialog(3);
            // The activity is the toast's Context; the info fields and trackInfoReady keep their
            // earlier values.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
