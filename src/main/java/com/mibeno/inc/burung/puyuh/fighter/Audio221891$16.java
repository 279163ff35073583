package com.mibeno.inc.burung.puyuh.fighter;

// Anonymous StreamMetadataTask.TrackListener
final class Audio221891$16 implements StreamMetadataTask.TrackListener {
    /** The parent, outer object class. */
    final Audio221891 audio;
    
    /** Audio item reference */
    final AudioItem item;
    
    Audio221891$16(Audio221891 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(
            ShoutcastInfo shoutInfo) {
        audio.onTrackInfoReady(item, shoutInfo);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only error types -3 and -1 (a bad status page) keep the URL; other error types are ignored.
        if (errorType == -3 ||
                errorType == -1) {
            // Keep the stream whose status page was bad, so it is not fetched again.
            audio.lastBadHtml = url;
        }
    }
}
