package com.LanmeZo.sansinternet;

import android.widget.Toast;

final class Audioplayer_1584745790_3824be5bbd$19 implements Runnable {
    final Audioplayer_1584745790_3824be5bbd outer;

    Audioplayer_1584745790_3824be5bbd$19(Audioplayer_1584745790_3824be5bbd audioplayer) {
        outer = audioplayer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
