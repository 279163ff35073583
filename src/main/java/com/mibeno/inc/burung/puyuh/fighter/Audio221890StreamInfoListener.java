package com.mibeno.inc.burung.puyuh.fighter;

/**
 * Receives stream metadata for one item and routes results back to the activity.
 */
final class Audio221890StreamInfoListener implements StreamMetadataTask.TrackListener {
	

	final Audio221890 audio;
	final AudioItem item;
	
	Audio221890StreamInfoListener(Audio221890 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	/**
	 * The item kept at construction tells the screen which track this Shoutcast result belongs to.
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo result) { this.audio.showTrackInfo(this.item, result); }

	@Override
	public final void onError(String url, int errorCode) {
		// Only a bad or missing stats page keeps the stream URL, which differsFromLastBadHtml then
		// skips.
		if (errorCode == StreamMetadataTask.ERROR_BAD_PAGE || errorCode == StreamMetadataTask.ERROR_NO_PAGE)
			this.audio.lastBadHtml = url;
	}
}
