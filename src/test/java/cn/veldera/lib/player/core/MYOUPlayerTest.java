/*
 * Exercises the MYOUPlayer SDK facade under Robolectric. ShadowHostIp supplies the host address,
 * and a local vendor API server on port 18733 answers network calls. The player is a static
 * singleton with a static started flag, so tearDown clears both and the IP after each test to keep
 * one test's state out of the next. Tests cover the refused start, screen codes built locally or
 * fetched from the server, the URLs built from the stored token, and the AirPlay ports together
 * with Close.
 */
package cn.veldera.lib.player.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garnelor.dlna.videorender.PushRig.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.ShadowHostIp;

import com.garnelor.dlna.service.DMRService;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vendorapi.VendorApiServer;

// The SDK facade. Everything past the licence check is reached by standing behind it
// (bAlreadyStart, the stored token), as the check always refuses.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowHostIp.class,
        instrumentedPackages = "cn.veldera.player.base")
public class MYOUPlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        MYOUPlayer._myouPlayer = null;
        MYOUPlayer.bAlreadyStart = false;
        ShadowHostIp.ip = null;
    }

    @Test
    public void startServiceEndsInTheLicenceRefusal() throws Exception {
        // The server is up, so the failure comes from the licence answer, not from a connection
        // error. result is a one-slot array because the lambdas cannot assign a local variable.
        VendorApiServer vendor = VendorApiServer.start(18733);
        try {
            StartUpCfg cfg = new StartUpCfg();
            cfg.PlayerName = "云帆TV-123";
            cfg.ScreenCodeType = 1;
            cfg.AppSecret = "YOUR_APP_SECRET";
            String[] result = new String[1];
            MYOUPlayer.of(app).useDRender().StartService(cfg).subscribe(
                    ok -> result[0] = "started", err -> result[0] = err.getMessage());
            // The callbacks may arrive later, so the test polls until either one has filled the
            // slot.
            waitFor(() -> result[0] != null);
            assertTrue(result[0], result[0].contains("授权"));
            // After the refusal the SDK is not started and no service was launched.
            assertFalse(MYOUPlayer.of(app).IsStartUp());
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            vendor.stop();
        }
    }

    /**
     * Builds a fresh player on each call, with the given address, stored port and screen code
     * type, and blockingFirst waits for the first code emitted.
     */
    private String code(String ip, int port, int type) {
        ShadowHostIp.ip = ip;
        DpsInfoStore.setPort(port);
        MYOUPlayer player = new MYOUPlayer(app);
        player.startUpCfg.ScreenCodeType = type;
        return player.GetScreenCode().blockingFirst();
    }

    @Test
    public void screenCodeEncodesPrivateAddressesAndPort() throws Exception {
        assertEquals("zndwii", code("192.168.1.5", 49155, 0));
        assertEquals("a", code("10.0.0.0", 49152, 0));
        assertEquals("clxbn", code("10.1.2.3", 49160, 0));
        assertEquals("zndptn", code("172.31.255.255", 49168, 0));
        assertEquals("xxxxxx", code("172.32.1.1", 49152, 0));
        assertEquals("xxxxxx", code("192.0.2.2", 49152, 0));
        assertEquals("------", code(null, 49152, 0));

        // Type 1 asks the server for a six-digit code. A second fresh player gets the same code,
        // so the code is kept beyond the player object. With the server stopped, type 1 falls back
        // to the local encoding.
        VendorApiServer vendor = VendorApiServer.start(18733);
        String served;
        try {
            served = code("192.168.1.5", 49155, 1);
            assertTrue(served, served.matches("\\d{6}"));
            assertEquals(served, code("192.168.1.5", 49155, 1));  // the device keeps its code
        } finally {
            vendor.stop();
        }
        assertEquals("zndwii", code("192.168.1.5", 49155, 1));  // server down: the local code
    }

    @Test
    public void presentationAndQrUrls() {
        // before a start (no token yet): the fallback, as GetQrUrl, and the fallback app-net info
        assertEquals("SDK未启动", MYOUPlayer.of(app).GetPresentationUrl());
        // A null listener and a zero stop flag are accepted before any start.
        MYOUPlayer.of(app).setMirrorDataListener(null);
        MYOUPlayer.of(app).setRenderPlayerStop(0);
        ShadowHostIp.ip = "192.168.1.5";
        DpsInfoStore.setPort(49155);
        DpsInfoStore.setAuthorizationToken(app, "3f9a2c71000000000420215c0c0a80105");
        DpsInfoStore.setMediaRenderName(app, "云帆TV-123");
        assertEquals("SDK未启动", MYOUPlayer.of(app).GetQrUrl());
        // Once the SDK counts as started, the presentation URL is the host, the stored port, /d/
        // and the token's first six characters, 3f9a2c here. The QR URL ends with the whole token,
        // the app id and the render name.
        MYOUPlayer.bAlreadyStart = true;
        assertEquals("http://192.168.1.5:49155/d/3f9a2c.html", MYOUPlayer.of(app).GetPresentationUrl());
        String qr = MYOUPlayer.of(app).GetQrUrl();
        assertTrue(qr, qr.endsWith("?token=3f9a2c71000000000420215c0c0a80105&appid="
                + new AppInfo(app).getAppId() + "&name=云帆TV-123"));
    }

    @Test
    public void airplayStartRecordsPortsAndCloseStopsEverything() throws Exception {
        // Calls the private startRaopServer by reflection, then checks the stored RAOP and AirPlay
        // ports. They match the server's ports, differ from each other, and the DNS notifier
        // carries the AirPlay port and the device name.
        MYOUPlayer player = (MYOUPlayer) MYOUPlayer.of(app);
        DpsInfoStore.setMediaRenderName(app, "云帆TV-123");
        Method start = MYOUPlayer.class.getDeclaredMethod("startRaopServer");
        start.setAccessible(true);
        start.invoke(player);
        assertTrue(DpsInfoStore.raopPort > 0);
        assertEquals(player.raopServer.getPort(), DpsInfoStore.raopPort);
        assertEquals(player.raopServer.getAirPort(), DpsInfoStore.airplayPort);
        assertNotEquals(DpsInfoStore.raopPort, DpsInfoStore.airplayPort);
        assertEquals(DpsInfoStore.airplayPort, player.dnsNotify.airplayPort);
        assertEquals("云帆TV-123", player.dnsNotify.deviceName);

        // Marked as started before Close. Close then clears the started state, stops DMRService
        // and zeroes the RAOP port on both the server and the notifier.
        MYOUPlayer.bAlreadyStart = true;
        player.Close();
        assertFalse(player.IsStartUp());
        assertEquals(DMRService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, player.raopServer.getPort());
        assertEquals(0, player.dnsNotify.raopPort);
    }
}
