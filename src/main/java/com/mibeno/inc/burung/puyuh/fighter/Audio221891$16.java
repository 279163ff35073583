package com.mibeno.inc.burung.puyuh.fighter;

// Anonymous StreamMetadataTask.LoaderCallback
final class Audio221891$16 implements StreamMetadataTask.LoaderCallback {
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
        audio.showTrackInfo(item, shoutInfo);
    }

    @Override
    public final void onLoaderError(String html, int errorType) {
        // Only error types -3 and -1 keep the page; other error types are ignored.
        if (errorType == -3 ||
                errorType == -1) {
            // Keep the last bad html page for these error types.
            audio.lastBadHtml = html;
        }
    }
}
