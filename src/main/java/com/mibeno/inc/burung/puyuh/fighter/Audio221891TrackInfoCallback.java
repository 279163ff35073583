package com.mibeno.inc.burung.puyuh.fighter;

/** Fills the track info fields from an item's metadata and shows the dialog. */
final class Audio221891TrackInfoCallback implements MetadataCallback {
    /** The screen that asked for the track info. */
    final Audio221891 audio;
    
    /** Audio item reference */
    final AudioItem item;
    
    Audio221891TrackInfoCallback(Audio221891 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Cancel the progress dialog if necessary
        audio.removeDialog(3);
        audio.forgetTrackInfoRequest();
        
        // The fetched title wins only when it is non-empty; a null result, a null title or an
        // empty one all give item.title.
        audio.trackInfoTitle = (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0) ? trackInfo.title : item.title;
        // A null result still shows the dialog, with only the title and description filled in.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This metadata path never has Shoutcast info, so any earlier value is cleared.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        // Views are updated only after every field is set, so the dialog shows this item's values
        // alone.
        audio.updateTrackInfoViews();
        audio.showDialog(2);
    }
}
