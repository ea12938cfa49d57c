/*
 * Jackson fills the public fields by name, and callers read them through the interface getters; a
 * field absent from the JSON keeps its Java default, 0, null or false.
 */
package cn.veldera.lib.wozapi.model2;

import cn.veldera.lib.wozapi.model2.i.IDpsAppNetInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 应用授权校验成功时服务端返回的应用信息 (JSON 字段同名)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DpsAppNetInfo implements IDpsAppNetInfo {
    public long id;
    public String alias;
    public String videoUrl;
    public boolean isExtenRender;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public boolean getisExtenRender() {
        return isExtenRender;
    }
}
