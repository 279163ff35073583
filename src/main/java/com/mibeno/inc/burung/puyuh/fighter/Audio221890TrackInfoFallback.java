/*
 * Shows track info for an item without fetched metadata: it closes dialog 3, drops the pending
 * request and resets the scroll, then fills title and description from the item. Artist, album,
 * year and shoutcast are left blank before dialog 2 opens.
 */
package com.mibeno.inc.burung.puyuh.fighter;

final class Audio221890TrackInfoFallback implements Runnable {
	

	final Audio221890 audio;
	final AudioItem item;
	
	Audio221890TrackInfoFallback(Audio221890 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.forgetTrackInfoRequest();
		this.audio.resetTrackInfoScroll();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
