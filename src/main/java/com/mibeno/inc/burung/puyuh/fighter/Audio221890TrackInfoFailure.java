/*
 * Closes dialog 3 on the Audio221890 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import android.widget.Toast;

final class Audio221890TrackInfoFailure implements Runnable {
	

	final Audio221890 audio;

	Audio221890TrackInfoFailure(Audio221890 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
