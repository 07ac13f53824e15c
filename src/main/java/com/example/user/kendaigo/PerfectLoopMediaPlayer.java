package com.example.user.kendaigo;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

/**
 * Loops a sound without a gap: a second prepared MediaPlayer is chained to the playing one with
 * setNextMediaPlayer and takes over when it completes. It keeps its source, so start() after
 * stop() or release() plays again.
 */
public class PerfectLoopMediaPlayer {
    private final Context context;
    private final Uri source;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private MediaPlayer current;
    private MediaPlayer next;

    private PerfectLoopMediaPlayer(Context context, Uri source) {
        this.context = context;
        this.source = source;
    }

    public static PerfectLoopMediaPlayer create(Context context, String path) {
        return new PerfectLoopMediaPlayer(context, Uri.fromFile(new File(path)));
    }

    public static PerfectLoopMediaPlayer create(Context context, int resId) {
        return new PerfectLoopMediaPlayer(context,
                Uri.parse("android.resource://" + context.getPackageName() + "/" + resId));
    }

    /** For the players made from now on: the callers set it before start(). */
    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    public void start() {
        if (current == null) {
            current = newPlayer();
            chainNext();
        }
        current.start();
    }

    /** Pauses and rewinds; start() plays from the beginning. */
    public void stop() {
        current.pause();
        current.seekTo(0);
    }

    public void release() {
        current.release();
        next.release();
        current = null;
        next = null;
    }

    private MediaPlayer newPlayer() {
        final MediaPlayer player = MediaPlayer.create(context, source);
        player.setVolume(leftVolume, rightVolume);
        return player;
    }

    private void chainNext() {
        next = newPlayer();
        current.setNextMediaPlayer(next);
        current.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // the chained player has started: it becomes the current one
                player.release();
                current = next;
                chainNext();
            }
        });
    }
}
