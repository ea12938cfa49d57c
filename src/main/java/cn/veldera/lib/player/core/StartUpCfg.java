/*
 * Holds the startup settings as public fields with defaults, so a caller assigns only the ones it
 * wants to change before handing the object over.
 */
package cn.veldera.lib.player.core;

/**
 * 启动配置，由 MYOUPlayer.StartService 读取
 */
public class StartUpCfg {
    public boolean IsShowLogger = false;   // 是否显示日志
    public int LoggerType = 1;             // 日志类型，1为logcat，其他为日志文件
    public String PlayerName = null;       // 设备名称，为空时随机生成
    public int ScreenCodeType = 0;         // 投屏码类型，0为本地生成，1为服务端下发
    public String AppSecret = "";
    public String AppId = null;
    public String AuthType = null;
    public String useNetwork = "auto";     // 使用的网络，auto或网卡名
    public boolean IsSupportAirplay = true;
    public boolean IsSupportmDNS = true;
}
