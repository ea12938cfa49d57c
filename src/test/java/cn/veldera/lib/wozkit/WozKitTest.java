/*
 * Checks that WozLogger writes to its adapters only while isDebug is set. With debug off, an error
 * leaves no Logcat entry under the WozLogger tag and no logs/woz.log file in the app files
 * directory. With debug on, a warning and a JSON map reach both outputs.
 */
package cn.veldera.lib.wozkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;


import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WozKitTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loggerWritesThroughEachAdapterOnlyWhileDebug() throws Exception {
        WozGlobal.GetInstance().setAppContext(context);
        File log = new File(WozGlobal.GetInstance().getAppContext().getFilesDir(), "logs/woz.log");
        // Clearing first leaves exactly the two adapters added below.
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
        // isDebug is static, so it is switched back off before the assertions.
        WozLogger.isDebug = false;
        assertEquals("shown", ShadowLog.getLogsForTag("WozLogger").get(0).msg);
        String written = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(written.contains("WozLogger: shown") && written.contains("{\"k\":1}"));
    }
}
