/*
 * Drives the DLNA renderer screen end to end under Robolectric. A PushRig plays the phone, pushing
 * media through the renderer service, and the shadowed MediaEngine records every player the screen
 * creates. setUp loads the dRenderKit map into DpsPlayerDispenser before any activity opens, and
 * tearDown stops the rig and restores the two statics that tests change. The helpers open the
 * activity, give its surface a size, send keys and read the seek position after the main looper
 * idles. Each test then checks one area: fitting, progress and seeking, the pane and track
 * controls, buffering text, music and picture pushes, startup URLs, or failure paths.
 */
package cn.veldera.drender.cv;

import static com.garnelor.dlna.videorender.PushRig.idle;
import static com.garnelor.dlna.videorender.PushRig.idleFor;
import static com.garnelor.dlna.videorender.PushRig.surface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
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
import cn.veldera.player.base.ShadowHostIp;
import cn.veldera.player.base.DpsPlayerDispenser;

import com.garnelor.dlna.service.DMRService;
import com.garnelor.dlna.videorender.CacheManager;
import com.garnelor.dlna.videorender.PushRig;
import com.garnelor.dlna.videorender.PushRig.MediaEngine;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

// A phone pushes to the dRender player (dRenderKit's map), through DMRService.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w640dp-h360dp-land-mdpi",
        shadows = {MediaEngine.class, ShadowHostIp.class},
        instrumentedPackages = "cn.veldera.player.base")
public class DpsDlnaPlayerTest {

    // Created fresh for each test; it holds the app, the phone side and the media server, and
    // tearDown stops them.
    private PushRig rig;
    // Set by playVideo or by a test that opens its own screen; key and view read it, so call them
    // only after one of these.
    private DpsDlnaActivity activity;

    @Before
    public void setUp() {
        rig = new PushRig();
        dRenderKit kit = new dRenderKit();
        kit.load();
        // Registered before any push, so the activity opened later by a pushed intent is served
        // from this map.
        DpsPlayerDispenser.init(rig.app, kit.getMap());
    }

    @After
    public void tearDown() {
        rig.stop();
        // Both values are statics that the speed and music tests change, so they are put back to
        // 1.0x and the default background after each test.
        DpsInfoStore.ijkPlayerSpeed = 1.0f;
        dRenderKit.dpsMusicBg = R.drawable.music_bg;
    }

    private DpsDlnaActivity open(Intent intent) {
        // setup() runs create, start and resume; idle then runs the posts the screen queued while
        // starting.
        DpsDlnaActivity a = Robolectric.buildActivity(DpsDlnaActivity.class, intent).setup().get();
        idle();
        return a;
    }

    // Starts the rig and pushes a video item, then checks that the push routed to DpsDlnaActivity.
    // It opens the screen and sizes its surface to the 640x360 window of the qualifiers. Exactly
    // one engine is expected, and only after surface() has run.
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

    // Calls onKeyDown directly, without dispatch, and returns whether the activity consumed the
    // key.
    private boolean key(int code) {
        return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    // Static so it works on any engine; the value is in milliseconds, as the 300-second drag
    // landing near 300000 shows.
    private static int pos(MediaEngine engine) {
        idle();  // the seek completes
        return engine.getCurrentPositionRaw();
    }

    // Only the newest toast is visible, so each check must come right after the action that raised
    // it.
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
        // The surface is fitted to 480x360 and centred in the 640-wide window: (640 - 480) / 2
        // gives the 80 left margin.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view(R.id.videoSurfaceView).getLayoutParams();
        assertEquals(480, lp.width);
        assertEquals(360, lp.height);
        assertEquals(80, lp.leftMargin);

        // Advances the clock just under 126 s. The time text shows 00:02:05, and the seek bar,
        // counted in seconds, sits at 125 of the 600 s duration. The phone's state carries
        // position and duration in milliseconds, so the position must fall between 120000 and
        // 129999.
        idleFor(125999);
        assertEquals("00:02:05", ((TextView) view(R.id.start_time)).getText());
        assertEquals("00:10:00", ((TextView) view(R.id.end_time)).getText());
        assertEquals(125, ((SeekBar) view(R.id.seek)).getProgress());
        assertTrue(rig.phone.state(), rig.phone.state().matches("PLAYING 12\\d{4} 600000"));

        // Pause and play act on the engine and also on the transport state the phone reads back.
        view(R.id.play_control_pause).performClick();
        idle();
        assertFalse(engine.isReallyPlaying());
        assertTrue(rig.phone.state().startsWith("PAUSED_PLAYBACK"));
        view(R.id.play_control_play).performClick();
        idle();
        assertTrue(engine.isReallyPlaying());

        SeekBar bar = (SeekBar) view(R.id.seek);
        // Replays a user drag through the bar's listener. The value 300 is in seconds, so the
        // engine lands near 300000 ms, within the 100 ms tolerance.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 300, true);
        drag.onStopTrackingTouch(bar);
        assertEquals(300000, pos(engine), 100);

        // Right steps forward 30 s, so 300000 becomes 330000 and the forward toast appears.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(330000, pos(engine), 100);
        assertEquals("前进: 30秒 ", toast());
        // Near the end the step is clamped: 30 s from 590000 would pass the 600000 duration, so
        // the engine stops at 598000, 2 s short of the end.
        engine.setCurrentPosition(590000);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(598000, pos(engine), 100);
        // Left from 12000 would go below zero, so it is clamped to 0.
        engine.setCurrentPosition(12000);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, pos(engine), 100);
        assertEquals("后退: 30秒 ", toast());

