/*
 * Receives metadata for an AudioItem and shows it in the track info dialog of Audio221892, filling
 * each field from the result, or from the item when the result is null.
 */
package com.mibeno.inc.burung.puyuh.fighter;

final class Audio221892TrackInfoCallback implements MetadataCallback
{

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		audio.removeDialog(3);
		audio.forgetTrackInfoRequest();

		// The title falls back to item.title when info or its title is null, while the other
		// fields become empty strings instead.
		audio.trackInfoTitle = info != null && info.title != null ? info.title : item.title;

		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// Cleared so that a value from an earlier lookup is not shown.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoScroll();
		audio.showDialog(2);
	}

	final AudioItem item;
	final Audio221892 audio;

	Audio221892TrackInfoCallback(Audio221892 audio, AudioItem item)
    {
		this.audio = audio;
		this.item = item;
    }
}
