package com.garnelor.dlna.videorender;

import cn.veldera.player.base.DpsInfoStore;

public class DlnaUtil {

    /**
     * The renderer can be reached when the network it uses (DpsInfoStore.bUseNetwork: "auto" or an
     * interface name) has an IPv4 address.
     */
    public static boolean isNetAccesible() {
        return DpsInfoStore.getHostIp() != null;
    }
}
