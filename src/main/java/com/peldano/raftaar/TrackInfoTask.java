package com.peldano.raftaar;

import android.os.AsyncTask;

/**
 * Base of the track info fetches, so a screen can keep whichever one runs and cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
