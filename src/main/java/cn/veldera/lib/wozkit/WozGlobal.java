/*
 * Process-wide holder for the application Context and the debug flag that gates Logger. Both live
 * in static fields, so every instance returned by GetInstance reads and writes the same values,
 * and debug stays off until setDebug(true) is called.
 */
package cn.veldera.lib.wozkit;

import android.content.Context;

public class WozGlobal {
    private static WozGlobal uniqueInstance;
    private static Context context;
    private static Boolean _isDebug=false;

    public static WozGlobal GetInstance(){
        if(uniqueInstance==null){
            synchronized(WozGlobal.class){
                uniqueInstance = new WozGlobal();
            }
        }

        return uniqueInstance;
    }

    public Context getAppContext()  {
        // When no context has been set, the error is logged, a stack trace is printed and null is
        // returned.
        if(context == null){
            Logger.e("WozGlobal.setContext()请先初始化Context");
            try {
                throw new Exception("WozGlobal.setContext()请先初始化Context");
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return context;
    }

    public void setAppContext(Context context){
        // Only the first non-null context is kept; later calls are ignored.
        if(WozGlobal.context==null){
            WozGlobal.context=context;
        }
    }

    public boolean isDebug() {
        return WozGlobal._isDebug;
    }

    public void setDebug(boolean isDebug){
        WozGlobal._isDebug=isDebug;
    }
}
