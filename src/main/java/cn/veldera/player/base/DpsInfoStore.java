/*
 * Process-wide static store for the renderer: network selection, ports, auth mode and IDs, plus
 * methods that persist the authorization token, device UUID and friendly name in a private
 * SharedPreferences file named by TAG_STRING. Loading the class runs the native library loads, and
 * status becomes 0 only when every load succeeds. getHostIp reads bUseNetwork to pick a local IPv4
 * address, and hands a named interface to getIpByInetAddresses. The app network info object can be
 * registered once, and killGarneLor ends the whole process.
 */
package cn.veldera.player.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import cn.veldera.lib.wozapi.model2.i.IDpsAppNetInfo;
import cn.veldera.lib.wozkit.WozLogger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.InvalidAlgorithmParameterException;
import java.util.Enumeration;

public class DpsInfoStore {

    public final static String TAG_STRING = "GarnelorServer";

    /**
     * With "auto", getHostIp scans interfaces by name; any other value goes to
     * NetworkInterface.getByName as an exact interface name. A null value throws inside getHostIp,
     * where the catch turns it into a null result.
     */
    public static String bUseNetwork = "auto";
    public static int authMode = 0;
    public static String dlnaIp = null;
    public static int mirrorPort = 4000;
    public static int airplayPort = 4002;
    public static int raopPort = 4001;
    public static int raopSocketFd = -1;
    public static int mediaType = 0;
    public static Handler handler = null;

    public static int displayScaleType = 0;

    public static int ijkplayerDecoderType = 1;

    public static float ijkPlayerSpeed = 1.0f;

    public static boolean bShowTitleLogo = false;

    /**
     * Stays -1 unless all four native libraries below load without an UnsatisfiedLinkError.
     */
    protected static int status = -1;

    static {
        try {
            // Libraries load in this order; the first UnsatisfiedLinkError skips the remaining
            // loads and the status assignment, and only its message is logged.
            System.loadLibrary("garnelor");
            System.loadLibrary("fdk-aac");
            System.loadLibrary("myadps");
            System.loadLibrary("myadps-jni");
            status = 0;
        } catch (UnsatisfiedLinkError ex1) {
            String errString = ex1.getMessage();
            Log.e(TAG_STRING, errString);
        }
    }

    /**
     * Returns freePort, which is 49158 until setPort changes it.
     */
    public static int getPort() {
        return freePort;
    }

    public static void setPort(int port) {
        DpsInfoStore.freePort = port;
    }

    public static String getAppID() {
        return appID;
    }

    public static void setAppID(String appID) {
        DpsInfoStore.appID = appID;
    }

    public static String getDeviceID() {
        return deviceID;
    }

    public static void setDeviceID(String deviceID) {
        DpsInfoStore.deviceID = deviceID;
    }

    public static int getAuthMode() {
        return authMode;
    }

    public static void setAuthMode(int authMode) {
        DpsInfoStore.authMode = authMode;
    }

    /**
     * With bUseNetwork set to "auto", returns the first non-loopback IPv4 address on an interface
     * whose name contains "eth" or "wlan0", failing that "eth" or "wlan". Any other value is taken as
     * an interface name. Returns null when nothing matches or on any exception.
     */
    public static String getHostIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            String host = null;
            NetworkInterface ni = null;
            InetAddress address = null;
            if (bUseNetwork.equals("auto")) {
                while (interfaces.hasMoreElements()) {
                    ni = interfaces.nextElement();
                    if (ni.getName().contains("eth") || ni.getName().contains("wlan0")) {
                        Enumeration<InetAddress> addressEnumeration = ni.getInetAddresses();
                        while (addressEnumeration.hasMoreElements()) {
                            address = addressEnumeration.nextElement();
                            if (address instanceof Inet4Address) {
                                break;
                            } else {
                                address = null;
                            }
                        }
                        // Only the interface's first IPv4 address is checked; if that address is
                        // loopback, the loop moves on to the next interface.
                        if (address != null && !address.isLoopbackAddress()
                                && address.getHostAddress().indexOf(":") == -1) {
                            Log.e(TAG_STRING, "getHostip = " + address.getHostAddress());
                            return address.getHostAddress();
                        }
                    }
                }

                // Try again
                interfaces = NetworkInterface.getNetworkInterfaces();
                // The first enumeration is used up, so a fresh one is fetched; this pass widens
                // the match to any name containing "wlan".
                while (interfaces.hasMoreElements()) {
                    ni = interfaces.nextElement();
                    if (ni.getName().contains("eth") || ni.getName().contains("wlan")) {
                        Enumeration<InetAddress> addressEnumeration = ni.getInetAddresses();
                        while (addressEnumeration.hasMoreElements()) {
                            address = addressEnumeration.nextElement();
                            if (address instanceof Inet4Address) {
                                break;
                            } else {
                                address = null;
                            }
                        }
                        if (address != null && !address.isLoopbackAddress()
                                && address.getHostAddress().indexOf(":") == -1) {
                            Log.e(TAG_STRING, "getHostip = " + address.getHostAddress());
                            return address.getHostAddress();
                        }
                    }
                }
            } else {
                // An explicit interface name; when no such interface exists, ni is null and
                // control falls through to return null.
                ni = NetworkInterface.getByName(bUseNetwork);
                if (ni != null)
                    return getIpByInetAddresses(ni.getInetAddresses());
            }

