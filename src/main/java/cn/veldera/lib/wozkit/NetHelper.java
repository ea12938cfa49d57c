/*
 * Asks the system services afresh on every call for the active network's type and the Wi-Fi name.
 */
package cn.veldera.lib.wozkit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * 网络状态
 */
public class NetHelper {
    private final Context context;

    public NetHelper(Context context) {
        this.context = context;
    }

    /**
     * 当前连接的网络类型：-1 未连接，其余为 ConnectivityManager.TYPE_*
     */
    public int getConnectedType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not yet connected also gives -1.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    /**
     * 当前 Wi-Fi 名称（去掉引号）
     */
    public String WifiName() {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wm.getConnectionInfo().getSSID();
        // The system wraps the SSID in double quotes, so the name comes back bare; a null SSID
        // becomes an empty string.
        return ssid == null ? "" : ssid.replace("\"", "");
    }
}
