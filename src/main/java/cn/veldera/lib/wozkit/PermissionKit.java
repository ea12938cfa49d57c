/*
 * Collects Android permission names and requests them together through TedPermission, which shows
 * notice as the denial message with close and settings buttons and reports the outcome to a
 * PermissionKitListener. The overloads without a notice use a default Chinese message, and those
 * without a listener pass one that does nothing. Permissions accumulate across calls and are never
 * removed.
 */
package cn.veldera.lib.wozkit;

import android.content.Context;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

public class PermissionKit {
    private Context ctx = null;
    private ArrayList<String> power = new ArrayList<>();

    public PermissionKit(Context ctx) {
        this.ctx = ctx;
    }

    public void AddPower(String value){
        this.power.add(value);
    }

    /**
     * No duplicate check is made; a null array throws NullPointerException.
     */
    public void AddPower(String[] values){
        for(int i=0;i<values.length;i++){
            this.power.add(values[i]);
        }
    }

    public void AppNeedPower(){
        PermissionKitListener listener = new PermissionKitListener() {
            @Override
            public void onPermissionGranted() {

            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }
        };

        AppNeedPower("为了保证应用正常运行,请按要求授予权限。",listener);
    }

    public void AppNeedPower(PermissionKitListener listener){
        AppNeedPower("为了保证应用正常运行,请按要求授予权限。",listener);
    }

    public void AppNeedPower(String notice){

        PermissionKitListener listener = new PermissionKitListener() {
            @Override
            public void onPermissionGranted() {

            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

            }
        };

        AppNeedPower(notice,listener);
    }

    public void AppNeedPower(String notice ,PermissionKitListener listener){
        // With no permissions added, nothing is requested and the listener is never called.
        if(this.power.isEmpty()){
            return;
        }

        String[] p=this.power.toArray(new String[this.power.size()]);

        // Forwards TedPermission's callbacks unchanged to the caller's listener.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                listener.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                listener.onPermissionDenied(deniedPermissions);
            }
        };

        // check() starts the request; the result arrives later through permissionlistener, not as
        // a return value.
        TedPermission.with(this.ctx)
                .setPermissionListener(permissionlistener)
                .setDeniedCloseButtonText("关闭")
                .setGotoSettingButtonText("设置")
                .setDeniedMessage(notice)
                .setPermissions(p)
                .check();
    }
}
