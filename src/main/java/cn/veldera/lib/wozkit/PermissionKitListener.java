/*
 * Callback for the outcome of a PermissionKit request, given the denied permission names on
 * refusal.
 */
package cn.veldera.lib.wozkit;

import java.util.ArrayList;

public interface PermissionKitListener {
    public void onPermissionGranted();

    public void onPermissionDenied(ArrayList<String> deniedPermissions);
}
