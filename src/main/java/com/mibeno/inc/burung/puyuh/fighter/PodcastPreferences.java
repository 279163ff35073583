package com.mibeno.inc.burung.puyuh.fighter;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's audio settings, read from the default shared preferences. */
public class PodcastPreferences {

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
