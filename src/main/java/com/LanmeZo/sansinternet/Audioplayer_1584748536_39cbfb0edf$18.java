package com.LanmeZo.sansinternet;

final class Audioplayer_1584748536_39cbfb0edf$18 implements Runnable {
    final Audioplayer_1584748536_39cbfb0edf owner;
     
    final AudioItem item;

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1584748536_39cbfb0edf.access$5300(this.owner);
        this.owner.trackName = this.item.title;
        this.owner.artist = "";
        this.owner.album = "";
        this.owner.genre = "";
        this.owner.year = "";
        this.owner.duration = this.item.duration;
        Audioplayer_1584748536_39cbfb0edf.access$5100(this.owner);
        this.owner.hasTrackInfo = true;
        Audioplayer_1584748536_39cbfb0edf.access$5500(this.owner);
        this.owner.showDialog(2);
    }

    Audioplayer_1584748536_39cbfb0edf$18(Audioplayer_1584748536_39cbfb0edf audioplayer_1584748536_39cbfb0edf, AudioItem audioItem) {
        this.owner = audioplayer_1584748536_39cbfb0edf;
         this.item = audioItem;
    }
}
