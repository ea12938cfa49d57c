/*
 * Checks how DpsInfoStore.getIpByInetAddresses picks the host address from a hand-built list of
 * addresses.
 */
package cn.veldera.player.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.net.InetAddress;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DpsInfoStoreTest {

    @Test
    public void ipIsTheFirstIpv4AddressUnlessItIsLoopback() throws Exception {
        InetAddress v6 = InetAddress.getByName("fe80::1");
        InetAddress lan = InetAddress.getByName("192.168.1.20");
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // The IPv6 link-local entry is skipped, and the first IPv4 address is returned.
        assertEquals("192.168.1.20", DpsInfoStore.getIpByInetAddresses(
                Collections.enumeration(java.util.List.of(v6, lan))));
        // A loopback IPv4 address first gives null even though a LAN address follows, so the first
        // IPv4 entry alone decides.
        assertNull(DpsInfoStore.getIpByInetAddresses(
                Collections.enumeration(java.util.List.of(loopback, lan))));
        // A list with no IPv4 address also gives null.
        assertNull(DpsInfoStore.getIpByInetAddresses(
                Collections.enumeration(java.util.List.of(v6))));
    }
}
