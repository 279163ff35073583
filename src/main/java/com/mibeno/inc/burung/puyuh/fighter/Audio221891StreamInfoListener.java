package com.mibeno.inc.burung.puyuh.fighter;

/** Passes the Shoutcast info fetched for one item back to the screen. */
final class Audio221891StreamInfoListener implements StreamMetadataTask.TrackListener {
    /** The screen that asked for the track info. */
    final Audio221891 audio;
    
    /** Audio item reference */
    final AudioItem item;
    
    Audio221891StreamInfoListener(Audio221891 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(
            ShoutcastInfo shoutInfo) {
        // The item kept at construction tells the screen which track the Shoutcast result is for;
        // it goes to onTrackInfoReady rather than showTrackInfo.
        audio.onTrackInfoReady(item, shoutInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only a bad or missing status page keeps the URL; other errors are ignored.
        if (errorCode == StreamMetadataTask.ERROR_BAD_PAGE ||
                errorCode == StreamMetadataTask.ERROR_NO_PAGE) {
            // Keep the stream whose status page was bad, so it is not fetched again.
            audio.lastBadHtml = url;
        }
    }
}
