package com.peldano.raftaar;

final class Audio328770$18 implements Runnable {

    final Audio328770 this$0;
    final AudioItem val$a;

    Audio328770$18(Audio328770 audio328770, AudioItem audioitem) {
        this$0 = audio328770;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        // Same display as the metadata callback, but without metadata. Artist, album, year and the
        // Shoutcast field are always blank.
        this$0.removeDialog(3);
        Audio328770.resetTrackInfo(this$0);
        // Here the pending track is cleared before the fields are filled.
        Audio328770.clearPendingTrack(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio328770.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
