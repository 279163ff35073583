package com.mibeno.inc.burung.puyuh.fighter;

import android.widget.Toast;

// Anonymous Runnable
final class Audio221891$19 implements Runnable {
    /** The parent, outer object class. */
    final Audio221891 audio;  
    
    Audio221891$19(Audio221891 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Any progress dialog is closed before the failure is reported, so it does not stay on
        // screen.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
