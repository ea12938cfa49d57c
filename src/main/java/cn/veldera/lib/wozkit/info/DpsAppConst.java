/*
 * Static holders shared across the process, empty strings until the setters run; AppInfo.getAppId
 * and CheckStrategy's macType field read them, so requests made earlier send empty values.
 */
package cn.veldera.lib.wozkit.info;

/**
 * 启动配置中的应用标识、授权类型和密钥
 */
public class DpsAppConst {
    private static String appId = "";
    private static String macType = "";
    private static String secret = "";

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appId) {
        DpsAppConst.appId = appId;
    }

    public static String getMacType() {
        return macType;
    }

    public static void setMacType(String macType) {
        DpsAppConst.macType = macType;
    }

    public static void setSecret(String secret) {
        DpsAppConst.secret = secret;
    }
}
