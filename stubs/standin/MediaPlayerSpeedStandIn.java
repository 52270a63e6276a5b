/*
 * Stand-in for the part of a device's media player that Robolectric's player (ShadowMediaPlayer)
 * lacks: the playback speed (MediaPlayer.getPlaybackParams / setPlaybackParams, native on a
 * device). As on a device, a speed above zero set on a prepared or paused player starts it.
 * Tests that play audio name it in @Config(shadows = ...).
 */
package standin;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class MediaPlayerSpeedStandIn extends ShadowMediaPlayer {
    private float speed = 1f;

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return new PlaybackParams().setSpeed(speed);
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        speed = params.getSpeed();
        if (speed > 0 && (getState() == State.PREPARED || getState() == State.PAUSED)) start();
    }
}
