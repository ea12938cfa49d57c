/*
 * Drives the mirror screens under Robolectric against local helpers: a vendor API server whose
 * open projections are counted, a socket thread that records the first line of each event request
 * a screen posts, and, for the adb case, FakePhone. Each test builds a screen from an intent
 * carrying a media type and client parameters, feeds it surface changes and keys, and then checks
 * what reached the helpers; assertClosed covers the teardown events shared by the RTMP-based
 * screens. setUp puts the host address, loopback dlnaIp and both servers in place before each
 * test.
 */
package com.garnelor.dlna.videorender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import cn.veldera.drender.R;
import cn.veldera.lib.wozapi.info.ApiServiceInfo;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.ShadowHostIp;
import com.myair.airdps.RaopServer;
import com.oblelio.dpsadb.Dpsadb;
import com.oblelio.dpsadb.SendCommands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.anyrtc.core.RTMPGuestKit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import vendorapi.VendorApiServer;

/** The mirror screens, started with the intent the engine sends, against a client on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w640dp-h360dp-land",
        shadows = ShadowHostIp.class, instrumentedPackages = "cn.veldera.player.base")
public class MirrorPlayersTest {
    /**
     * First request lines from the event listener, in arrival order; tests poll them with a 5 s
     * timeout.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private ServerSocket client;
    private VendorApiServer vendor;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        ShadowHostIp.ip = "192.0.2.10"; // the TV's address (DlnaUtil.isNetAccesible asks for it)
        // assertPlaying expects the RTMP play address to be this loopback value.
        DpsInfoStore.dlnaIp = "127.0.0.1";
        // The vendor server listens on the port taken from the URL ApiServiceInfo builds for this
        // app.
        vendor = VendorApiServer.start(URI.create(new ApiServiceInfo(app).getUrl()).getPort());
        // the phone's event listener: keeps each request's first line, answers 200
        client = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (true) {
                try (Socket s = client.accept()) {
                    InputStream in = s.getInputStream();
                    String request = new String(in.readAllBytes(), "UTF-8");
                    events.add(request.split("\r\n")[0]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                } catch (Exception e) {
                    // Any failure ends the thread, including the accept failure that follows
                    // client.close() in tearDown.
                    return;
                }
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        client.close();
        vendor.stop();
        // dlnaIp is static, so it is cleared for tests that run after this class.
        DpsInfoStore.dlnaIp = null;
    }

    @Test
    public void airplayMirror() throws Exception {
        // Media type 6 with an event URL: the screen plays over RTMP and opens a projection at the
        // vendor server.
        ActivityController<MyAirdpsPlayer> c = start(MyAirdpsPlayer.class, new Intent()
                .putExtra("dmr_media_type", 6).putExtra("client_event_url", "127.0.0.1:" + client.getLocalPort()));
        MyAirdpsPlayer a = c.get();
        assertPlaying(a);
        PushRig.waitFor(() -> openProjections() == 1);

        // The surface change is what sets RaopServer's static video and audio players.
        surfaceChanged(a.findViewById(R.id.airdpsSurfaceView));
        assertNotNull(RaopServer.mVideoPlayer);
        assertNotNull(RaopServer.mAudioPlayer);
        assertEquals("POST /eventMirrorStart HTTP/1.1", events.poll(5, TimeUnit.SECONDS));

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("RaopServer").stream().anyMatch(l -> l.msg.startsWith("disconnect client")));
        // assertClosed also checks the stop event, the closed projection and the stopped RTMP
        // play.
        assertClosed(c);
        // Closing the screen clears both static players again.
        assertNull(RaopServer.mVideoPlayer);
        assertNull(RaopServer.mAudioPlayer);
    }

    @Test
    public void adbMirrorWithoutPhone() {
        MyAirdpsPlayer a = start(MyAirdpsPlayer.class, new Intent()
                .putExtra("dmr_media_type", 7).putExtra("client_para", "127.0.0.1;1280;8")).get();
        surfaceChanged(a.findViewById(R.id.airdpsSurfaceView));
        assertEquals(a.getString(R.string.dpsadb_connect_statu),
                ((TextView) a.findViewById(R.id.txt_status)).getText().toString());
        assertEquals("Network OR ADB connection failed", ShadowToast.getTextOfLatestToast());
        long now = SystemClock.uptimeMillis();  // a touch finds no session
        // dispatchTouchEvent returns false: the view does not consume the touch.
        assertFalse(a.findViewById(R.id.airdpsSurfaceView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void adbMirror() throws Exception {
        AtomicInteger frames = new AtomicInteger();
        // A fake decoder for video/avc that counts each buffer it is given and copies it to the
        // output unchanged.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            frames.incrementAndGet();
            out.put(in);
        }));
        // try-with-resources closes both phone ports and the screen connection at the end, even
        // when an assertion fails.
        try (FakePhone phone = new FakePhone()) {
            ActivityController<MyAirdpsPlayer> c = start(MyAirdpsPlayer.class, new Intent()
                    .putExtra("dmr_media_type", 7).putExtra("client_para", "127.0.0.1;1280;8"));
            MyAirdpsPlayer a = c.get();
            SurfaceView view = a.findViewById(R.id.airdpsSurfaceView);
            surfaceChanged(view);
            // no server jar in the assets: nothing pushed, the one on the phone is started
            String started = phone.shell.poll(5, TimeUnit.SECONDS);
            // The message shows the whole command when the check fails.
            assertTrue(started, started.contains("app_process / " + SendCommands.SERVER_CLASS + " 127.0.0.1 8192000 1280"));
            // pushPath stays null until a SEND record arrives.
            assertNull(phone.pushPath);

            // Three packets with flags 2, 1 and 0, each with its own payload.
            DataInputStream fromTv = phone.acceptScreen(
                    FakePhone.packet(2, new byte[] {0, 0, 0, 1, 0x67, 66, 0, 30, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x38}),
                    FakePhone.packet(1, new byte[] {0, 0, 0, 1, 0x65, 1, 2}),
                    FakePhone.packet(0, new byte[] {0, 0, 0, 1, 0x41, 3, 4}));
            // Of the three packets, two pass through the fake decoder.
            PushRig.waitFor(() -> frames.get() == 2);
            int showWidth = 0;
            // Polls for up to 100 rounds of 20 ms, running main looper work each time, until the
            // screen has recorded the shown width.
            for (int i = 0; i < 100 && showWidth == 0; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
                showWidth = ReflectionHelpers.getField(a, "showWidth");
            }
            int showHeight = ReflectionHelpers.getField(a, "showHeight");
            assertTrue(showWidth > 0);

            long now = SystemClock.uptimeMillis();
            // The touch goes out as four ints: action, 0, then x and y scaled by the view's size
            // over the shown size; with a 640-wide view and showWidth 320, x = 100 becomes 200.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
            assertEquals(MotionEvent.ACTION_DOWN, fromTv.readInt());
            assertEquals(0, fromTv.readInt());
            assertEquals(100 * view.getWidth() / showWidth, fromTv.readInt());
            assertEquals(50 * view.getHeight() / showHeight, fromTv.readInt());

            // Dpsadb keeps one pending event: let the touch go out before the key
            Thread.sleep(200);
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            // The first Back is sent to the phone as its key code and does not close the screen.
            assertEquals(KeyEvent.KEYCODE_BACK, fromTv.readInt());
            assertFalse(a.isFinishing());
            // The second Back finishes the activity.
            a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertTrue(a.isFinishing());

            // the stopped Dpsadb starts again, and ends by itself when the phone breaks off mid-frame
            Dpsadb adb = ReflectionHelpers.getField(a, "dpsadb");
            adb.start(view.getHolder().getSurface(), "127.0.0.1", 720, 1280);
            // A new screen connection carries two more packets, one of which reaches the decoder,
            // taking the count from 2 to 3.
            phone.acceptScreen(FakePhone.packet(2, new byte[] {0, 0, 0, 1, 0x67, 66, 0, 30, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x38}),
                    FakePhone.packet(1, new byte[] {0, 0, 0, 1, 0x65, 1, 2}));
            PushRig.waitFor(() -> frames.get() == 3);
            DataOutputStream cut = new DataOutputStream(phone.screen.getOutputStream());
            // A frame that announces 100 bytes but sends only 10 before the socket closes, so the
            // reader meets end-of-stream mid-frame.
            cut.writeInt(100);
            cut.write(new byte[10]);
            phone.screen.close();
            // is_stop turning true shows the reader ended on its own.
            PushRig.waitFor(() -> ReflectionHelpers.<Boolean>getField(adb, "is_stop"));
            c.pause().stop().destroy();

            // a session that leaving the screen ends hangs up on the phone
            c = start(MyAirdpsPlayer.class, new Intent()
                    .putExtra("dmr_media_type", 7).putExtra("client_para", "127.0.0.1;1280;8"));
            surfaceChanged(c.get().findViewById(R.id.airdpsSurfaceView));
            // Starting the new session runs another shell command on the phone.
            assertNotNull(phone.shell.poll(5, TimeUnit.SECONDS));
            // No packets are sent; the returned stream is used only to watch for the TV hanging
            // up.
            fromTv = phone.acceptScreen();
            c.pause().stop().destroy();
            // -1 is end-of-stream: destroying the screen closed its connection; a hang would
            // instead fail after the 10 s socket timeout.
            assertEquals(-1, fromTv.read());

            // a server jar, when there is one, is pushed before it is started
            byte[] jar = "PK\3\4 server".getBytes();
            // The jar goes in Base64-encoded; a return of 0 comes with the push and the start
            // command both reaching the phone.
            assertEquals(0, new SendCommands().SendAdbCommands(app, Base64.encode(jar, Base64.NO_WRAP),
                    "127.0.0.1", "127.0.0.1", 8192000, 1280));
            assertEquals(SendCommands.SERVER_PATH, phone.pushPath);
            // The bytes arrive split into DATA records, which FakePhone joins back together.
            assertArrayEquals(jar, phone.pushed.toByteArray());
        }
    }

    @Test
    public void rtmpMirrorPlaysAPushedSong() throws Exception {
        // start() sets the host address to the rig's value, replacing the one from setUp, and runs
        // DMRService for the controller.
        PushRig rig = new PushRig().start();
        try {
            ActivityController<MyMirrorPlayer> c = start(MyMirrorPlayer.class,
                    new Intent().putExtra("client_event_url", "127.0.0.1:" + client.getLocalPort()));
            PushRig.idle();  // the render player binds
            rig.phone.setUri("http://127.0.0.1:8000/song.mp3", "object.item.audioItem.musicTrack", "");
            rig.phone.play();
            TextView end = c.get().findViewById(R.id.end_time);
            // PushRig gives every data source 600000 ms, shown as 00:10:00.
            PushRig.waitFor(() -> "00:10:00".equals(end.getText().toString()));
            // The progress runnable is read before teardown so the handler can be checked for it
            // afterwards.
            Runnable progress = ReflectionHelpers.getField(c.get(), "mUpdateProgressRunnable");
            c.pause().stop().destroy();
            assertFalse(c.get().mMainHandler.hasCallbacks(progress));  // no loop outlives the screen
        } finally {
            rig.stop();
        }
    }

    @Test
    public void rtmpMirror() throws Exception {
        ActivityController<MyMirrorPlayer> c = start(MyMirrorPlayer.class,
                new Intent().putExtra("client_event_url", "127.0.0.1:" + client.getLocalPort()));
        MyMirrorPlayer a = c.get();
        assertPlaying(a);
        // The start event is posted before the projection count is awaited.
        assertEquals("POST /eventMirrorStart HTTP/1.1", events.poll(5, TimeUnit.SECONDS));
        PushRig.waitFor(() -> openProjections() == 1);

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertClosed(c);
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setClass points the intent at the screen under test, so callers can pass a bare Intent
        // with extras.
        return Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
    }

    /** RTMP play of the engine's stream: DpsInfoStore's dlnaIp and mirrorPort. */
    private static void assertPlaying(Activity a) {
        // mGuest is private, so it is read by reflection; its fields record the play address and
        // whether it plays.
        RTMPGuestKit guest = ReflectionHelpers.getField(a, "mGuest");
        assertEquals("127.0.0.1", guest.playIp);
        assertEquals(DpsInfoStore.mirrorPort, guest.playPort);
        assertTrue(guest.playing);
    }

    /** Closing tells the client the user stopped, ends the projection and stops RTMP play. */
    private void assertClosed(ActivityController<? extends Activity> c) throws Exception {
        // The guest is fetched before the screen is destroyed so its state can still be checked
        // afterwards.
        RTMPGuestKit guest = ReflectionHelpers.getField(c.get(), "mGuest");
        // Destroying the screen posts the stop event and closes the projection; both are awaited
        // below.
        c.pause().stop().destroy();
        assertEquals("POST /eventStopByUser HTTP/1.1", events.poll(5, TimeUnit.SECONDS));
        PushRig.waitFor(() -> openProjections() == 0);
        assertTrue(guest.cleared && !guest.playing);
    }

    private int openProjections() {
        Map<?, ?> open = ReflectionHelpers.getField(vendor, "openProjections");
        // The map is read while holding the vendor object's lock.
        synchronized (vendor) {
            return open.size();
        }
    }

    /**
     * Sends surfaceChanged straight to every registered callback with format 0 and the view's
     * current size, without a surfaceCreated call first.
     */
    private static void surfaceChanged(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
        }
    }
}
