/*
 * Drives a screen-casting receiver. A lazily created shared instance validates the app with
 * CheckStrategy, then fills DpsInfoStore with the render name, ports, token and UUID, and starts
 * DMRService. When enabled, it also starts an AirPlay/RAOP server on its own Looper thread. The
 * static bAlreadyStart flag gates the getters and keeps StartService from starting things twice,
 * and Close clears it. useDRender should run before StartService, because the player dispenser is
 * initialised from the dRender map during start, and the screen codes and URLs are derived from
 * values stored then.
 */
package cn.veldera.lib.player.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cn.veldera.lib.IDps.IDpsPlayer;
import cn.veldera.lib.IDps.INonSafe;
import cn.veldera.lib.IDps.VNonSafe;
import cn.veldera.lib.wozapi.CheckStrategy;
import cn.veldera.lib.wozapi.DSCHttpClient;
import cn.veldera.lib.wozapi.model.StartUpResult;
import cn.veldera.lib.wozapi.model2.i.IDpsAppNetInfo;
import cn.veldera.lib.wozkit.Logger.DiskLogAdapter;
import cn.veldera.lib.wozkit.Logger.LogcatLogAdapter;
import cn.veldera.lib.wozkit.WozGlobal;
import cn.veldera.lib.wozkit.WozLogger;
import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.lib.wozkit.info.DeviceInfo;
import cn.veldera.lib.wozkit.info.DpsAppConst;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.DpsPlayerDispenser;
import cn.veldera.lib.RxEventBus;
import cn.veldera.player.base.evmsg.StartDlnaState;
import cn.veldera.player.iDps.IMirrorDataListener;
import cn.veldera.player.iDps.iDRenderKit;

import com.myair.airdps.DNSNotify;
import com.myair.airdps.RaopServer;
import com.garnelor.dlna.service.DMRService;
import com.garnelor.dlna.service.IDMRService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.UUID;

public class MYOUPlayer implements INonSafe, IDpsPlayer {

    /**
     * Shared instance created by of(). nonSafe() casts it, or gives a VNonSafe fallback while it
     * is still null.
     */
    public static IDpsPlayer _myouPlayer;  // 单例

    /**
     * Static, so every instance shares it. It is set in StartService once the services are
     * launched and cleared by Close.
     */
    public static boolean bAlreadyStart = false; // 是否已启动服务

    /**
     * Name passed to the DMR service when dmrConnection connects.
     */
    public String renderFriendlyName = null;

    /**
     * Set from the binder in dmrConnection and cleared on disconnect. It is volatile so that other
     * threads read the latest binder.
     */
    public volatile IDMRService dmrService = null;  // 渲播控制服务

    public String notStartedMessage = "DLNA服务未启动，请先使用StartService启动";

    /**
     * Default config until StartService replaces it with its argument. The AirPlay and mDNS
     * setters write into whichever object is current.
     */
    public StartUpCfg startUpCfg = new StartUpCfg(); // 启动配置

    public Context context;     // 安卓环境上下文

    /**
     * Stays null until the first start with non-null check info, and get() substitutes fallback
     * info meanwhile.
     */
    public IDpsAppNetInfo _dpsAppNetInfo = null; // 启动返回的信息

    /**
     * Set only by useDRender. While it is null, IsUseDRender is false and the dispenser is
     * initialised with an empty map.
     */
    public iDRenderKit dRenderKit = null;

    public MYOUPlayer(Context context){
        this.context = context;
        // Only the application context is stored globally; the given context is kept for starting
        // services and activities.
        WozGlobal.GetInstance().setAppContext(context.getApplicationContext());
        this.client = new DSCHttpClient(this.context);
        raopServer = new RaopServer();
        dnsNotify = new DNSNotify();
    }

    // 单例模式
    public static INonSafe nonSafe(){
        return _myouPlayer == null ? new VNonSafe() : (INonSafe)_myouPlayer;
    }

    // 单例模式
    public static IDpsPlayer of(Context context){
        // The first context given wins, and later calls return the same instance whatever context
        // they pass.
        if (_myouPlayer == null) {
            _myouPlayer = new MYOUPlayer(context);
        }
        return _myouPlayer;
    }

