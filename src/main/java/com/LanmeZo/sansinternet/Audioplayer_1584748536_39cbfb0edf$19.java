package com.LanmeZo.sansinternet;

import android.widget.Toast;

final class Audioplayer_1584748536_39cbfb0edf$19 implements Runnable {
    final Audioplayer_1584748536_39cbfb0edf owner;

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1584748536_39cbfb0edf$19(Audioplayer_1584748536_39cbfb0edf audioplayer_1584748536_39cbfb0edf) {
        this.owner = audioplayer_1584748536_39cbfb0edf;
    }
}
