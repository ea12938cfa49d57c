package cn.veldera.player;

import android.content.Context;
import android.support.multidex.MultiDex;

import cn.veldera.lib.wozkit.Logger;

import cn.veldera.player.base.DpsInfoStore;

import io.flutter.app.FlutterApplication;

public class PlayerApplication extends FlutterApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        new DpsInfoStore();
        // Replaces the default handler and does not delegate to the previous one: instead of the
        // usual crash dialog, the handler ends the process itself (DpsInfoStore.killGarneLor).
        Thread.setDefaultUncaughtExceptionHandler(new MyshareUncaughtExceptionHandler());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        DpsInfoStore.killGarneLor();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        //通过MutilDex.install()方法将app中的dex安装到系统中
        MultiDex.install(this);
    }



    private class MyshareUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Guards against re-entry if reporting the crash itself crashes.
         */
        private boolean mCrashing = false;
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {

                if (mCrashing) return;
                mCrashing = true;
                // This selects Logger.e(String, Object), so the tag is the thread text and the
                // Throwable is serialised with Jackson. It is logged only in debug mode.
                Logger.e("FATAL EXCEPTION: " + thread.getName(), ex);
            } catch (Throwable t2) {
                try {
                    Logger.e("Error reporting crash", t2);
                } catch (Throwable t3) {
                    // ignore
                }
            }
            finally{
                // Runs even on re-entry, so every uncaught exception ends the process.
                Logger.e("before we quit, kill garnelor");
                DpsInfoStore.killGarneLor();
            }
        }
    }
}
