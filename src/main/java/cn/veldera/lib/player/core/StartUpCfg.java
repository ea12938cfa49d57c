package cn.veldera.lib.player.core;

/**
 * 启动配置: what MYOUPlayer.StartService reads.
 */
public class StartUpCfg {
    public boolean IsShowLogger = false;   // 是否显示日志
    public int LoggerType = 1;             // 1: logcat, otherwise a log file
    public String PlayerName = null;       // 设备名称; empty gives a random one
    public int ScreenCodeType = 0;         // 0: local code, 1: the server's code
    public String AppSecret = "";
    public String AppId = null;
    public String AuthType = null;
    public String useNetwork = "auto";     // "auto" or a network interface name
    public boolean IsSupportAirplay = true;
    public boolean IsSupportmDNS = true;
}
