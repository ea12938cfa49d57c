/*
 * Gives the player tests a running DMRService and a DmrController aimed at its port, so a test can
 * push media as a phone would and collect the activity the service starts. start() must run before
 * push(); stop() undoes the static host address and player dispenser state. The static helpers
 * drive Robolectric's main looper and fake surfaces, and waitFor polls a condition with real
 * sleeps while running posted work. MediaEngine replaces MediaPlayer, recording every instance and
 * reporting a fixed video size and tracks.
 */
package com.garnelor.dlna.videorender;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.veldera.lib.player.core.IpHelper;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.ShadowHostIp;
import cn.veldera.player.base.DpsPlayerDispenser;

import com.garnelor.dlna.dmr.DmrController;
import com.garnelor.dlna.service.DMRService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for the player tests: DMRService started directly (behind the licence check)
 * and bindable, a DmrController in place of the phone, every medium 10 minutes long.
 */
public class PushRig {
    public Application app;
    /**
     * Set only by start(); push() needs it.
     */
    public DmrController phone;
    /**
     * Stays null unless start() ran, which stop() checks.
     */
    private ServiceController<DMRService> service;

    public PushRig() {
        app = RuntimeEnvironment.getApplication();
        // MediaEngine's state is static, so it is reset here: no recorded players and track 1
        // selected.
        MediaEngine.made.clear();
        MediaEngine.selected = 1;
    }

    public PushRig start() {
        useNetwork();
        // The free port goes to DpsInfoStore and to the controller, so both use the same renderer
        // port.
        int port = new IpHelper().GetFreePort();
        DpsInfoStore.setPort(port);
        // startCommand runs with flags 0 and start id 1.
        service = Robolectric.buildService(DMRService.class).create().startCommand(0, 1);
        // Registers the service's binder so any bindService to DMRService in the app receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DMRService.class), service.get().onBind(new Intent()));
        phone = new DmrController("127.0.0.1", port);
        // Every data source reports a 600000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        return this;
    }

    public void stop() {
        // The service is only destroyed when start() ran.
        if (service != null) service.destroy();
        ShadowHostIp.ip = null;
        // Resets DpsPlayerDispenser with a null second argument.
        DpsPlayerDispenser.init(app, null);
    }

    // The renderer's host has an address on its network.
    public static void useNetwork() {
        ShadowHostIp.ip = "192.168.1.5";
    }

    // The phone pushes a URI and plays it; returns the player screen DMRService starts.
    public Intent push(String uri, String upnpClass) throws Exception {
        // Each controller call is one HTTP request to the renderer port; play follows setUri.
        phone.setUri(uri, upnpClass, "");
        phone.play();
        // getNextStartedActivity removes the intent it returns, so a later call sees only newer
        // starts.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    // The host creates the surface of a SurfaceView.
    public static void surface(SurfaceView view, int w, int h) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Every callback gets surfaceCreated first, then a surface change with format 0 and the
        // given size, then posted work runs.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        holder.emitSurfaceChanged(0, w, h);
        idle();
    }

    public static void idle() {
        // Runs all main-looper tasks due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        // Moves the main-looper clock forward by ms and runs the tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 s, running main-looper work each round; the
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // The host's media engine: a 1280x960 video with a video and two audio tracks.
    @Implements(MediaPlayer.class)
    public static class MediaEngine extends ShadowMediaPlayer {
        /**
         * Every MediaPlayer built while this shadow is active, in creation order.
         */
        public static final List<MediaEngine> made = new ArrayList<>();
        /**
         * Shared by all instances and used for every track type.
         */
        public static int selected = 1;
        /**
         * Last speed given through setPlaybackParams.
         */
        public float speed = 1.0f;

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
            // Index 0 is type 1 and indexes 1 and 2 are type 2, so the default selection of 1 is
            // the "eng" track.
            return new MediaPlayer.TrackInfo[]{track(1, "und"), track(2, "eng"), track(2, "chi")};
        }

        @Implementation
        protected int getSelectedTrack(int type) { return selected; }

        @Implementation
        protected void selectTrack(int index) { selected = index; }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) { speed = params.getSpeed(); }

        static MediaPlayer.TrackInfo track(int type, String lang) {
            MediaFormat f = new MediaFormat();
            f.setString(MediaFormat.KEY_LANGUAGE, lang);
            // The TrackInfo constructor is not public, so it is called by reflection with the type
            // and a format holding only the language.
            return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, f));
        }
    }
}
