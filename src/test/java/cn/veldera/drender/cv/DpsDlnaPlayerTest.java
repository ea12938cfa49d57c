package cn.veldera.drender.cv;

import static com.garnelor.dlna.videorender.PushRig.idle;
import static com.garnelor.dlna.videorender.PushRig.idleFor;
import static com.garnelor.dlna.videorender.PushRig.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.veldera.drender.DpsDlnaActivity;
import cn.veldera.drender.R;
import cn.veldera.drender.dRenderKit;
import cn.veldera.drender.widget.DpsPlayCtrlBtn;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.DpsPlayerDispenser;

import com.garnelor.dlna.videorender.PushRig;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// A phone pushes to the dRender player (dRenderKit's map), through DMRService.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w640dp-h360dp-land-mdpi",
        shadows = DpsDlnaPlayerTest.MediaEngine.class)
public class DpsDlnaPlayerTest {

    // The host's media engine: a 1280x960 video with a video and two audio tracks.
    @Implements(MediaPlayer.class)
    public static class MediaEngine extends ShadowMediaPlayer {
        static final List<MediaEngine> made = new ArrayList<>();
        static int selected = 1;

        @Override
        protected void __constructor__() {
            super.__constructor__();
            made.add(this);
        }

        @Implementation
        protected int getVideoWidth() { return 1280; }

        @Implementation
        protected int getVideoHeight() { return 960; }

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            return new MediaPlayer.TrackInfo[]{track(1, "und"), track(2, "eng"), track(2, "chi")};
        }

        @Implementation
        protected int getSelectedTrack(int type) { return selected; }

        @Implementation
        protected void selectTrack(int index) { selected = index; }

