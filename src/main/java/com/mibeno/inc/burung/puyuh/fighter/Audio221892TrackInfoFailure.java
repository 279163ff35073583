/*
 * Runnable that removes dialog 3 from Audio221892 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import android.widget.Toast;

final class Audio221892TrackInfoFailure implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

	final Audio221892 audio;
	
	Audio221892TrackInfoFailure(Audio221892 audio)
    {
		this.audio = audio;
    }
}
