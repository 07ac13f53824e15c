package com.example.user.kendaigo;

import android.content.Context;

/** Background music of a raw resource, looped at a fixed volume. */
public class BgmPlayer {
    private final PerfectLoopMediaPlayer player;

    public BgmPlayer(Context context, int resId, float volume) {
        player = PerfectLoopMediaPlayer.create(context, resId);
        player.setVolume(volume, volume);
    }

    public void start() {
        player.start();
    }

    public void stop() {
        player.stop();
    }
}