        static MediaPlayer.TrackInfo track(int type, String lang) {
            MediaFormat f = new MediaFormat();
            f.setString(MediaFormat.KEY_LANGUAGE, lang);
            return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, f));
        }
    }

    private PushRig rig;
    private DpsDlnaActivity activity;

    @Before
    public void setUp() {
        rig = new PushRig();
        MediaEngine.made.clear();
        MediaEngine.selected = 1;
        dRenderKit kit = new dRenderKit();
        kit.load();
        DpsPlayerDispenser.init(rig.app, kit.getMap());
    }

    @After
    public void tearDown() {
        rig.stop();
        DpsInfoStore.ijkPlayerSpeed = 1.0f;
        dRenderKit.dpsMusicBg = R.drawable.music_bg;
    }

    private DpsDlnaActivity open(Intent intent) {
        ActivityController<DpsDlnaActivity> c = Robolectric.buildActivity(DpsDlnaActivity.class, intent).setup();
        idle();
        return c.get();
    }

    private MediaEngine playVideo() throws Exception {
        rig.start();
        Intent intent = rig.push("http://127.0.0.1:8000/movie.mp4", "object.item.videoItem");
        assertEquals(DpsDlnaActivity.class.getName(), intent.getComponent().getClassName());
        activity = open(intent);
        surface(activity.findViewById(R.id.videoSurfaceView), 640, 360);
        assertEquals(1, MediaEngine.made.size());
        MediaEngine engine = MediaEngine.made.get(0);
        assertTrue(engine.isReallyPlaying());
        return engine;
    }

    private boolean key(int code) {
        return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static int pos(MediaEngine engine) {
        idle();  // the seek completes
        return engine.getCurrentPositionRaw();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void pushedVideoIsFittedShowsProgressSeeksAndStops() throws Exception {
        MediaEngine engine = playVideo();
        assertTrue(rig.phone.state(), rig.phone.state().startsWith("PLAYING"));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view(R.id.videoSurfaceView).getLayoutParams();
        assertEquals(640, view(R.id.cv_dlna_video_rLayout).getWidth());
        assertEquals(480, lp.width);
        assertEquals(360, lp.height);
        assertEquals(80, lp.leftMargin);

        idleFor(125999);
        assertEquals("00:02:05", ((TextView) view(R.id.start_time)).getText());
        assertEquals("00:10:00", ((TextView) view(R.id.end_time)).getText());
        assertEquals(125, ((SeekBar) view(R.id.seek)).getProgress());
        assertTrue(rig.phone.state(), rig.phone.state().matches("PLAYING 12\\d{4} 600000"));

        view(R.id.play_control_pause).performClick();
        idle();
        assertFalse(engine.isReallyPlaying());
        assertTrue(rig.phone.state().startsWith("PAUSED_PLAYBACK"));
        view(R.id.play_control_play).performClick();
        idle();
        assertTrue(engine.isReallyPlaying());

        SeekBar bar = (SeekBar) view(R.id.seek);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 300, true);
        drag.onStopTrackingTouch(bar);
        assertEquals(300000, pos(engine), 100);

        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(330000, pos(engine), 100);
        assertEquals("前进: 30秒 ", toast());
        engine.setCurrentPosition(590000);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(598000, pos(engine), 100);
        engine.setCurrentPosition(12000);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, pos(engine), 100);
        assertEquals("后退: 30秒 ", toast());

        rig.phone.seek(60000);
        PushRig.waitFor(() -> engine.getCurrentPositionRaw() == 60000);
        rig.phone.stop();
        PushRig.waitFor(activity::isFinishing);
        assertTrue(rig.phone.state().startsWith("STOPPED"));
    }

    @Test
    public void paneSpeedTracksKeysAndAutoHide() throws Exception {
        MediaEngine engine = playVideo();
        View pane = view(R.id.control_pane);
        assertEquals(View.INVISIBLE, pane.getVisibility());

        LinearLayout tracks = (LinearLayout) view(R.id.audio_track_layout);
        assertEquals(View.VISIBLE, tracks.getVisibility());
        assertEquals(3, tracks.getChildCount());
        DpsPlayCtrlBtn eng = (DpsPlayCtrlBtn) tracks.getChildAt(1);
        DpsPlayCtrlBtn chi = (DpsPlayCtrlBtn) tracks.getChildAt(2);
        assertEquals("eng", eng.getText().toString());
        assertTrue(eng.isSelected());
        chi.performClick();
        assertEquals("切换音轨: chi", toast());
        assertEquals(2, MediaEngine.selected);
        assertTrue(chi.isSelected());

        assertTrue(key(KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, pane.getVisibility());
        LinearLayout speeds = (LinearLayout) view(R.id.speed_buttons_layout);
        DpsPlayCtrlBtn x15 = (DpsPlayCtrlBtn) speeds.getChildAt(4);
        x15.performClick();
        assertEquals("倍速设置: 1.5X", toast());
        assertEquals(1.5f, DpsInfoStore.ijkPlayerSpeed, 0);
        assertTrue(x15.isSelected());
        assertFalse(view(R.id.speed_1_x).isSelected());

        Thread.sleep(5300);
        idle();
        assertEquals(View.GONE, pane.getVisibility());

        key(KeyEvent.KEYCODE_DPAD_CENTER);  // shows the pane and pauses
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertFalse(engine.isReallyPlaying());
        view(R.id.play_control_play).performClick();
        assertTrue(engine.isReallyPlaying());
        assertTrue(key(KeyEvent.KEYCODE_BACK));  // hides the pane while playing
        assertEquals(View.INVISIBLE, pane.getVisibility());
        assertFalse(activity.isFinishing());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(View.VISIBLE, pane.getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingTextAfterFourSecondsOfBuffering() throws Exception {
        MediaEngine engine = playVideo();
        View loading = view(R.id.video_loading);
        engine.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        idleFor(5000);
        assertEquals(View.GONE, loading.getVisibility());

        engine.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        idleFor(3000);
        assertEquals(View.GONE, loading.getVisibility());
        idleFor(1000);
        assertEquals(View.VISIBLE, loading.getVisibility());
        String text = ((TextView) view(R.id.video_loading_speed)).getText().toString();
        assertTrue(text, text.matches("正在加载...\\d+Kb/s"));
        engine.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        idle();
        assertEquals(View.GONE, loading.getVisibility());
    }
}
