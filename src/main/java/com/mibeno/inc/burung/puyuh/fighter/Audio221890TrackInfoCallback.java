/*
 * Receives the outcome of a metadata request for one AudioItem and updates the Audio221890 screen.
 * On success it closes dialog 3, drops the pending request, fills the track-info fields from the
 * item and the result, refreshes the views and opens dialog 2; on error it records the item's URI
 * and shows a toast.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import android.widget.Toast;

final class Audio221890TrackInfoCallback implements MetadataCallback {
	

	final Audio221890 audio;
	final AudioItem item;
	
	Audio221890TrackInfoCallback(Audio221890 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.forgetTrackInfoRequest();
		this.audio.trackInfoTitle = this.item.title;
		// A null result still opens the info dialog, with artist, album and year left blank.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.resetTrackInfoScroll();
		this.audio.showDialog(2);
	}

	/**
	 * The track's URI is remembered as failing, as differsFromLastBadHtml expects, and the failure
	 * is shown.
	 */
	@Override
	public final void onError(String url, String message) {
		this.audio.lastBadHtml = this.item.uri;
		Toast.makeText(this.audio, R.string.error_unable_to_get_metadata, Toast.LENGTH_LONG).show();
	}
}
