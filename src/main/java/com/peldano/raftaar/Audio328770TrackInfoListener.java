package com.peldano.raftaar;

/**
 * Shows the tags read for one AudioItem in the activity's track info dialog: fields are reset,
 * filled from the tags and the captured item, views refreshed, the pending track cleared and
 * dialog 2 opened.
 */
final class Audio328770TrackInfoListener implements TrackInfoCallback {

    final Audio328770 activity;
    final AudioItem item;

    Audio328770TrackInfoListener(Audio328770 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Reset first so no field from an earlier track survives.
        activity.removeDialog(3);
        Audio328770.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than keeping stale values. Title and
        // description always come from the captured item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This listener never has Shoutcast data, so that field is always blank.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are refreshed before showingTrackInfo is set and the dialog is shown, so the
        // dialog opens with current text.
        Audio328770.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // Cleared after the fields are filled, unlike the basic track info path, which clears it
        // first.
        Audio328770.clearPendingTrack(activity);
        activity.showDialog(2);
    }
}
