/*
 * Removes the activity's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.LanmeZo.sansinternet;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final AudioPlayerActivity outer;

    UnableToGetTrackInfoRunnable(AudioPlayerActivity audioPlayerActivity) {
        outer = audioPlayerActivity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
