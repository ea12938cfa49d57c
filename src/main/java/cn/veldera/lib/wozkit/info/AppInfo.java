/*
 * Reads version details from the package manager on each call, while the app id comes from
 * DpsAppConst rather than from the package.
 */
package cn.veldera.lib.wozkit.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 应用信息：版本、名称、应用标识、包名
 */
public class AppInfo {
    private final Context context;

    public AppInfo(Context context) {
        this.context = context;
    }

    public int getVerCode() {
        PackageInfo info = packageInfo();
        // If the package lookup fails, the version code falls back to 0 and the name to an empty
        // string.
        return info == null ? 0 : info.versionCode;
    }

    public String getVersion() {
        PackageInfo info = packageInfo();
        return info == null ? "" : info.versionName;
    }

    public String getAppName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public String getAppId() {
        // Empty until DpsAppConst.setAppId has run.
        return DpsAppConst.getAppId();
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
