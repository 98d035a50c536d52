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
        AudioPlayerActivity.access$5300(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioPlayerActivity.access$5100(outer);
        outer.showingTrackInfo = true;
        AudioPlayerActivity.access$5500(outer);
        outer.showDialog(2);
    }
}
