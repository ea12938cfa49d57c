/*
 * Holds two fixed identifier strings and a flag that link clicks in DpsCommonDialog set to true.
 */
package cn.veldera.utils;

public class AppConst {
    public final static String GDTSDK_APPID = "YOUR_GDT_APP_ID";
    public final static String SPLASH_POS_ID = "YOUR_SPLASH_POS_ID";

    // 点了腾讯X5
    public static boolean x5IsOpen = false;
}
