/*
 * Jackson fills pjCode from the data node and skips any other fields.
 */
package cn.veldera.lib.wozapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * StartUp 的返回：服务端分配的投屏码
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StartUpResult {
    public String pjCode;
}
