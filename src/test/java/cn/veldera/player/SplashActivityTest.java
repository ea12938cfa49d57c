/*
 * Runs SplashActivity on a fresh install under Robolectric. On first launch it checks that the
 * agreement dialog shows and that its first link opens FullScreenX5Activity. Accepting must store
 * version code 100 and then end on the red licence-failure tip and toast, after which a relaunch
 * shows no dialog. Declining must finish the activity and exit with status 0 without storing a
 * version, and with no active network, accepting must show the no-network tip at once. A local
 * vendor API server on a fixed port runs for the whole class, so the licence check gets an answer.
 */
package cn.veldera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import cn.veldera.lib.player.core.MYOUPlayer;
import cn.veldera.utils.AppConst;
import cn.veldera.utils.DpsSQLiteKit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import vendorapi.VendorApiServer;

/** First launch: the agreement dialog, its link, 同意 / 不同意, the licence refusal, no network. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SplashActivityTest {
    /**
     * Null when start threw; in that case stopVendorServer leaves the server that already held the
     * port running.
     */
    private static VendorApiServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    /** The vendor API stand-in on the port api_url names (kept if one already runs there). */
    @BeforeClass
    public static void startVendorServer() {
        try {
            server = VendorApiServer.start(18733);
        } catch (IOException alreadyRunning) {
            server = null;
        }
    }

    @AfterClass
    public static void stopVendorServer() {
        if (server != null) server.stop();
    }

    /**
     * The player singleton, its started flag and x5IsOpen are static, so each test clears them and
     * starts SplashActivity as if nothing had run before.
     */
    @Before
    public void reset() {
        MYOUPlayer._myouPlayer = null;
        MYOUPlayer.bAlreadyStart = false;
        AppConst.x5IsOpen = false;
    }

    /** Runs main-looper work until the condition holds (background work lands there). */
    static void idleUntil(BooleanSupplier done) {
        // Gives up after 10 seconds. Each pass runs all pending main-looper tasks and then sleeps
        // 20 ms, so results posted by background threads are picked up about every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Assumes the id belongs to a TextView; an id missing from the dialog makes getText throw a
     * NullPointerException.
     */
    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private int storedVerCode() {
        // Opens the database through DpsSQLiteKit at version 100 and reads verCode from the first
        // row. An empty table gives 0, which is how the decline test shows that nothing was
        // stored.
        try (Cursor c = new DpsSQLiteKit(app, DpsSQLiteKit.MianDBName, 100).getReadableDatabase()
                .rawQuery("select verCode from " + DpsSQLiteKit.DpsTableAppVer, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Both launches share one test because the second depends on the version the first one stored.
     */
    @Test
    public void firstLaunchAgreeStartsServiceUntilLicenceRefusalThenNoDialog() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("个人信息保护指引", text(dialog, R.id.title));
        assertEquals("同意", text(dialog, R.id.positive));
        assertEquals("不同意", text(dialog, R.id.negtive));

        // the 《用户协议》 link opens the in-app web page
        TextView message = dialog.findViewById(R.id.message);
        Spanned spanned = (Spanned) message.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // The message holds exactly two clickable spans; index 0 is the service-agreement link
        // checked here.
        assertEquals(2, links.length);
        links[0].onClick(message);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(FullScreenX5Activity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://app.example/protocol/service.html", web.getStringExtra("data_url"));
        // Reset after the link opened the web page, so the flag set by that opening does not carry
        // into the rest of the test.
        AppConst.x5IsOpen = false;

        // Pressing the positive button dismisses the dialog and writes the version code given to
        // DpsSQLiteKit, 100 here, before the service starts.
        dialog.findViewById(R.id.positive).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(100, storedVerCode());
        TextView tips = splash.findViewById(R.id.splash_tips);
        // The licence answer comes from a background thread, so the tip turns red only after that
        // result is posted to the main looper.
        idleUntil(() -> tips.getCurrentTextColor() == Color.RED);
        assertTrue(tips.getText().toString(), tips.getText().toString().startsWith("应用授权校验失败"));
        // The same failure text is also shown as a toast.
        assertEquals(tips.getText().toString(), ShadowToast.getTextOfLatestToast());
        // The refused licence leaves the player not started.
        assertFalse(MYOUPlayer.bAlreadyStart);

        // second launch: no dialog, straight to the service
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Only the instance needs clearing; bAlreadyStart is already false after the refusal.
        MYOUPlayer._myouPlayer = null;
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        TextView tips2 = again.findViewById(R.id.splash_tips);
        idleUntil(() -> tips2.getCurrentTextColor() == Color.RED);
        assertTrue(tips2.getText().toString().startsWith("应用授权校验失败"));
    }

    @Test
    public void agreeWithoutNetworkShowsNoNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the splash treat the device as offline. The tip is read
        // straight after the click without idling, so it is set synchronously.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        TextView tips = splash.findViewById(R.id.splash_tips);
        assertEquals("未连接网络", tips.getText().toString());
        assertEquals(Color.RED, tips.getCurrentTextColor());
    }

    @Test
    public void disagreeLeavesTheAppWithoutStoringTheVersion() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        SecurityManager old = System.getSecurityManager();
        // This manager allows every permission check but turns System.exit into a
        // SecurityException that carries the status. That lets the test survive the exit and read
        // the code, and the previous manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.negtive).performClick();
            fail("不同意 should end the process");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        // The activity is already finishing when exit is attempted, and verCode stays 0 because
        // declining writes nothing.
        assertTrue(splash.isFinishing());
        assertEquals(0, storedVerCode());
    }
}
