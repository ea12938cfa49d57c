/*
 * Jackson turns the public fields into the Start request body; logConnectId and types stay null
 * unless the caller fills them before StartProjection.
 */
package cn.veldera.lib.wozapi.model;

import android.content.Context;

import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.lib.wozkit.info.DeviceInfo;

/**
 * 投屏记录的开始参数；接收端设备标识和应用标识取自 Context
 */
public class StartProjectionInput {
    public String logConnectId;
    public String receiverMac;
    public String types;
    public String appId;

    public StartProjectionInput(Context context) {
        receiverMac = new DeviceInfo(context).Id();
        appId = new AppInfo(context).getAppId();
    }
}
