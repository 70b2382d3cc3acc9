package com.syrizo.tools;

import android.content.Context;
import android.media.MediaPlayer;

public class ToolBeep {
    /**
     * Plays a raw sound once; with vibrate set (errors and warnings) the device also vibrates.
     */
    public static void play(Context context, int rawId, boolean vibrate) {
        MediaPlayer player = MediaPlayer.create(context, rawId);
        // create returns null when the sound can't be prepared; then only the vibration runs.
        if (player != null) {
            // The player releases itself when playback ends.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
        if (vibrate) ToolVibrate.vibrateOnce(context, 300);
    }
}
