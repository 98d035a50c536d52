package com.LanmeZo.sansinternet;

final class Audioplayer_1584748536_39cbfb0edf$17 implements MetadataCallback {
    final Audioplayer_1584748536_39cbfb0edf owner;

    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        // Dialog 3 is closed before dialog 2 is shown with the collected details.
        this.owner.removeDialog(3);
        this.owner.clearAlbumArt();
        this.owner.trackName = this.item.title;
        if (trackInfo != null) {
            this.owner.artist = trackInfo.artist;
            this.owner.album = trackInfo.album;
            this.owner.genre = trackInfo.genre;
        } else {
            // Missing track info still yields a complete record: title and duration come from the
            // item, and the other fields are blank.
            this.owner.artist = "";
            this.owner.album = "";
            this.owner.genre = "";
        }
        // Year is always cleared, because this callback never receives one.
        this.owner.year = "";
        this.owner.duration = this.item.duration;
        this.owner.loadAlbumArt();
        // Set only after all fields are filled, so anything that checks it sees a complete record.
        this.owner.hasTrackInfo = true;
        this.owner.updateContent();
        this.owner.showDialog(2);
    }

    Audioplayer_1584748536_39cbfb0edf$17(Audioplayer_1584748536_39cbfb0edf audioplayer_1584748536_39cbfb0edf, AudioItem audioItem) {
        this.owner = audioplayer_1584748536_39cbfb0edf;
        this.item = audioItem;
    }
}
