/*
 * Runs DMRService under Robolectric with the host address fixed through ShadowHostIp, a free port,
 * and a stored render name and UUID. It talks to the service through DmrController as a phone
 * would. StartDlnaState and DpsActionRequest events from RxEventBus go into one list in arrival
 * order, so startState reads the first entry and later checks index further into it. The tests
 * cover the published description, renaming through the binder, a port already in use, and a media
 * push. For the push, they check that the player activity starts and that commands wait until a
 * render Handler registers. They also check that seek, pause and stop are relayed, that state is
 * reported back and that named actions are forwarded to the bus.
 */
package com.garnelor.dlna.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garnelor.dlna.videorender.PushRig.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.veldera.lib.RxEventBus;
import cn.veldera.lib.player.core.IpHelper;
import cn.veldera.player.base.DpsActionRequest;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.DpsPlayerDispenser;
import cn.veldera.player.base.ShadowHostIp;
import cn.veldera.player.base.evmsg.StartDlnaState;

import com.garnelor.dlna.dmr.DmrController;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

// DMRService started directly, behind the licence check; a DmrController plays the phone.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowHostIp.class,
        instrumentedPackages = "cn.veldera.player.base")
public class DMRServiceTest {

    /**
     * A copy-on-write list, because bus callbacks may add entries from other threads while the
     * test reads it.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private ServiceController<DMRService> service;
    private int port;

    @Before
    public void setUp() {
        RxEventBus.GetInstance().on(StartDlnaState.class, events::add);
        RxEventBus.GetInstance().on(DpsActionRequest.class, events::add);
        // A fixed address keeps the service away from this machine's interfaces; the first test
        // checks it ends up in dlnaIp.
        ShadowHostIp.ip = "192.168.1.5";
        // A free port is picked for each test and stored for the service to bind.
        // takenPortReportsFailure binds it first to make the start fail.
        port = new IpHelper().GetFreePort();
        DpsInfoStore.setPort(port);
        Application app = RuntimeEnvironment.getApplication();
        DpsInfoStore.setMediaRenderName(app, "客厅TV");
        DpsInfoStore.setMediaRenderUUID(app, "5fbebfa1-affc-4fd3-aeec-f9dd75ef2cd3");
        // The service is only created here. startCommand runs later through startState, so a test
        // can arrange things before the service starts.
        service = Robolectric.buildService(DMRService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        // Setting the dispenser map back to null undoes the player mapping that one test installs.
        // Unsubscribing and clearing the address keep later tests from seeing this test's handlers
        // and host.
        DpsPlayerDispenser.init(service.get(), null);
        RxEventBus.GetInstance().un(StartDlnaState.class);
        RxEventBus.GetInstance().un(DpsActionRequest.class);
        ShadowHostIp.ip = null;
    }

    private StartDlnaState startState() throws InterruptedException {
        // The start result arrives as the first bus event, so this waits until the list is no
        // longer empty.
        service.startCommand(0, 1);
        waitFor(() -> !events.isEmpty());
        return (StartDlnaState) events.get(0);
    }

    private Intent nextActivity() throws InterruptedException {
        // Started activities are recorded asynchronously, so this waits until one is queued before
        // taking it.
        waitFor(() -> shadowOf(service.get()).peekNextStartedActivity() != null);
        return shadowOf(service.get()).getNextStartedActivity();
    }

    @Test
    public void startsOnStoredPortNameAndUuid_renamesThroughBinder() throws Exception {
        assertTrue(startState().state);
        assertEquals("192.168.1.5", DpsInfoStore.dlnaIp);
        DmrController phone = new DmrController("127.0.0.1", port);
        String desc = phone.description();
        assertTrue(desc, desc.contains("<friendlyName>客厅TV</friendlyName>"));
        assertTrue(desc, desc.contains("uuid:5fbebfa1-affc-4fd3-aeec-f9dd75ef2cd3"));

        // onBind returns a binder in this process, so asInterface gives back the local
        // implementation and the calls run directly.
        IDMRService dmr = IDMRService.Stub.asInterface(service.get().onBind(new Intent()));
        // After this call with true, the new name is both published in the description and stored,
        // as the last assertion reads through DpsInfoStore.
        dmr.setRenderFriendlyName("卧室TV", true);
        assertTrue(phone.description().contains("<friendlyName>卧室TV</friendlyName>"));
        assertEquals("卧室TV", DpsInfoStore.getMediaRenderName(service.get()));
    }

    @Test
    public void takenPortReportsFailure() throws Exception {
        // Holding the port open makes the service's bind fail. The reported state then carries the
        // BindException text, and the service stops itself.
        try (ServerSocket taken = new ServerSocket(port)) {
            StartDlnaState state = startState();
            assertFalse(state.state);
            assertTrue(state.msg, state.msg.contains("BindException"));
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
        }
    }

    @Test
    public void pushedMediaStartsPlayerAndReachesRenderHandler() throws Exception {
        assertTrue(startState().state);
        DmrController phone = new DmrController("127.0.0.1", port);

        // The dRender module's map (class names) replaces the built-in player.
        DpsPlayerDispenser.init(service.get(), Collections.singletonMap("dps_dlna_player", "android.app.Activity"));
        assertEquals("OK", phone.setUri("http://127.0.0.1:8000/movie.mp4", "object.item.videoItem", "<DIDL-Lite/>"));
        phone.play();
        Intent video = nextActivity();
        assertEquals("android.app.Activity", video.getComponent().getClassName());
        // A videoItem push gives media type 0.
        assertEquals(0, video.getIntExtra("dmr_media_type", -1));
        // NEW_TASK is needed because the activity is started from a service context.
        assertTrue((video.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The player's RenderPlayer registers later: the queued URI and play reach it then.
        List<Message> got = new CopyOnWriteArrayList<>();
        // Each message is copied with obtain, because the original is recycled once handleMessage
        // returns.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(Message.obtain(msg));
            }
        };
        IDMRService dmr = IDMRService.Stub.asInterface(service.get().onBind(new Intent()));
        // Registering the handler delivers the queued SET_URI and then PLAY.
        dmr.setRenderHandler(handler);
        waitFor(() -> got.size() == 2);
        assertEquals(IDMRService.CMD_SET_URI, got.get(0).what);
        // SET_URI carries a String array holding the URI and then the item class.
        String[] uri = (String[]) got.get(0).obj;
        assertEquals("http://127.0.0.1:8000/movie.mp4", uri[0]);
        assertEquals("object.item.videoItem", uri[1]);
        assertEquals(IDMRService.CMD_PLAY, got.get(1).what);

        phone.seek(5000);
        phone.pause();
        phone.stop();
        waitFor(() -> got.size() == 5);
        assertEquals(IDMRService.CMD_SEEK, got.get(2).what);
        // Seek carries its target in arg1, 5000 here.
        assertEquals(5000, got.get(2).arg1);
        assertEquals(IDMRService.CMD_PAUSE, got.get(3).what);
        assertEquals(IDMRService.CMD_STOP, got.get(4).what);

        dmr.setPlayState("PLAYING");
        dmr.setProgress(1000, 5000);
        // State and the two progress numbers set through the binder are what the phone reads back,
        // in the order they were given.
        assertEquals("PLAYING 1000 5000", phone.state());

        // A player that is up takes the next push; once it has gone, a push starts a new one.
        phone.setUri("http://127.0.0.1:8000/a.jpg", "object.item.imageItem.photo", "");
        // With a handler registered, the photo push reaches it as the sixth message and no
        // activity starts.
        waitFor(() -> got.size() == 6);
        assertEquals("object.item.imageItem.photo", ((String[]) got.get(5).obj)[1]);
        assertNull(shadowOf(service.get()).peekNextStartedActivity());
        dmr.setRenderHandler(null);
        phone.setUri("http://127.0.0.1:8000/a.jpg", "object.item.imageItem.photo", "");
        // Once the handler is removed, the same push starts an activity again, this time with
        // media type 2 for the photo class.
        assertEquals(2, nextActivity().getIntExtra("dmr_media_type", -1));

        assertEquals("action without name", phone.action(null, "x"));  // refused: it never reaches the bus
        phone.action("seTheme", "dark");
        // events already holds the start state, so the forwarded action is the second entry.
        waitFor(() -> events.size() == 2);
        DpsActionRequest action = (DpsActionRequest) events.get(1);
        assertNotNull(action);
        assertEquals("seTheme", action.getAction());
        assertEquals("dark", action.getParameter());
    }
}
