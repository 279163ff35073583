package com.mibeno.inc.burung.puyuh.fighter;

import android.widget.Toast;

/** Closes the progress dialog and says the track info could not be fetched. */
final class Audio221891TrackInfoFailure implements Runnable {
    /** The screen that asked for the track info. */
    final Audio221891 audio;  
    
    Audio221891TrackInfoFailure(Audio221891 audio) {
        this.audio = audio;
    }

    /**
     * No item is kept: the same fixed message is shown whichever track failed.
     */
    @Override
    public final void run() {
        // Any progress dialog is closed before the failure is reported, so it does not stay on
        // screen.
        audio.removeDialog(3);
        // The message holds nothing from the item or the error.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
