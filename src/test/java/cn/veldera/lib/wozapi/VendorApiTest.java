package cn.veldera.lib.wozapi;

import android.app.Application;
import android.content.Context;

import cn.veldera.lib.wozapi.info.ApiServiceInfo;
import cn.veldera.lib.wozapi.model.StartProjectionInput;
import cn.veldera.lib.wozkit.info.DpsAppConst;

import io.reactivex.Observable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.URI;

import vendorapi.VendorApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The SDK's vendor API calls against the stand-in server, started on the port api_url names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VendorApiTest {
    private Context context;
    private VendorApiServer server;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        DpsAppConst.setAppId("test-app");
        server = VendorApiServer.start(URI.create(new ApiServiceInfo(context).getUrl()).getPort());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Throwable errorOf(Observable<?> o) {
        return o.ignoreElements().blockingGet();
    }

    @Test
    public void licenceCheckIsRefusedWithServerTextAndFailsWithoutServer() {
        Throwable refused = errorOf(new CheckStrategy().RxCheck(context, "any-secret", 1, 1, 533, false, 0));
        assertNotNull(refused);
        assertTrue(refused.getMessage(), refused.getMessage().startsWith("应用授权校验失败"));
        assertTrue(refused.getMessage(), refused.getMessage().contains("test-app"));

        server.stop();
        assertTrue(errorOf(new CheckStrategy().RxCheck(context, "any-secret", 1, 1, 533, false, 0)) instanceof IOException);
    }

    @Test
    public void startUpGivesTheSameCodeToTheSameDevice() {
        DSCHttpClient client = new DSCHttpClient(context);
        String code = client.StartUp("投屏TV-100", "192.168.1.20", "49152").blockingFirst().pjCode;
        assertEquals(6, code.length());
        assertEquals(code, client.StartUp("投屏TV-100", "192.168.1.20", "49152").blockingFirst().pjCode);
    }

    @Test
    public void projectionIsOpenedThenClosedOnce() {
        DSCHttpClient client = new DSCHttpClient(context);
        StartProjectionInput input = new StartProjectionInput(context);
        input.logConnectId = "";
        input.types = "DLNAPush";
        String id = client.StartProjection(input).blockingFirst();
        assertTrue(id.length() > 0);

        assertNull(errorOf(client.EndProjection(id)));
        Throwable again = errorOf(client.EndProjection(id));
        assertTrue(again.getMessage(), again.getMessage().contains(id));
        assertNotNull(errorOf(client.EndProjection("")));
    }
}
