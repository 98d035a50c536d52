package com.LanmeZo.sansinternet;

final class Audioplayer_1584748536_39cbfb0edf$16 implements TrackInfoLoader.TrackInfoListener {
    final Audioplayer_1584748536_39cbfb0edf owner;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo audioResult) {
       // Forwards the result to the owner through a synthetic accessor, together with the item
       // this download was started for.
       Audioplayer_1584748536_39cbfb0edf.access$3300( this.owner, item, audioResult);
    }

    @Override
    public final void onStatus( String message, int cause) {
        // Only causes -3 and -1 record a message on the owner; all other error causes are ignored.
        if (cause == -3 || cause == -1) {
        	this.owner.errorMessage = message;
        }
    }

    Audioplayer_1584748536_39cbfb0edf$16(Audioplayer_1584748536_39cbfb0edf audioplayer_1584748536_39cbfb0edf, AudioItem audioItem) {
        this.owner = audioplayer_1584748536_39cbfb0edf;
         this.item = audioItem;
    }
}
