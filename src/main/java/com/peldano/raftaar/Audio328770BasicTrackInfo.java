package com.peldano.raftaar;

/**
 * Fills the activity's track info fields from the captured item alone, refreshes the views and
 * opens dialog 2, like Audio328770TrackInfoListener but with every tag field blank.
 */
final class Audio328770BasicTrackInfo implements Runnable {

    final Audio328770 activity;
    final AudioItem item;

    Audio328770BasicTrackInfo(Audio328770 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as the metadata callback, but without metadata. Artist, album, year and the
        // Shoutcast field are always blank.
        activity.removeDialog(3);
        // Reset comes first, so only the fields set below are shown.
        Audio328770.resetTrackInfo(activity);
        // Here the pending track is cleared before the fields are filled.
        Audio328770.clearPendingTrack(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio328770.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
