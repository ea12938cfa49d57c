package cn.veldera.player.base;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's address as DpsInfoStore finds it, set by each test (null: no network), so that no
 * test hangs on this machine's own interfaces. Used with instrumentedPackages "cn.veldera.player.base".
 */
@Implements(DpsInfoStore.class)
public class ShadowHostIp {
    public static String ip;

    @Implementation
    protected static String getHostIp() {
        return ip;
    }
}
