/*
 * A Flutter plugin on channel "cn.dps.player.store" that offers string key-value storage through
 * WozStorage and writes an ad-display flag into the app's SQLite version table. Every call reaches
 * storage through the stored activity, so an activity must be attached before any call.
 */
package cn.veldera.flutter.plugins;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import cn.veldera.lib.wozkit.WozStorage;
import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.utils.DpsSQLiteKit;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class StoreChannel implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * Set on attach and on reattach, and never cleared on detach.
     */
    private Activity activity;
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {

        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(),
                "cn.dps.player.store");

        channel.setMethodCallHandler(this);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }



    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "set":
                set(call, result);
                break;
            case "get":
                get(call, result);
                break;
            case "setAdShow":
                setAdShow(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Stores the string arguments "key" and "value" through WozStorage backed by the application
     * context, then answers true.
     */
    private void set(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String key = call.argument("key");
        String value = call.argument("value");
        WozStorage store = WozStorage.of(activity.getApplicationContext());
        store.put(key,value);
        result.success(true);
    }

    /**
     * Answers with whatever getAsString returns for the key.
     */
    private void get(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String key = call.argument("key");
        WozStorage store = WozStorage.of(activity.getApplicationContext());
        String value = store.getAsString(key);
        result.success(value);
    }

    private void setAdShow(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        AppInfo appInfo = new AppInfo(activity);
        // Opens the main database with the app's version code as the schema version.
        DpsSQLiteKit db = new DpsSQLiteKit(activity, DpsSQLiteKit.MianDBName, appInfo.getVerCode());
        SQLiteDatabase dbConn = db.getWritableDatabase();
        // The argument is unboxed into a boolean, so a missing "adShow" throws; true is stored as
        // 1 and false as 0.
        boolean isAdShow = call.argument("adShow");
        int adShow = isAdShow  ?  1 : 0;
        ContentValues vals = new ContentValues();
        // A fixed id of 1, together with the version code and name, is written with SQLite
        // REPLACE.
        vals.put("id",  1);
        vals.put("verCode",  appInfo.getVerCode());
        vals.put("verName",  appInfo.getVersion());
        vals.put("adShow", adShow);
        dbConn.replace(DpsSQLiteKit.DpsTableAppVer, null, vals);
        // The connection is closed before answering true.
        dbConn.close();
        result.success(true);

    }
}