            // Reached when no interface qualified; host is still null here.
            return host;

        } catch (Exception ex1) {
            Log.e("GarneLorUtil", "fail to get host ip :\n");
            return null;
        }
    }

    public static String getIpByInetAddresses(Enumeration<InetAddress> inetAddresses) {
        InetAddress address = null;
        while (inetAddresses.hasMoreElements()) {
            address = inetAddresses.nextElement();
            if (address instanceof Inet4Address) {
                break;
            } else {
                address = null;
            }
        }

        if (address == null)
            return null;
        else if (!address.isLoopbackAddress() && address.getHostAddress().indexOf(":") == -1) {
            Log.e(TAG_STRING, "getHostip = " + address.getHostAddress());
            return address.getHostAddress();
        } else
            return null;
    }

    /**
     * Stores the token with commit(), which writes synchronously, and returns 0; a null context
     * writes nothing and returns -1.
     */
    public static int setAuthorizationToken(Context context, String token) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(TAG_STRING,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("DMR Authorization Token", token);
            editor.commit();

            return 0;
        } else
            return -1;
    }

    public static String getAuthorizationToken(Context context) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(TAG_STRING,
                    Context.MODE_PRIVATE);
            // An empty string comes back both when no token was stored and when context is null.
            String token = preferences.getString("DMR Authorization Token", "");
            return token;
        } else
            return "";
    }

    /**
     * Same contract as setAuthorizationToken, under the key for the unique device name.
     */
    public static int setMediaRenderUUID(Context context, String uuid) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(TAG_STRING,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("DMR Unique Device Name", uuid);
            editor.commit();
            return 0;
        } else
            return -1;
    }

    public static String getMediaRenderUUID(Context context) {
        // Needs a non-null context; returns an empty string when no UUID has been stored.
        SharedPreferences preferences = context.getSharedPreferences(TAG_STRING,
                Context.MODE_PRIVATE);
        String uuid = preferences.getString("DMR Unique Device Name", "");
        return uuid;
    }

    public static void setMediaRenderName(Context context, String name) {
        // Needs a non-null context and reports no result; the value is committed synchronously.
        SharedPreferences preferences = context.getSharedPreferences(TAG_STRING,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DMR Friendly Name", name);
        editor.commit();
    }

    public static String getMediaRenderName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TAG_STRING,
                Context.MODE_PRIVATE);
        String name = preferences.getString("DMR Friendly Name", "My Media Renderer");
        return name;
    }


    public static void killGarneLor() {
        // Kills the process by its own pid; System.exit with status 10 follows in case execution
        // continues past killProcess.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
        System.exit(10);
    }

    protected static int freePort = 49158;

    protected static String appID = null;
    protected static String deviceID = null;

    private static IDpsAppNetInfo _dpsAppNetInfo = null;

    /**
     * Accepts one registration: once a non-null value is held, every later call throws. Passing
     * null first leaves the slot open, so a later call still succeeds.
     */
    public static void setDpsAppNetInfo(IDpsAppNetInfo dpsAppNetInfo) throws InvalidAlgorithmParameterException {
        if(_dpsAppNetInfo != null) throw new InvalidAlgorithmParameterException("参数只能初始化一次");

        _dpsAppNetInfo = dpsAppNetInfo;
    }
    public static IDpsAppNetInfo getDpsAppNetInfo(){
        // Logs an error when nothing was registered, and still returns null to the caller.
        if(_dpsAppNetInfo == null) WozLogger.e("流程错误");
        return _dpsAppNetInfo;
    }

    /**
     * A Class held for callers to look up later; it is set and read with no checks.
     */
    private static Class dmsClass = null;

    public static void setDMSClass(Class dmsClass) {
        DpsInfoStore.dmsClass = dmsClass;
    }

    public static Class getDMSClass() {
        return dmsClass;
    }
}
