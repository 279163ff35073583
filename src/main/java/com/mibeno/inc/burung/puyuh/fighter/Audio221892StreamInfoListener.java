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
		// The item kept at construction tells the screen which track the Shoutcast info is for.
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only a bad or missing status page keeps the stream URL. Other errors are ignored.
		if (errorCode == StreamMetadataTask.ERROR_BAD_PAGE || errorCode == StreamMetadataTask.ERROR_NO_PAGE)
		{
			audio.lastBadHtml = url;
		}
	}

	/**
	 * Both set once, in the constructor.
	 */
	final AudioItem item;
	final Audio221892 audio;
}
