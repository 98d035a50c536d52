package com.LanmeZo.sansinternet;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user that track info is unavailable.
 */
final class Audioplayer_1584744247_29cf026618$19 implements Runnable {
    final Audioplayer_1584744247_29cf026618 outer;
    Audioplayer_1584744247_29cf026618$19(Audioplayer_1584744247_29cf026618 activity) {
        outer = activity;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
