package com.mibeno.inc.burung.puyuh.fighter;

/**
 * Listener that forwards fetched Shoutcast info for one item back to the activity.
 */
final class Audio221892StreamInfoListener implements StreamMetadataTask.TrackListener
{
	
	Audio221892StreamInfoListener(Audio221892 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		audio.loadTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only these two error codes keep the returned HTML. Other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			// Store html
			audio.lastBadHtml = html;
		}
	}

	final AudioItem item;
	final Audio221892 audio;
}
