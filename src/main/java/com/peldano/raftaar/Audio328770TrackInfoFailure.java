package com.peldano.raftaar;

import android.widget.Toast;

/**
 * Reports a failed track info lookup on an Audio328770 screen by closing dialog 3 and showing a
 * long toast with the unable_to_get_track_info text.
 */
final class Audio328770TrackInfoFailure implements Runnable {

    final Audio328770 activity;

    Audio328770TrackInfoFailure(Audio328770 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dismisses the waiting dialog before the toast so both are not shown together.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
