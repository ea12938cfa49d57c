/*
 * Shows runtime permission requests through TedPermission, using the context held by WooGlobal and
 * the same close and settings button labels in every dialog. AppNeedPower asks for storage and
 * contacts access and ignores the outcome. DownloadNeedPower and PhoneState ask for storage or
 * phone-state access and report the result to the caller's listener.
 */
package cn.mibetia.lib.toolkit;

import android.Manifest;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

//=========================================
//||权限申请
//=========================================
public class NeedPermission {
    /**
     * Storage permissions for DownloadNeedPower; phonePower holds the phone-state permission for
     * PhoneState.
     */
    private String[] downloadPowers = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String[] phonePower = {Manifest.permission.READ_PHONE_STATE};

    //应用权限申请
    public void AppNeedPower() {
        String[] powers = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS};
        // Both callbacks are empty, so granting or denying has no effect inside this class.
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }
        };

        TedPermission.with(WooGlobal.GetInstance().getContext())
                .setPermissionListener(permissionListener)
                .setDeniedCloseButtonText("关闭")
                .setGotoSettingButtonText("设置")
                .setDeniedMessage("为了应用正常使用请允许读写外部设备和联系人\n\n【设置】-【权限】取消授权")
                .setPermissions(powers)
                .check();
    }

    /**
     * The caller's listener receives onPermissionGranted, or onPermissionDenied with the list of
     * denied permissions, once the user responds.
     */
    public void DownloadNeedPower(PermissionListener permissionListener) {
        TedPermission.with(WooGlobal.GetInstance().getContext())
                .setPermissionListener(permissionListener)
                .setDeniedCloseButtonText("关闭")
                .setGotoSettingButtonText("设置")
                .setDeniedMessage("为了应用正常升级请允许:\n\n读,写存储权限\n\n如果有需要您可以在\n\n【设置】-【权限】管理授权")
                .setPermissions(downloadPowers)
                .check();
    }

    public void PhoneState(PermissionListener permissionListener) {
        TedPermission.with(WooGlobal.GetInstance().getContext())
                .setPermissionListener(permissionListener)
                .setDeniedCloseButtonText("关闭")
                .setGotoSettingButtonText("设置")
                .setDeniedMessage("为了应用正常升级请允许:\n\n读取手机信息\n\n如果有需要您可以在\n\n【设置】-【权限】管理授权")
                .setPermissions(phonePower)
                .check();
    }

}
