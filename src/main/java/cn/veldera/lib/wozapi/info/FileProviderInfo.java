/*
 * Looks up the authority this app's manifest declares for a FileProvider, trying the
 * support-library class name first and then the AndroidX one, and returns an empty string and logs
 * an error when neither is registered.
 */
package cn.veldera.lib.wozapi.info;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.text.TextUtils;

import cn.veldera.lib.wozkit.Logger;
import cn.veldera.lib.wozkit.WozGlobal;

public class FileProviderInfo {

    public String getFileProvider() {
        String auth = getFileProvider("android.support.v4.content.FileProvider");

        if(TextUtils.isEmpty(auth)){
            // An empty result means the support-library provider is not registered in this
            // package, so the AndroidX class name is tried next.
            auth = getFileProvider("androidx.core.content.FileProvider");
        }

        if(TextUtils.isEmpty(auth)){
            Logger.e("未设置 FileProvider");
        }

        return auth;
    }

    private String getFileProvider(String class_name){
        Context context = WozGlobal.GetInstance().getAppContext();
        String auth = "";
        try {
            ComponentName componentName = new ComponentName(context.getPackageName(), class_name);
            // Throws NameNotFoundException when this package has no provider with that class name;
            // the exception is swallowed, so auth stays the empty string.
            ProviderInfo providerInfo = context.getPackageManager().getProviderInfo(componentName, PackageManager.GET_PROVIDERS);
            auth = providerInfo.authority;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return auth;
    }
}
