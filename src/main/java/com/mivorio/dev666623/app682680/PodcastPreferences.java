package com.mivorio.dev666623.app682680;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type kept in the default preferences under "player_type"; STREAM when none is.
     */
    static PlayerType getPlayerType(Context context) {
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException, and the match is case-sensitive.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
