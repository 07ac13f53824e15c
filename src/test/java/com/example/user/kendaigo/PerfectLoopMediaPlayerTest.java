package com.example.user.kendaigo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PerfectLoopMediaPlayerTest {
    private final List<MediaPlayer> players = new ArrayList<>();

    private int playing() {
        int n = 0;
        for (MediaPlayer p : players) {
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) n++;
        }
        return n;
    }

    @Test
    public void playsAgainAfterRelease() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // as CameraPreviewActivity: start in onResume, stop and release in onPause
        final PerfectLoopMediaPlayer bgm = PerfectLoopMediaPlayer.create(RuntimeEnvironment.getApplication(), R.raw.kendai);
        bgm.start();
        assertEquals(1, playing());
        bgm.stop();
        bgm.release();
        assertEquals(0, playing());
        bgm.start();
        assertEquals(1, playing());
    }
}
