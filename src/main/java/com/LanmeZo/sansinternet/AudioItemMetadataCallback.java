/*
 * Fills the player activity's track-info fields from the audio item and, when given, its loaded
 * metadata, then refreshes the activity and shows dialog 2 after removing dialog 3.
 */
package com.LanmeZo.sansinternet;

final class AudioItemMetadataCallback implements MetadataCallback {
    final AudioPlayerActivity outer;
    final AudioItem item;

    AudioItemMetadataCallback(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
        outer = audioPlayerActivity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        outer.clearAlbumArt();
        outer.infoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings rather than failing; title
        // and description always come from the item itself.
        if (trackMetadata != null) {
            outer.infoArtist = trackMetadata.artist;
            outer.infoAlbum = trackMetadata.album;
            outer.infoYear = trackMetadata.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.loadAlbumArt();
        // The flag is set before updateContent, so that refresh already runs with track info
        // marked as showing.
        outer.showingTrackInfo = true;
        outer.updateContent();
        outer.showDialog(2);
    }
}
