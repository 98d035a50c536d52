/*
 * Callbacks for the track info steps, each holding the activity and the long-pressed AudioItem.
 * The listener hands TrackInfoLoader's result to readTrackMetadata, which posts the metadata
 * callback, the reset runnable or the failure runnable to the UI thread. The first two close
 * progress dialog 3, fill the info fields from the tags or with blanks, decode the album art and
 * show dialog 2. The failure runnable closes dialog 3 and shows a toast.
 */
package com.LanmeZo.sansinternet;

import android.widget.Toast;

/**
 * The player screen under an earlier name, with its own track info steps and the fields they set.
 */
public class Audioplayer_1584744247_29cf026618 extends AudioPlayerActivity {
    /**
     * lastErrorMessage is set only by onStatus; infoPath and infoReady are set by both result
     * steps that show dialog 2.
     */
    String lastErrorMessage;
    String infoPath;
    boolean infoReady;

    /**
     * Track info listener for one audio item: shows its info on success and records selected error messages.
     */
    static final class AudioItemTrackInfoListener implements TrackInfoLoader.TrackInfoListener {
        final Audioplayer_1584744247_29cf026618 outer;
        final AudioItem item;
        AudioItemTrackInfoListener(Audioplayer_1584744247_29cf026618 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo audio) {
            // This step runs on the loader's thread; readTrackMetadata posts its results to the UI
            // thread.
            Audioplayer_1584744247_29cf026618.readTrackMetadata(outer, item, audio);
        }

        @Override
        public void onStatus(String errorString, int errorCode) {
            // only these two error codes keep their message
            if (errorCode == TrackInfoLoader.STATUS_NOT_CACHED || errorCode == TrackInfoLoader.STATUS_NO_CACHE) {
                // Any other code leaves the previous message in place.
                outer.lastErrorMessage = errorString;
            }
        }
    }

    static final class AudioItemMetadataCallback implements MetadataCallback {
        final Audioplayer_1584744247_29cf026618 outer;
        final AudioItem item;
        AudioItemMetadataCallback(Audioplayer_1584744247_29cf026618 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public void onMetadata(TrackMetadata trackInfo) {
            // Dialog 3 is removed rather than dismissed, so the next long press builds it again.
            outer.removeDialog(3);
            outer.clearAlbumArt();
            outer.infoTitle = item.title;
            // A null metadata object gives blank artist, album and year. Otherwise the values are
            // taken as the retriever returned them.
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoYear = trackInfo.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoComment = "";
            outer.infoPath = item.path;
            // This decodes the picture readTrackMetadata stored before posting this callback.
            outer.loadAlbumArt();
            outer.infoReady = true;
            // This refreshes dialog 2 if it already exists; on its first creation, its show
            // listener fills it instead.
            outer.updateContent();
            outer.showDialog(2);
        }
    }

    static final class ResetAndShowRunnable implements Runnable {
        final Audioplayer_1584744247_29cf026618 outer;
        final AudioItem item;
        ResetAndShowRunnable(Audioplayer_1584744247_29cf026618 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public void run() {
            // Runs after the tags could not be read. It takes the same steps as onMetadata but
            // with every tag field blank, and albumArtData was already cleared, so no icon is
            // shown.
            outer.removeDialog(3);
            outer.clearAlbumArt();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoPath = item.path;
            outer.loadAlbumArt();
            outer.infoReady = true;
            outer.updateContent();
            outer.showDialog(2);
        }
    }

    static final class UnableToGetTrackInfoRunnable implements Runnable {
        final Audioplayer_1584744247_29cf026618 outer;
        UnableToGetTrackInfoRunnable(Audioplayer_1584744247_29cf026618 activity) {
            outer = activity;
        }

        @Override
        public void run() {
            // No info dialog is shown here, only the toast.
            outer.removeDialog(3);
            Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
        }
    }
}
