package com.LanmeZo.sansinternet;

import android.widget.Toast;

final class Audioplayer_1584753702_56e7b7ed69$19 implements Runnable {
    final Audioplayer_1584753702_56e7b7ed69 outer;

    Audioplayer_1584753702_56e7b7ed69$19(final Audioplayer_1584753702_56e7b7ed69 outer) {
        this.outer = outer;
    }
    
    /**
     * Closes dialog 3 and tells the user that no track info could be got.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
