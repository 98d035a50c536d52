package com.LanmeZo.sansinternet;

import android.widget.Toast;

final class Audioplayer_1584745790_3824be5bbd$19 implements Runnable {
    final Audioplayer_1584745790_3824be5bbd this$0;

    Audioplayer_1584745790_3824be5bbd$19(Audioplayer_1584745790_3824be5bbd audioplayer) {
        this$0 = audioplayer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast; the value 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
