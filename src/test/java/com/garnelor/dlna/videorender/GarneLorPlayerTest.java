/*
 * Runs GarneLorPlayer under Robolectric in two ways: once started from the intent DMRService
 * produces after PushRig's controller pushes a video, and once opened directly with no host
 * address. The first test checks the fitted surface size, the delayed title bar, the clock, the
 * broadcast menu item and the two-step Back; the second checks the no-network dialog and that Back
 * closes the screen.
 */
package com.garnelor.dlna.videorender;

import static com.garnelor.dlna.videorender.PushRig.idle;
import static com.garnelor.dlna.videorender.PushRig.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.veldera.drender.R;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.ShadowHostIp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

// The built-in player DpsPlayerDispenser gives without dRender, pushed to through DMRService.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w640dp-h360dp-land-mdpi", shadows = {PushRig.MediaEngine.class, ShadowHostIp.class},
        instrumentedPackages = "cn.veldera.player.base")
public class GarneLorPlayerTest {
    // A new rig per test clears MediaEngine's record of created players, so made.get(0) is the
    // player of this test.
    private PushRig rig;
    private GarneLorPlayer activity;

    @Before
    public void setUp() {
        rig = new PushRig();
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    private GarneLorPlayer open(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle() after it runs
        // work those steps posted to the main looper.
        GarneLorPlayer a = Robolectric.buildActivity(GarneLorPlayer.class, intent).setup().get();
        idle();
        return a;
    }

    private boolean key(int code) {
        // Calls onKeyDown directly, skipping dispatch, and returns whether the activity consumed
        // the key.
        return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void pushedVideoPlaysWithTitleMenuAndBack() throws Exception {
        // start() brings up DMRService and sets the host address, which open() needs for the
        // player to start a MediaPlayer.
        rig.start();
        Intent intent = rig.push("http://127.0.0.1:8000/movie.mp4", "object.item.videoItem");
        assertEquals(GarneLorPlayer.class.getName(), intent.getComponent().getClassName());
        activity = open(intent);
        // The player gets its surface here, with a 640x360 size.
        PushRig.surface(activity.findViewById(R.id.videoSurfaceView), 640, 360);
        PushRig.MediaEngine engine = PushRig.MediaEngine.made.get(0);
        assertTrue(engine.isReallyPlaying());

        ViewGroup videoLayout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity.findViewById(R.id.videoSurfaceView).getLayoutParams();
        int h = videoLayout.getHeight();
        // MediaEngine reports a 1280x960 video, so the surface is fitted to the layout's height at
        // 4:3 and centred: with a height of 360 it is 480 wide, and in a 640-wide layout the left
        // margin is (640 - 480) / 2 = 80.
        assertEquals(h, lp.height);
        assertEquals(h * 4 / 3, lp.width);
        assertEquals((videoLayout.getWidth() - lp.width) / 2, lp.leftMargin);

        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        assertFalse(wm.getViews().stream().anyMatch(v -> v instanceof HeadUI));
        idleFor(500);  // the title bar comes after start
        assertTrue(wm.getViews().stream().anyMatch(v -> v instanceof HeadUI && v.getVisibility() == View.VISIBLE));

        // Together with the 500 ms above this advances the clock by 65999 ms, just under 66 s, and
        // the position shows as 00:01:05.
        idleFor(65499);
        assertEquals("00:01:05", ((TextView) activity.findViewById(R.id.start_time)).getText());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals("Broadcast DMR to Network", item.getTitle().toString());
        // Selecting the first item makes the DmrStack log an "announce" message under its tag,
        // which the next line checks for.
        activity.onOptionsItemSelected(item);
        assertTrue(ShadowLog.getLogsForTag("DmrStack").stream().anyMatch(l -> l.msg.startsWith("announce")));

        View pane = activity.findViewById(R.id.control_pane);
        // A tap on the video layout brings up the control pane.
        videoLayout.performClick();
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertTrue(key(KeyEvent.KEYCODE_BACK));  // hides the pane while playing
        assertEquals(View.INVISIBLE, pane.getVisibility());
        assertFalse(activity.isFinishing());
        // With the pane already hidden, the second Back finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkDialogAndBackCloses() {
        // A null address means the host has no network, so the player shows a dialog and creates
        // no MediaPlayer.
        ShadowHostIp.ip = null;
        activity = open(new Intent(rig.app, GarneLorPlayer.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(PushRig.MediaEngine.made.isEmpty());
        // Unlike key(), this sends a full press through the activity's dispatch, down and then up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
