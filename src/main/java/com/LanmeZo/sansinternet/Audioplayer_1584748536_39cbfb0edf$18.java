package com.LanmeZo.sansinternet;

final class Audioplayer_1584748536_39cbfb0edf$18 implements Runnable {
    final Audioplayer_1584748536_39cbfb0edf owner;
     
    final AudioItem item;

    @Override
    public final void run() {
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

    Audioplayer_1584748536_39cbfb0edf$18(Audioplayer_1584748536_39cbfb0edf audioplayer_1584748536_39cbfb0edf, AudioItem audioItem) {
        this.owner = audioplayer_1584748536_39cbfb0edf;
         this.item = audioItem;
    }
}