    // 关闭DLNA服务、Airplay服务及HTTP客户端
    public void Close() {
        // Cleared so that a later StartService runs the full start path again instead of only
        // emitting true.
        bAlreadyStart = false;
        if(client != null){
            client.Shutdown();
        }
        context.stopService(new Intent(context, DMRService.class));
        // AirPlay is stopped only when the current config enables it, so calling setEnableAirplay
        // after start changes what Close stops.
        if(startUpCfg.IsSupportAirplay){
            dnsNotify.stop();
            raopServer.stopServer();
        }
    }

    // 获取推送地址(http://ip:port/d/xxxxxx.html)
    public String GetPresentationUrl() {
        String PresentationUrl ="http://" + DpsInfoStore.getHostIp() + ":" +
                DpsInfoStore.getPort() + "/d/";

        // When not started, the method returns the message text instead of a URL, so callers
        // should check IsStartUp rather than the result.
        if (!bAlreadyStart) {
            WozLogger.e(notStartedMessage);
            return "SDK未启动";
        }
        String auth_token = DpsInfoStore.getAuthorizationToken(context);
        // The page name is the first 6 characters of the token, which come from the random UUID
        // prefix set in StartService.
        PresentationUrl = PresentationUrl + auth_token.substring(0,6) + ".html";
        return PresentationUrl;
    }

    public String GetQrUrl() {
        if (!bAlreadyStart) {
            WozLogger.e(notStartedMessage);
            return "SDK未启动";
        }
        if (!bAlreadyStart) {
            WozLogger.e(notStartedMessage);
        }
        // Token, app id and render name are appended to the query string exactly as stored.
        String token = DpsInfoStore.getAuthorizationToken(context);
        AppInfo appInfo = new AppInfo(context);
        String appId = appInfo.getAppId();
        String name = DpsInfoStore.getMediaRenderName(context);

        String QrUrl = "http://conn.vendor.example/remotev2?" + "token=" + token + "&appid=" + appId + "&name=" + name;
        return QrUrl;
    }

    public Observable<String> GetScreenCode() {
        // The type comes from the current config. Type 1 asks the HTTP client for a code, and any
        // other value uses the locally derived one.
        return screenCode(startUpCfg.ScreenCodeType);
    }

    public boolean IsStartUp() {
        return bAlreadyStart;
    }

    public boolean IsUseDRender(){
        if(dRenderKit != null){
            return true;
        }
        else {return false;}
    }

