package cn.veldera.lib.wozkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import cn.veldera.lib.wozkit.info.AppInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WozKitTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loggerWritesThroughEachAdapterOnlyWhileDebug() throws Exception {
        WozGlobal.GetInstance().setAppContext(context);
        File log = new File(WozGlobal.GetInstance().getAppContext().getFilesDir(), "logs/woz.log");
        WozLogger.clearLogAdapters();
        WozLogger.addLogAdapter(new Logger.LogcatLogAdapter());
        WozLogger.addLogAdapter(new Logger.DiskLogAdapter());

        WozLogger.isDebug = false;
        WozLogger.e("hidden");
        assertTrue(ShadowLog.getLogsForTag("WozLogger").isEmpty());
        assertTrue(!log.exists());

        WozLogger.isDebug = true;
        WozLogger.w("shown");
        WozLogger.json(java.util.Map.of("k", 1));
        WozLogger.isDebug = false;
        assertEquals("shown", ShadowLog.getLogsForTag("WozLogger").get(0).msg);
        String written = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(written.contains("WozLogger: shown") && written.contains("{\"k\":1}"));
    }

    @Test
    public void netHelperTellsNoNetworkAndWifi() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, new NetHelper(context).getConnectedType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectivityManager.TYPE_WIFI, new NetHelper(context).getConnectedType());
    }

    @Test
    public void appInfoGivesTheManifestVersion() {
        AppInfo info = new AppInfo(context);
        assertEquals(100, info.getVerCode());
        assertEquals("1.0.0", info.getVersion());
        assertEquals("cn.veldera.player", info.getPackageName());
    }
}
