package com.garnelor.dlna.videorender;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.veldera.lib.player.core.IpHelper;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.DpsPlayerDispenser;

import com.garnelor.dlna.dmr.DmrController;
import com.garnelor.dlna.service.DMRService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Assume;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part for the player tests: DMRService started directly (behind the licence check)
 * and bindable, a DmrController in place of the phone, every medium 10 minutes long.
 */
public class PushRig {
    public Application app;
    public DmrController phone;
    private ServiceController<DMRService> service;

    public PushRig() {
        app = RuntimeEnvironment.getApplication();
    }

    public PushRig start() {
        useNetwork();
        int port = new IpHelper().GetFreePort();
        DpsInfoStore.setPort(port);
        service = Robolectric.buildService(DMRService.class).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DMRService.class), service.get().onBind(new Intent()));
        phone = new DmrController("127.0.0.1", port);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        return this;
    }

    public void stop() {
        if (service != null) service.destroy();
        DpsInfoStore.bUseNetwork = "auto";
        DpsPlayerDispenser.init(app, null);
    }

    // The renderer uses the first interface with an IPv4 address.
    static void useNetwork() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        DpsInfoStore.bUseNetwork = ni.getName();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // no network
        }
        Assume.assumeTrue("no network interface", false);
    }

    // The phone pushes a URI and plays it; returns the player screen DMRService starts.
    public Intent push(String uri, String upnpClass) throws Exception {
        phone.setUri(uri, upnpClass, "");
        phone.play();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    // The host creates the surface of a SurfaceView.
    public static void surface(SurfaceView view, int w, int h) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, w, h);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
