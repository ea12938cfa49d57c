// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (not served): the members
// RenderPlayer and the players call, handed on to the host's android.media.MediaPlayer.
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.SurfaceHolder;

import java.io.IOException;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * Unlike ijkplayer, playback runs on android.media.MediaPlayer, so video size callbacks always
 * report a sample aspect ratio of 1/1 and seek positions are cast to int milliseconds.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private final MediaPlayer mp = new MediaPlayer();
    private float speed = 1.0f;

    // ijkplayer ends its native profiler here; the host's player has none.
    public static void native_profileEnd() {
    }

    public void setDataSource(String path) throws IOException {
        mp.setDataSource(path);
    }

    public void setDisplay(SurfaceHolder holder) {
        mp.setDisplay(holder);
    }

    public void prepareAsync() {
        mp.prepareAsync();
    }

    public void start() {
        mp.start();
        applySpeed();
    }

    public void pause() {
        mp.pause();
    }

    public void release() {
        mp.release();
    }

    public boolean isPlaying() {
        return mp.isPlaying();
    }

    public void seekTo(long msec) {
        mp.seekTo((int) msec);
    }

    public long getCurrentPosition() {
        return mp.getCurrentPosition();
    }

    public long getDuration() {
        return mp.getDuration();
    }

    public int getVideoWidth() {
        return mp.getVideoWidth();
    }

    public int getVideoHeight() {
        return mp.getVideoHeight();
    }

    // MediaPlayer starts playing when given a speed while paused, so the speed waits for start().
    public void setSpeed(float speed) {
        this.speed = speed;
        if (mp.isPlaying()) {
            applySpeed();
        }
    }

    private void applySpeed() {
        mp.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    public IjkTrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] tracks = mp.getTrackInfo();
        IjkTrackInfo[] out = new IjkTrackInfo[tracks == null ? 0 : tracks.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = new IjkTrackInfo(tracks[i].getTrackType(), tracks[i].getLanguage());
        }
        return out;
    }

    public int getSelectedTrack(int trackType) {
        return mp.getSelectedTrack(trackType);
    }

    public void selectTrack(int track) {
        mp.selectTrack(track);
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        mp.setOnPreparedListener(p -> l.onPrepared(this));
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        mp.setOnCompletionListener(p -> l.onCompletion(this));
    }

    public void setOnErrorListener(OnErrorListener l) {
        mp.setOnErrorListener((p, what, extra) -> l.onError(this, what, extra));
    }

    public void setOnInfoListener(OnInfoListener l) {
        mp.setOnInfoListener((p, what, extra) -> l.onInfo(this, what, extra));
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        mp.setOnVideoSizeChangedListener((p, w, h) -> l.onVideoSizeChanged(this, w, h, 1, 1));
    }
}
