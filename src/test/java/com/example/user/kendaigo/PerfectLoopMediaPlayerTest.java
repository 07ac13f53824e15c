/*
 * Checks that a PerfectLoopMediaPlayer plays again after stop and release, counting the playing
 * players through GameHost after each step.
 */
package com.example.user.kendaigo;

import static org.junit.Assert.assertEquals;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PerfectLoopMediaPlayerTest {
    @Test
    public void playsAgainAfterRelease() {
        // Every data source reports a 1000 ms duration and no preparation delay, so the players
        // are ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<MediaPlayer> players = GameHost.players();
        // as CameraPreviewActivity: start in onResume, stop and release in onPause
        final PerfectLoopMediaPlayer bgm = PerfectLoopMediaPlayer.create(RuntimeEnvironment.getApplication(), R.raw.kendai);
        bgm.start();
        assertEquals(1, GameHost.playing(players));
        bgm.stop();
        bgm.release();
        assertEquals(0, GameHost.playing(players));
        // Starting after release must bring one player back into play.
        bgm.start();
        assertEquals(1, GameHost.playing(players));
    }
}
