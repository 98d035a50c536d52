package com.LanmeZo.sansinternet;

final class Audioplayer_1584748536_39cbfb0edf$16 implements TrackInfoLoader.TrackInfoListener {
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
        	this.owner.errorMessage = message;
        }
    }

    Audioplayer_1584748536_39cbfb0edf$16(Audioplayer_1584748536_39cbfb0edf audioplayer_1584748536_39cbfb0edf, AudioItem audioItem) {
        this.owner = audioplayer_1584748536_39cbfb0edf;
         this.item = audioItem;
    }
}
