/*
 * Shows the track-info dialog for an item using only its own title and description, leaving
 * artist, album, year and comment blank, after removing dialog 3 and reloading album art.
 */
package com.LanmeZo.sansinternet;

final class ResetAndShowRunnable implements Runnable {
    final AudioPlayerActivity outer;
    final AudioItem item;

    ResetAndShowRunnable(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
        outer = audioPlayerActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as the metadata callback with null metadata.
        outer.removeDialog(3);
        outer.clearAlbumArt();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.loadAlbumArt();
        // Set before updateContent, so the refresh already sees track info as showing.
        outer.showingTrackInfo = true;
        outer.updateContent();
        outer.showDialog(2);
    }
}
