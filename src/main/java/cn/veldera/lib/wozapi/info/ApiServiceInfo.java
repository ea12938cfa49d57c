/*
 * Reads the resource again on each getUrl call; DSCHttpClient's post puts it in front of every
 * request path.
 */
package cn.veldera.lib.wozapi.info;

import android.content.Context;

import cn.veldera.player.R;

/**
 * 接口服务地址，取自字符串资源 api_url (res/values/api.xml)，以 "/" 结尾
 */
public class ApiServiceInfo {
    private final Context context;

    public ApiServiceInfo(Context context) {
        this.context = context;
    }

    public String getUrl() {
        return context.getString(R.string.api_url);
    }
}
