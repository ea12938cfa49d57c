/*
 * Sends the licence check through DSCHttpClient.post and turns the answer's data node into a
 * DpsAppNetInfo. The appId comes from DpsAppConst through AppInfo, while the secret is the
 * caller's argument.
 */
package cn.veldera.lib.wozapi;

import android.content.Context;

import cn.veldera.lib.wozapi.model2.DpsAppNetInfo;
import cn.veldera.lib.wozapi.model2.i.IDpsAppNetInfo;
import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.lib.wozkit.info.DeviceInfo;
import cn.veldera.lib.wozkit.info.DpsAppConst;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.reactivex.Observable;

//##################################################################
//||  应用授权校验
//##################################################################
public class CheckStrategy {

    /**
     * 把应用和设备的标识发给接口服务校验授权。通过时发出服务端返回的应用信息；
     * 被拒绝时以服务端的说明报错，网络失败也报错。不指定线程，由调用方 subscribeOn。
     */
    public Observable<IDpsAppNetInfo> RxCheck(Context context, String appSecret, int checkType,
                                              int clientType, int sdkCode, boolean force, int flag) {
        // The body is built inside the callable, so app and device details are read on the
        // subscribing thread, and each subscription sends its own POST; nothing happens until
        // someone subscribes.
        return Observable.<IDpsAppNetInfo>fromCallable(() -> {
            AppInfo appInfo = new AppInfo(context);
            ObjectNode body = DSCHttpClient.mapper.createObjectNode();
            body.put("appId", appInfo.getAppId());
            body.put("secret", appSecret);
            body.put("macType", DpsAppConst.getMacType());
            body.put("packageName", appInfo.getPackageName());
            body.put("version", appInfo.getVersion());
            body.put("verCode", appInfo.getVerCode());
            body.put("deviceId", new DeviceInfo(context).Id());
            body.put("sdkCode", sdkCode);
            body.put("checkType", checkType);
            body.put("clientType", clientType);
            body.put("force", force);
            body.put("flag", flag);
            // A rejection arrives as the IOException thrown by post, which ends the stream with an
            // error; fields in data that DpsAppNetInfo lacks are ignored.
            return DSCHttpClient.mapper.treeToValue(
                    new DSCHttpClient(context).post("api/App/Check", body), DpsAppNetInfo.class);
        });
    }
}
