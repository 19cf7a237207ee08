package com.peldano.raftaar;

final class Audio328770$16 implements StreamMetadataTask.Listener {

    final Audio328770 this$0;
    final AudioItem val$a;

    Audio328770$16(Audio328770 audio328770, AudioItem audioitem) {
        this$0 = audio328770;
        val$a = audioitem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata result) {
        // Forwards the result together with the item captured when the request was made.
        this$0.showTrackInfo(val$a, result);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
            default:
                break;

            // Only these two codes record the returned html in lastBadHtml. Every other error code
            // is ignored.
            case -1:
            case -3:
                this$0.lastBadHtml = html;
                break;
        }
    }
}