        // A seek from the phone reaches the engine asynchronously, so the test polls with waitFor
        // instead of idling once.
        rig.phone.seek(60000);
        PushRig.waitFor(() -> engine.getCurrentPositionRaw() == 60000);
        // A song pushed while the video is up plays in this screen, on the music background.
        rig.phone.setUri("http://127.0.0.1:8000/song.mp3", "object.item.audioItem.musicTrack", "");
        rig.phone.play();
        PushRig.waitFor(() -> MediaEngine.made.size() == 2 && MediaEngine.made.get(1).isReallyPlaying());
        // With dpsMusicBg at its default the background is a GradientDrawable, unlike the
        // ColorDrawable a colour resource gives in the song test. No newly started activity means
        // the song did not open a new screen.
        assertTrue(view(R.id.dps_cv_dlna_isv).getBackground() instanceof GradientDrawable);
        assertNull(shadowOf(rig.app).peekNextStartedActivity());

        // Stop from the phone finishes the activity, and the renderer reports STOPPED.
        rig.phone.stop();
        PushRig.waitFor(activity::isFinishing);
        assertTrue(rig.phone.state().startsWith("STOPPED"));
    }

    @Test
    public void paneSpeedTracksKeysAndAutoHide() throws Exception {
        MediaEngine engine = playVideo();
        View pane = view(R.id.control_pane);
        // The pane starts INVISIBLE. Auto-hide later sets GONE and the back key sets INVISIBLE, so
        // the test tells the paths apart by these values.
        assertEquals(View.INVISIBLE, pane.getVisibility());

        LinearLayout tracks = (LinearLayout) view(R.id.audio_track_layout);
        assertEquals(View.VISIBLE, tracks.getVisibility());
        // Three children, with the track buttons at indexes 1 and 2; the first track starts
        // selected.
        assertEquals(3, tracks.getChildCount());
        DpsPlayCtrlBtn eng = (DpsPlayCtrlBtn) tracks.getChildAt(1);
        DpsPlayCtrlBtn chi = (DpsPlayCtrlBtn) tracks.getChildAt(2);
        assertEquals("eng", eng.getText().toString());
        assertTrue(eng.isSelected());
        // Clicking the second track selects track index 2 in the engine, toasts the track name and
        // moves the selection to that button.
        chi.performClick();
        assertEquals("切换音轨: chi", toast());
        assertEquals(2, MediaEngine.selected);
        assertTrue(chi.isSelected());

        assertTrue(key(KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, pane.getVisibility());
        LinearLayout speeds = (LinearLayout) view(R.id.speed_buttons_layout);
        // Child 4 of the speed row is the 1.5x button. Choosing it sets the static speed, moves
        // the selection off 1x and applies to the running engine.
        DpsPlayCtrlBtn x15 = (DpsPlayCtrlBtn) speeds.getChildAt(4);
        x15.performClick();
        assertEquals("倍速设置: 1.5X", toast());
        assertEquals(1.5f, DpsInfoStore.ijkPlayerSpeed, 0);
        assertTrue(x15.isSelected());
        assertFalse(view(R.id.speed_1_x).isSelected());
        assertEquals(1.5f, engine.speed, 0);
        // the next film the phone pushes plays at the chosen speed
        rig.phone.setUri("http://127.0.0.1:8000/movie2.mp4", "object.item.videoItem", "");
        rig.phone.play();
        PushRig.waitFor(() -> MediaEngine.made.size() == 2 && MediaEngine.made.get(1).isReallyPlaying());
        // Later checks act on the new engine, which was created with the static speed already set.
        engine = MediaEngine.made.get(1);
        assertEquals(1.5f, engine.speed, 0);

        // The test waits in real time rather than with idleFor, so the pane's hide is timed by the
        // wall clock. 5300 ms passes that timer, and idle then runs the hide, which sets GONE.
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
        // Up also shows the pane; of the two backs that follow, the first hides it and the second
        // finishes the screen.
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
        // The rendering-start event clears the loading view, which is still gone 5 s later.
        engine.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        idleFor(5000);
        assertEquals(View.GONE, loading.getVisibility());

        // Buffering start arms a 4 s delay. At 3000 ms nothing shows; at 4000 ms the loading view
        // appears with a speed in Kb/s. Buffering end hides it again.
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

    @Test
    public void songShowsMusicBackgroundAndPictureShowsInRemoteImageView() throws Exception {
        rig.start();
        // Sets the static music background to a colour, so the song screen shows a ColorDrawable
        // of that colour; tearDown restores the default.
        new dRenderKit().setMusicBackground(android.R.color.holo_blue_dark);
        activity = open(rig.push("http://127.0.0.1:8000/song.mp3", "object.item.audioItem.musicTrack"));
        idle();
        View image = view(R.id.dps_cv_dlna_isv);
        assertEquals(rig.app.getColor(android.R.color.holo_blue_dark), ((ColorDrawable) image.getBackground()).getColor());
        assertTrue(MediaEngine.made.get(0).isReallyPlaying());
        assertTrue(rig.phone.state().startsWith("PLAYING"));

        // A local HTTP server on an ephemeral port serves a 64x48 PNG, so the bitmap's size proves
        // the picture came over the network.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        server.createContext("/p.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png";
            rig.phone.setUri(url, "object.item.imageItem.photo", "");  // to the song's screen
            rig.phone.play();
            // The image cache gaining the URL marks the download as done. The screen keeps the
            // picture in a private bitmap field, read here by reflection.
            PushRig.waitFor(() -> CacheManager.sImage.get(url) != null);
            assertNull(shadowOf(rig.app).peekNextStartedActivity());
            Bitmap shown = ReflectionHelpers.getField(view(R.id.dps_cv_dlna_isv), "bitmap");
            assertEquals(64, shown.getWidth());
            assertEquals(48, shown.getHeight());
            assertTrue(rig.phone.state().startsWith("PLAYING"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void startupVideoPlaysOnceSurfaceExists() throws Exception {
        rig.start();
        // Opens the screen directly with a startup URL and media type 0, with no push.
        Intent intent = new Intent(rig.app, DpsDlnaActivity.class)
                .putExtra("dps_service_starting_url", "http://127.0.0.1:8000/welcome.mp4")
                .putExtra("dmr_media_type", 0);
        activity = open(intent);
        // Nothing exists before the surface; the player is made once the surface is created.
        assertTrue(MediaEngine.made.isEmpty());
        SurfaceView sv = (SurfaceView) view(R.id.videoSurfaceView);
        surface(sv, 640, 360);
        assertEquals(1, MediaEngine.made.size());
        assertTrue(MediaEngine.made.get(0).isReallyPlaying());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8000/welcome.mp4"), MediaEngine.made.get(0).getDataSource());
        // A later surface change must not create a second player.
        shadowOf(sv).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 360);
        idle();
        assertEquals(1, MediaEngine.made.size());
    }

    @Test
    public void withoutNetworkTipShowsAndNothingIsCreated() {
        // A null host IP means no network. The tip shows, no service is bound and no player is
        // made. A back down/up pair sent through dispatchKeyEvent still finishes the screen.
        ShadowHostIp.ip = null;
        activity = open(new Intent(rig.app, DpsDlnaActivity.class).putExtra("dmr_media_type", 0));
        assertEquals(View.VISIBLE, view(R.id.cv_dlna_video_tips).getVisibility());
        assertTrue(shadowOf(rig.app).getBoundServiceConnections().isEmpty());
        assertTrue(MediaEngine.made.isEmpty());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unbindableServiceToastsAndUnplayableVideoClosesScreen() {
        // useNetwork gives the host an address so the bind is attempted. Declaring DMRService
        // unbindable makes the bind fail, which raises the service-failure toast.
        PushRig.useNetwork();
        shadowOf(rig.app).declareComponentUnbindable(new ComponentName(rig.app, DMRService.class));
        String bad = "http://127.0.0.1:8000/broken.mp4";
        // The shadow media player throws for this data source, so once the surface exists the
        // screen closes itself.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("unsupported"));
        activity = open(new Intent(rig.app, DpsDlnaActivity.class).putExtra("dps_service_starting_url", bad));
        assertEquals("DLNA 渲染服务启动失败", toast());
        surface(activity.findViewById(R.id.videoSurfaceView), 640, 360);
        assertTrue(activity.isFinishing());
    }
}
