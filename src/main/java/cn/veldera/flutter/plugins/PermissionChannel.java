/*
 * A Flutter plugin on channel "cn.dps.player.permission" that checks and requests three runtime
 * permissions (fine location, network state, phone state), and once all are granted returns the
 * current connection name. onMethodCall keeps the Result in a field. The answer is sent either at
 * once or later from the permission-result listener, which routes through activityResultListener
 * to build the reply map. Permission checks go through the stored activity, so an activity must be
 * attached before any call. Only one request can be pending, because each new call overwrites the
 * stored Result.
 */
package cn.veldera.flutter.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import cn.veldera.lib.wozkit.NetHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionChannel implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    private Activity activity;
    private MethodChannel.Result result;
    /**
     * One request code shared by the permission request and both listeners to recognise their own
     * replies.
     */
    private int CORE_READ_PHONE_STATE = 3333;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(),
                "cn.dps.player.permission");

        channel.setMethodCallHandler(this);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Both listeners are added again on every attach and reattach.
        activity = binding.getActivity();
        binding.addActivityResultListener(activityResultListener);
        binding.addRequestPermissionsResultListener(permissionsResultListener);

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        binding.addActivityResultListener(activityResultListener);
        binding.addRequestPermissionsResultListener(permissionsResultListener);
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Shared with the listeners, which answer through this field later.
        this.result = result;
        switch (call.method) {
            // Despite the phone-state names, both methods check all three permissions.
            case "isHasREAD_PHONE_STATE":
                isHasWifi();
                break;
            case "rqREAD_PHONE_STATE":
                requestWifiPermission(CORE_READ_PHONE_STATE);
                break;
            default:
                result.notImplemented();
        }

    }

    /**
     * 检测权限结果监听器
     */
    PluginRegistry.ActivityResultListener activityResultListener = new PluginRegistry.ActivityResultListener() {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request code 3333 answers the stored result: OK with isOk 1, any other with isOk -1;
            // results of other activities answer nothing.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == CORE_READ_PHONE_STATE) {
                    String wifiName = getWifiName();
                    // Success reply: isOk 1 plus the connection name under "wifi".
                    Map map = new HashMap();
                    map.put("isOk", 1);
                    map.put("wifi", wifiName);
                    result.success(map);
                }
            } else if (requestCode == CORE_READ_PHONE_STATE) {
                Map map = new HashMap();
                map.put("isOk", -1);
                map.put("msg", "未授权");
                result.success(map);
            }
            // Returns false so other listeners also see the activity result.
            return false;
        }
    };

    /**
     * 权限申请结果监听器：三项权限都已授予时回复 isOk 1，否则回复 isOk -1
     */
    PluginRegistry.RequestPermissionsResultListener permissionsResultListener = new PluginRegistry.RequestPermissionsResultListener() {
        @Override
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != CORE_READ_PHONE_STATE) {
                return false;
            }
            // Turns the answer into a synthetic activity result. It re-checks all three
            // permissions instead of reading grantResults, so a partial grant yields isOk -1.
            activityResultListener.onActivityResult(requestCode, ishas() ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            return true;
        }
    };

    private void requestWifiPermission(int requestcode) {

        // When all permissions are already granted, the reply is sent at once with no dialog.
        if (!ishas()) {
            String[] permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.READ_PHONE_STATE
            };
            // Activity.requestPermissions exists only from API 23 (M).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(permissions, requestcode);
            }
        } else {
            String wifiName = getWifiName();
            Map map = new HashMap();
            map.put("isOk", 1);
            map.put("wifi", wifiName);
            result.success(map);
        }
    }

    /**
     * 是否有权限
     */
    private void isHasWifi() {
        result.success(ishas());
    }

    /**
     * 判断是否有权限
     */
    private boolean ishas() {

        // Collects the missing permissions; the result is true only when none are missing.
        List<String> permissionList = new ArrayList<>();
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (permissionList.size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Connected type -1 gives the not-connected text, type 1 reads the Wi-Fi name, and any other
     * type gives the wired text; a name containing "unknown" is replaced by an empty string.
     */
    private String getWifiName() {
        NetHelper nethp = new NetHelper(activity.getApplicationContext());
        String ssid = "";
        int nt = nethp.getConnectedType();
        if (nt == -1)
            ssid = "未连接网络!";
        else if (nt == 1)
            ssid = nethp.WifiName();
        else
            ssid = "有线网络";
        if (ssid.contains("unknown"))
            ssid = "";
        return ssid;
    }

}
