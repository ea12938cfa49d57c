/*
 * Application subclass that, at process start, gives WooGlobal the application context, keeps
 * WooGlobal's activity list in step with the activity lifecycle, and removes an installer file
 * whose path was saved earlier.
 */
package cn.mibetia.lib.toolkit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.io.File;

public class MYOUAppliction extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        //!!必须设置
        WooGlobal.GetInstance().setContext(getApplicationContext());
        registart();
        delPackage();
    }

    //调试模式清空存储
    private void clear() {
        if (WooGlobal.GetInstance().isDebug()) WooStorage.GetInstance().clear();
    }

    private void registart() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Activities are added on each resume rather than on creation, so one activity can
                // be passed to addActivity several times.
                WooGlobal.GetInstance().addActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                WooGlobal.GetInstance().removeActivity(activity);
            }
        });
    }

    //删除旧安装包
    private void delPackage() {
        // A missing or empty stored path means there is nothing to clean up.
        String path = WooStorage.GetInstance().getAsString(WooStorage.Key_AppFileSavePath);
        if (path != null && !path.isEmpty()) {
            try {
                File f = new File(path);
                if (f.exists()) {
                    Logger.e("删除安装包->" + path);
                    f.delete();
                }
                // The stored path is removed even when the file no longer exists, so cleanup is
                // attempted only once for each saved path.
                WooStorage.GetInstance().remove(WooStorage.Key_AppFileSavePath);
            } catch (Exception ex) {
            }
        }
    }

}
