package com.peldano.raftaar;

import android.widget.Toast;

final class Audio328770$19 implements Runnable {

    final Audio328770 this$0;

    Audio328770$19(Audio328770 audio328770) {
        this$0 = audio328770;
    }

    @Override
    public final void run() {
        // Dismisses the waiting dialog before the toast so both are not shown together.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
