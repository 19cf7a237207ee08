package com.peldano.raftaar;

final class Audio328770$17 implements TrackInfoCallback {

    final Audio328770 this$0;
    final AudioItem val$a;

    Audio328770$17(Audio328770 audio328770, AudioItem audioitem) {
        this$0 = audio328770;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Reset first so no field from an earlier track survives.
        this$0.removeDialog(3);
        Audio328770.resetTrackInfo(this$0);
        this$0.trackInfoTitle = val$a.title;
        // A null result blanks artist, album and year rather than keeping stale values. Title and
        // description always come from the captured item.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        // Views are refreshed before showingTrackInfo is set and the dialog is shown, so the
        // dialog opens with current text.
        Audio328770.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio328770.clearPendingTrack(this$0);
        this$0.showDialog(2);
    }
}
