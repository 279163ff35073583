/*
 * Shows the track info dialog using the AudioItem alone, after removing dialog 3 and dropping the
 * pending request: the title and description come from the item and every other field is left
 * blank.
 */
package com.mibeno.inc.burung.puyuh.fighter;

final class Audio221892TrackInfoFallback implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.forgetTrackInfoRequest();
		// Unlike Audio221892TrackInfoCallback, this resets the scroll before the fields are set.
		audio.resetTrackInfoScroll();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// The views are refreshed only after all the fields are set, and dialog 2 is shown after
		// that.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final AudioItem item;
	final Audio221892 audio;
	
	Audio221892TrackInfoFallback(Audio221892 audio, AudioItem item)
    {
		this.audio = audio;
		this.item = item;
    }
}
