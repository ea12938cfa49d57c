/*
 * Checks that IpHelper and SysHelper agree on the first bindable port at or above 49152. While an
 * open ServerSocket holds that port, both must move on to the same higher one; the try block keeps
 * the socket bound until both have answered.
 */
package cn.veldera.lib.player.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.mibetia.lib.toolkit.SysHelper;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FreePortTest {

    @Test
    public void bothHelpersGiveTheFirstBindablePortAndSkipABoundOne() throws Exception {
        int first = new IpHelper().GetFreePort();
        assertTrue(first >= 49152);
        assertEquals(first, new SysHelper().GetFreePort());
        try (ServerSocket taken = new ServerSocket(first)) {
            int next = new IpHelper().GetFreePort();
            assertTrue(next > first);
            assertEquals(next, new SysHelper().GetFreePort());
        }
    }
}
