/*
 * Serializable bean whose getters and setters read and replace static fields holding the supported
 * features, the OS string and an extension map, so a setter call through any instance changes what
 * every instance returns.
 */
package cn.veldera.player.base;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DmrInfo implements Serializable {

    // 支持的能力
    public static String[] Supports = {"mirror", "cast", "seedPlay"};

    // App端使用的OS
    public static String OS = "Android";

    // 扩展字段
    public static Map<String, Object> ExtBinder = new HashMap<String, Object>();

    /**
     * Jackson serializes this array under the key "Support".
     */
    @JsonProperty("Support")
    public String[] getSupport() {
        return Supports;
    }

    public void setSupport(String[] support) {
        DmrInfo.Supports = support;
    }

    public String getOS() {
        return OS;
    }

    public void setOS(String OS) {
        DmrInfo.OS = OS;
    }

    public Map<String, Object> getExtBinder() {
        return ExtBinder;
    }

    public void setExtBinder(Map<String, Object> extInfo) {
        DmrInfo.ExtBinder = extInfo;
    }
}
