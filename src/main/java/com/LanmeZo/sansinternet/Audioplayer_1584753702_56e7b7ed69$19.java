package com.LanmeZo.sansinternet;

import android.widget.Toast;

final class Audioplayer_1584753702_56e7b7ed69$19 implements Runnable {
    final Audioplayer_1584753702_56e7b7ed69 this$0;

    Audioplayer_1584753702_56e7b7ed69$19(final Audioplayer_1584753702_56e7b7ed69 this$0) {
        this.this$0 = this$0;
    }
    
    /**
     * Closes dialog 3 and tells the user that no track info could be got; a Toast length of 1
     * means LENGTH_LONG.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
