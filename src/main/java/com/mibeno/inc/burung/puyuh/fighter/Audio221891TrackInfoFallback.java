package com.mibeno.inc.burung.puyuh.fighter;

/** Shows the track info dialog with only the item's own title and description. */
final class Audio221891TrackInfoFallback implements Runnable {
    /** The screen that asked for the track info. */
    final Audio221891 audio;
    
    /** Audio item reference */
    final AudioItem item;    
    
    Audio221891TrackInfoFallback(Audio221891 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        
        // Cancel the progress dialog if necessary
        audio.removeDialog(3);
        audio.forgetTrackInfoRequest();
        audio.updateTrackInfoViews();
        
        // This is a fallback that shows only the item's own title and description, with the other
        // fields cleared.
        audio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked so nothing from an earlier track is shown.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // Dialog 2 opens last, after showingTrackInfo is already true.
        audio.showDialog(2);
    }
}