    // 启动DLNA服务，启动成功后发出true
    public Observable<Boolean> StartService(StartUpCfg cfg) {
        // Logging is configured first, so the device-id line and the check use the chosen adapter.
        // LoggerType 1 selects logcat, and any other value selects the disk adapter.
        WozLogger.isDebug = cfg.IsShowLogger;  // 设置日志显示
        WozLogger.clearLogAdapters();  //清空所有日志适配器
        if(cfg.LoggerType == 1){  //设置日志适配器
            WozLogger.addLogAdapter(new LogcatLogAdapter());
        } else {
            WozLogger.addLogAdapter(new DiskLogAdapter());
        }
        // App id and auth type are overridden only when given, but the secret is set every time,
        // even when empty.
        if(!TextUtils.isEmpty(cfg.AppId)){
            DpsAppConst.setAppId(cfg.AppId);
        }
        if (!TextUtils.isEmpty(cfg.AuthType)){
            DpsAppConst.setMacType(cfg.AuthType);
        }
        DpsAppConst.setSecret(cfg.AppSecret);
        // Replacing the config here discards anything set through setEnableAirplay or
        // setEnablemDNS on the previous object.
        this.startUpCfg = cfg;  // 保存启动配置
        // Logs only the part of the device id before the first '#'.
        if(WozLogger.isDebug) { WozLogger.i("MAC : " + new DeviceInfo(context).Id().split("#")[0]); }
        DpsInfoStore.bUseNetwork = cfg.useNetwork;
        // Nothing below runs until the caller subscribes, and each subscription runs the
        // authorisation check again.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Boolean> emitter) throws Exception {
                // The check runs on the io scheduler, and its result is handled on the main
                // thread, where DMRService and the player activity are started.
                try {
                    // 校验应用授权
                    new CheckStrategy().RxCheck(context, cfg.AppSecret, 1,
                            1, 533, false, 0).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<IDpsAppNetInfo>() {
                                @Override
                                public void accept(@NonNull final IDpsAppNetInfo appNetInfo) throws Exception {
                                    // One-shot listener: the first StartDlnaState event ends the
                                    // returned stream with true, or with an error carrying the
                                    // event message, then unregisters itself. A fresh start
                                    // completes only through this event, not through the code
                                    // below.
                                    RxEventBus.GetInstance().on(StartDlnaState.class,(StartDlnaState event) -> {
                                        if(event.state){
                                            emitter.onNext(true);
                                            emitter.onComplete();
                                        } else {
                                            emitter.onError(new Exception(event.msg));
                                        }
                                        RxEventBus.GetInstance().un(StartDlnaState.class);
                                    });
                                    // Stays false when the check delivers null info, which ends in
                                    // the parameter error below.
                                    boolean isSuccess = false; // 是否成功起来
                                    if (appNetInfo != null) {
                                        // If a start already happened, no service is started
                                        // again and no new state event comes, so true is
                                        // emitted here.
                                        if (!bAlreadyStart) { //避免重复启动
                                            _dpsAppNetInfo = appNetInfo;
                                            try{
                                                // A failure here is ignored; _dpsAppNetInfo is
                                                // already set, so get() still returns the new info.
                                                DpsInfoStore.setDpsAppNetInfo(appNetInfo);
                                            } catch (Exception e){
                                            }
                                            // Depends on useDRender having run before this point;
                                            // otherwise the dispenser gets an empty map.
                                            if(dRenderKit != null){
                                                DpsPlayerDispenser.init(context, dRenderKit.getMap());
                                            } else {
                                                DpsPlayerDispenser.init(context, new HashMap<String, String>());
                                            }

                                            // A missing name is built from the server alias, or a
                                            // fixed prefix, plus a number in 100..999 (alias Hall
                                            // gives e.g. Hall-537). The result is written back
                                            // into the config.
                                            if (TextUtils.isEmpty(startUpCfg.PlayerName)) {
                                                if (TextUtils.isEmpty(_dpsAppNetInfo.getAlias())) {
                                                    startUpCfg.PlayerName = "投屏TV-" + (int) (100 + Math.random() * 900);
                                                } else {
                                                    startUpCfg.PlayerName = _dpsAppNetInfo.getAlias()
                                                            + "-" + (int) (100 + Math.random() * 900);
                                                }
                                            }
                                            String playerName = startUpCfg.PlayerName;

                                            DpsInfoStore.setMediaRenderName(context, playerName);
                                            AppInfo appInfo = new AppInfo(context);
                                            DpsInfoStore.setAppID(appInfo.getAppId());
                                            DeviceInfo deviceInfo = new DeviceInfo(context);
                                            DpsInfoStore.setDeviceID(deviceInfo.Id());
                                            IpHelper iph = new IpHelper();

                                            // The DLNA port is the first port from 49152 upward
                                            // that a probe socket could bind. The probe closes its
                                            // socket before returning.
                                            int port = iph.GetFreePort();
                                            DpsInfoStore.setPort(port);

                                            iph = new IpHelper();
                                            // A second probe also starts at 49152, and the mirror
                                            // port is set to one above its result.
                                            port = iph.GetFreePort();
                                            DpsInfoStore.mirrorPort = port+1;


                                            long tokenid = _dpsAppNetInfo.getId();
                                            String token = UUID.randomUUID().toString().substring(0, 8);
                                            String idcode = Long.toHexString(tokenid);
                                            // padLeft never truncates, so an id longer than 11 hex
                                            // digits lengthens the token and shifts every later
                                            // field.
                                            idcode = padLeft(idcode, 11);
                                            idcode += padLeft(Integer.toHexString(533), 4);
                                            idcode += padLeft(Integer.toHexString(DpsInfoStore.getPort()), 5);
                                            // Assumes a dotted decimal IPv4 host address, with
                                            // each octet written as two hex digits.
                                            String[] ips = DpsInfoStore.getHostIp().split("\\.");
                                            String idip = "";
                                            for (int i = 0; i < ips.length; i++) {
                                                idip += padLeft(Integer.toHexString(Integer.parseInt(ips[i])), 2);
                                            }
                                            idcode += idip;
                                            token += idcode;

                                            // The render UUID is a separate random UUID, unrelated
                                            // to the token's random prefix.
                                            String uuid = UUID.randomUUID().toString();
                                            DpsInfoStore.setAuthorizationToken(context, token);
                                            DpsInfoStore.setMediaRenderUUID(context, uuid);
                                            // Started only after name, ports, token and UUID are
                                            // in DpsInfoStore, so they are in place when the
                                            // service comes up.
                                            context.startService(new Intent(context, DMRService.class));
                                            DpsInfoStore.setDMSClass(DMRService.class);

                                            context.getSystemService(Context.NSD_SERVICE);
                                            if(startUpCfg.IsSupportAirplay){
                                                // startRaopServer shows Toasts, which need a Looper
                                                // thread, so the server runs on its own prepared
                                                // thread. Looper.loop then keeps that thread alive.
                                                Thread th = new Thread(new Runnable() {
                                                    @Override public void run() {
                                                        Looper.prepare();
                                                        startRaopServer();
                                                        Looper.loop();
                                                    }});
                                                th.start();
                                            }

                                            // Marked started as soon as the launches are issued,
                                            // before DMRService reports its state, so a repeated
                                            // StartService takes the else branch below.
                                            bAlreadyStart = true;

                                            // With built-in rendering and a start-up video URL
                                            // from the server, the player activity opens on that
                                            // URL. NEW_TASK is needed because the context need not
                                            // be an Activity.
                                            if (!_dpsAppNetInfo.getisExtenRender()) {
                                                if(!TextUtils.isEmpty(appNetInfo.getVideoUrl())) {
                                                    Intent intent = new Intent();
                                                    intent.setClass(context, DpsPlayerDispenser.Get("dps_dlna_player", 0));
                                                    intent.putExtra("dps_service_starting_url", appNetInfo.getVideoUrl());
                                                    intent.putExtra("dmr_media_type", 0);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    context.startActivity(intent);
                                                }
                                            }
                                        } else {
                                            emitter.onNext(true);
                                            emitter.onComplete();
                                        }
                                        // True in both branches whenever the info was non-null, so
                                        // only null info reaches the error below.
                                        isSuccess = bAlreadyStart;
                                    }

                                    if (!isSuccess) {
                                        emitter.onError(new Exception("参数错误"));
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(@NonNull Throwable err) throws Exception {
                                    // Errors from the authorisation check end the returned stream.
                                    emitter.onError(err);
                                }
                            });
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            }
        });
    }

    // 获取启动返回的信息，未启动时返回默认实现
    public IDpsAppNetInfo get(){
        return _dpsAppNetInfo == null ? (new VNonSafe().get()) : _dpsAppNetInfo ;
    }

    // 获取AirPlay端口
    public int getAirplayPort(){
        // Holds 0 when the AirPlay server failed to start.
        return DpsInfoStore.airplayPort;
    }

    // 获取DLNA服务端口
    public int getDLNAPort(){
        return DpsInfoStore.getPort();
    }

    // 获取设备IP
    public String getIp(){
        return DpsInfoStore.getHostIp();
    }


    // 获取设备名称
    public String getMediaRenderName() {
        return DpsInfoStore.getMediaRenderName(context);
    }


    // 获取设备UUID
    // 设备UUID为UUID格式，形如：5fbebfa1-affc-4fd3-aeec-f9dd75ef2cd3
    public String getMediaRenderUUID() {
        // Only logs when not started; the stored value is still returned.
        if (!bAlreadyStart) {
            WozLogger.e(notStartedMessage);
        }
        return DpsInfoStore.getMediaRenderUUID(context);
    }

    // 获取RAOP服务端口
    public int getRaopPort(){
        return DpsInfoStore.raopPort;
    }

    // 获取启动配置
    public StartUpCfg getStartUpCfg(){
        return startUpCfg;
    }

    // 设置授权模式
    public void setAuthMode(int AuthMode) {
        DpsInfoStore.setAuthMode(AuthMode);
    }

    // 设置解码器类型
    public void setDecoderType(int ijkplayerDecoderType){
        DpsInfoStore.ijkplayerDecoderType = ijkplayerDecoderType;
    }

    // 设置是否开启AirPlay
    public void setEnableAirplay(boolean enableAirplay){
        // After StartService this writes into the config it was given; before it, into the default
        // config that StartService then replaces.
        startUpCfg.IsSupportAirplay = enableAirplay;
    }

    // 设置是否开启mDNS(Bonjour)
    public void setEnablemDNS(boolean isEnableMDNS){
        // Read by startRaopServer, so a change only matters before the AirPlay thread does its
        // registrations.
        startUpCfg.IsSupportmDNS = isEnableMDNS;
    }

    @Override
    public void setMirrorDataListener(IMirrorDataListener listener) {
        // Before a completed StartService, get() gives the fallback info (built-in rendering).
        if ((get().getisExtenRender()))
            raopServer.setMirrorDataListener(listener);
    }

    @Override
    public void setMusicBackground(int mb_resid) {
        // Without dRender loaded, this call does nothing.
        if(dRenderKit != null) {
            dRenderKit.setMusicBackground(mb_resid);
        }
    }

    // 外部播放器停止时断开镜像客户端连接
    @Override
    public void setRenderPlayerStop(int clientFd) {
        AppInfo appInfo = new AppInfo(context);
        String appId = appInfo.getAppId();
        // Acts with external rendering, or when the app id is the literal YOUR_APP_ID. The stored
        // RAOP socket is disconnected and message 8 sent only when a handler is set, and a
        // positive clientFd is disconnected as well.
        if (get().getisExtenRender() || appId.compareTo("YOUR_APP_ID") == 0) {
            if (DpsInfoStore.handler != null) {
                RaopServer.toDisconnectClient(DpsInfoStore.raopSocketFd);
                DpsInfoStore.handler.sendEmptyMessage(8);
            }
            if(clientFd > 0) {
                RaopServer.toDisconnectClient(clientFd);
            }
        }
    }

    // 获取SDK版本号
    public String getSDKVersion() {
        return "5.3.4";
    }

    // 加载dRender渲染模块
    @Override
    public IDpsPlayer useDRender() {
            try {
                // Loaded by name, so the module is optional. The class needs a public no-argument
                // constructor and must implement iDRenderKit, and a ClassCastException or an
                // exception from load is not caught here.
                Class<?> clazz = Class.forName("cn.veldera.drender.dRenderKit");
                this.dRenderKit = (iDRenderKit) clazz.newInstance();
                this.dRenderKit.load();
            } catch (IllegalAccessException | InstantiationException | ClassNotFoundException e) {
                WozLogger.e("未引入dRender模块");
            }
        // Returns this so it can be chained, as in of(ctx).useDRender(), before StartService.
        return this;
    }

    // 启动RAOP/AirPlay服务，按配置注册mDNS，并记录端口
    private void startRaopServer() {
        // Uses the render name stored during StartService, which must have run first.
        dnsNotify.setDeviceName(DpsInfoStore.getMediaRenderName(context));
        raopServer.startServer();
        int raopPort = raopServer.getPort();
        // A port of 0 means the server did not start; a Toast is shown instead of an mDNS
        // registration, and 0 is still stored below.
        if (raopPort == 0) {
            Toast.makeText(context, "启动raop服务失败", Toast.LENGTH_SHORT).show();
        } else if (startUpCfg.IsSupportmDNS) {
            dnsNotify.registerRaop(raopPort);
        }
        int airPort = raopServer.getAirPort();
        if (airPort == 0) {
            Toast.makeText(context, "启动airplay服务失败", Toast.LENGTH_SHORT).show();
        } else if (startUpCfg.IsSupportmDNS) {
            dnsNotify.registerAirplay(airPort);
        }
        // Stored even when 0, so getRaopPort and getAirplayPort report 0 after a failed start.
        DpsInfoStore.raopPort = raopPort;
        DpsInfoStore.airplayPort = airPort;
    }

    /**
     * Left-pads with '0' up to len and never truncates: padLeft("ff", 4) gives 00ff, and
     * padLeft("12345", 3) returns 12345 unchanged.
     */
    public final String padLeft(String value, int len){
        if(value.length() >= len){
            return value;
        }
        String zeros = "";
        int lenLeft = len - value.length();
        for(int i=0; i<lenLeft; i++){
            zeros += "0";
        }
        return zeros + value;
    }

    public final Observable<String> screenCode(int screenCodeType){
        // 将局域网IP和端口编码成字母组成的投屏码
        String ip = DpsInfoStore.getHostIp();
        int port = DpsInfoStore.getPort();
        String code = "------";
        if(ip != null){
            int q1 = 0, q2 = 0, q3 = 0, q4 = 0;
            // Splits the address into four octets with indexOf. This runs when screenCode is
            // called, not on subscription, and an address with fewer than three dots makes
            // substring throw.
            String s = ip.substring(0, ip.indexOf("."));
            q1 = Integer.parseInt(s);
            String ips = ip.substring(s.length() + 1);
            s = ips.substring(0, ips.indexOf("."));
            q2 = Integer.parseInt(s);
            ips = ips.substring(s.length() + 1);
            s = ips.substring(0, ips.indexOf("."));
            q3 = Integer.parseInt(s);
            s = ips.substring(s.length() + 1);
            q4 = Integer.parseInt(s);
            // Each host gets 17 port slots (4352 = 256*17 per third octet, 1114112 = 256*4352 per
            // second octet). Codes therefore map back uniquely only while port - 49152 stays
            // within 0..16.
            int sum = -1;
            // The blocks stack without overlap: 10.x.x.x uses 0..285212671, 172.16-31 starts at
            // 285212672 (256*1114112), and 192.168 starts at 303038464 (285212672 + 16*1114112)
            // and ends at 304152575.
            if(q1 == 192 && q2 == 168){
                sum = 303038464 + q3 * 4352 + (q4 * 17 + (port - 49152));
            }else if (q1 == 10){
                sum = q2 * 1114112 + q3 * 4352 + (q4 * 17 + (port - 49152));
            }else if (q1 == 172){
                if (q2 >= 16 && q2 <= 31) {
                    sum = 285212672 + (q2 - 16) * 1114112 + q3 * 4352 + (q4 * 17 + (port - 49152));
                }
            }
            // Sums outside the accepted range, including -1 for other address blocks, give xxxxxx,
            // while a null IP keeps ------.
            if(sum >= 0 && sum <= 304152575){
                code = "";
                String base = "abcdefghijklmnopqrstuvwxyz";
                if(sum == 0){code += base.charAt(sum);}else{
                    while (sum > 0){
                        int digit = 0;
                        if(sum < base.length()){
                            digit = sum;
                            sum = 0;
                        }else {
                            digit = sum % base.length();
                            sum = (sum - digit) / base.length();
                        }
                        code = base.charAt(digit) + code;
                    }
                }
            }else{
                code = "xxxxxx";
            }


        }

        final String sCode = code;
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull final ObservableEmitter<String> emitter) throws Exception {
                // Type 1 with a client asks the server through StartUp, and a server error falls
                // back to the local code. Both outcomes emit one value and complete.
                if (screenCodeType == 1) {
                    if (client != null) {

                        String name = getMediaRenderName();
                        client.StartUp(name, ip, Integer.toString(port)).subscribe(
                                new Consumer<StartUpResult>() {
                                    @Override
                                    public void accept(@NonNull StartUpResult s) throws Exception {
                                        emitter.onNext(s.pjCode);
                                        emitter.onComplete();
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(@NonNull Throwable e) throws Exception {
                                        emitter.onNext(sCode);
                                        emitter.onComplete();
                                    }
                                }
                        );
                    } else {
                        emitter.onNext(sCode);
                        emitter.onComplete();
                    }
                } else {
                    emitter.onNext(sCode);
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * Created in the constructor. Close shuts it down, and screenCode uses it for type 1 codes.
     */
    public DSCHttpClient client;
    public RaopServer raopServer;
    public DNSNotify dnsNotify;
    // 绑定DMR服务后设置渲染器名称，然后解除绑定
    public ServiceConnection dmrConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Acts only while dmrService is null, and any failure from setRenderFriendlyName is
            // ignored before unbinding.
            if (dmrService == null) {
                dmrService = IDMRService.Stub.asInterface(service);
                try {
                    dmrService.setRenderFriendlyName(renderFriendlyName, true);
                }catch(Exception ex){
                }
                context.unbindService(dmrConnection);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            dmrService=null;
        }
    };

}
