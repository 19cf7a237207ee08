/*
 * Connects a StreamMetadataTask to an Audio328770 screen: a successful read goes to showTrackInfo
 * with the item fixed at construction, and a failed read stores the returned html for two error
 * codes only.
 */
package com.peldano.raftaar;

final class Audio328770StreamInfoListener implements StreamMetadataTask.Listener {

    final Audio328770 activity;
    final AudioItem item;

    Audio328770StreamInfoListener(Audio328770 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata result) {
        // Forwards the result together with the item captured when the request was made.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
            default:
                break;

            // Only these two codes record the returned html in lastBadHtml. Every other error code
            // is ignored.
            case StreamMetadataTask.ERROR_BAD_HTML:
            case StreamMetadataTask.ERROR_UNREADABLE:
                // An earlier value is overwritten, so only the latest bad page is kept.
                activity.lastBadHtml = html;
                break;
        }
    }
}
