/*
 * Gives each test a fresh server in setUp and stops it in tearDown. errorOf turns an Observable
 * into its terminal outcome: ignoreElements drops the values, and blockingGet returns the
 * Throwable, or null when the stream completes normally.
 */
package cn.veldera.lib.wozapi;

import android.app.Application;
import android.content.Context;

import cn.veldera.lib.wozapi.info.ApiServiceInfo;
import cn.veldera.lib.wozapi.model.StartProjectionInput;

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
    public void licenceCheckFailsWithoutServer() {
        // Stopping the server first makes the licence check end in an IOException from the failed
        // connection; tearDown then stops it a second time.
        server.stop();
        assertTrue(errorOf(new CheckStrategy().RxCheck(context, "any-secret", 1, 1, 533, false, 0)) instanceof IOException);
    }

    @Test
    public void projectionIsOpenedThenClosed() {
        DSCHttpClient client = new DSCHttpClient(context);
        StartProjectionInput input = new StartProjectionInput(context);
        input.logConnectId = "";
        input.types = "DLNAPush";
        // Opening a projection returns a non-empty id. Closing with that id completes without
        // error, while closing with an empty id ends in an error.
        String id = client.StartProjection(input).blockingFirst();
        assertTrue(id.length() > 0);

        assertNull(errorOf(client.EndProjection(id)));
        assertNotNull(errorOf(client.EndProjection("")));
    }
}
