/*
 * Builds the id from the first hardware address found on wlan0, then eth0, joined by # to the
 * ANDROID_ID setting; a null ANDROID_ID appears as the text null.
 */
package cn.veldera.lib.wozkit.info;

import android.content.Context;
import android.provider.Settings;

import java.net.NetworkInterface;

/**
 * 设备标识："网卡MAC#ANDROID_ID"
 */
public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String Id() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return mac() + "#" + androidId;
    }

    private String mac() {
        for (String name : new String[]{"wlan0", "eth0"}) {
            try {
                NetworkInterface ni = NetworkInterface.getByName(name);
                byte[] hw = ni == null ? null : ni.getHardwareAddress();
                if (hw != null) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : hw) {
                        // Each byte becomes two lowercase hex digits, colon-separated, as in
                        // 0a:1b:2c:3d:4e:5f; a negative byte such as -1 prints as ff.
                        sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
                    }
                    return sb.toString();
                }
            } catch (Exception e) {
                // 取下一个网卡
            }
        }
        // Returned when neither interface yields an address or both lookups throw.
        return "02:00:00:00:00:00";
    }
}
