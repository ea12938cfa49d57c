/*
 * Drives MainActivity's Flutter channels from the Java side. start() fakes the network type, the
 * started flag, the host IP and the stored name and token, then builds the activity and keeps its
 * Dart messenger. call() invokes a method and requires an immediate answer, and events pushed to
 * Flutter are searched by key with valueOf. The vendor server is shared with SplashActivityTest
 * for the whole class, and reset clears the static player and flags after each test. Tests cover
 * the method channel, back-key behaviour, sender actions, and the store, logger, permission and
 * web-view plugins.
 */
package cn.veldera.player;

import static cn.veldera.player.SplashActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.veldera.lib.RxEventBus;
import cn.veldera.lib.player.core.MYOUPlayer;
import cn.veldera.lib.wozkit.Logger;
import cn.veldera.lib.wozkit.WozLogger;
import cn.veldera.player.base.DpsActionRequest;
import cn.veldera.player.base.DpsInfoStore;
import cn.veldera.player.base.ShadowHostIp;
import cn.veldera.player.base.evmsg.StartDlnaState;
import cn.veldera.utils.AppConst;
import cn.veldera.utils.DpsSQLiteKit;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MainActivity started directly, behind the licence: what the licence-checked start would have
 * stored (name, token) is stored by the test; bAlreadyStart says whether the SDK counts as started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowHostIp.class, instrumentedPackages = "cn.veldera.player.base")
public class MainActivityTest {
    /**
     * The method channel and the event channel used by every test.
     */
    private static final String MC = "cn.dps.player.mc", EC = "cn.dps.player.ec";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private BinaryMessenger dart;

    @BeforeClass
    public static void startVendorServer() {
        SplashActivityTest.startVendorServer();
    }

    @AfterClass
    public static void stopVendorServer() {
        SplashActivityTest.stopVendorServer();
    }

    @After
    public void reset() {
        MYOUPlayer._myouPlayer = null;
        MYOUPlayer.bAlreadyStart = false;
        AppConst.x5IsOpen = false;
    }

    /**
     * A netType below zero clears the active network, so the app sees none; otherwise it gets a
     * connected network of that type. Screen code type 1 is set on the singleton before the
     * activity is built, so the code comes from the vendor server.
     */
    private void start(boolean started, int netType) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(netType < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, netType, 0, true, NetworkInfo.State.CONNECTED));
        MYOUPlayer._myouPlayer = null;
        MYOUPlayer.bAlreadyStart = started;
        ShadowHostIp.ip = "192.168.1.5";
        DpsInfoStore.setMediaRenderName(app, "云帆TV-123");
        DpsInfoStore.setAuthorizationToken(app, "a1b2c3d4000000000000");
        ((MYOUPlayer) MYOUPlayer.of(app)).startUpCfg.ScreenCodeType = 1;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private Object call(String channel, String method, Object args) {
        // done stays false while the handler has not answered, as the pending permission request
        // shows later.
        BinaryMessenger.Reply reply = dart.invokeMethod(channel, method, args);
        assertTrue(method + " answered", reply.done);
        return reply.value;
    }

    /**
     * Builds a map from alternating keys and values, the shape the channels pass.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Each event is a map with key and value; the first match wins, and null means the event has
     * not arrived. The list is locked while it is read, since events may still be arriving.
     */
    private static Object valueOf(List<Object> events, String key) {
        synchronized (events) {
            for (Object e : events) if (key.equals(((Map<?, ?>) e).get("key"))) return ((Map<?, ?>) e).get("value");
        }
        return null;
    }

    @Test
    public void methodChannelBehindTheLicence() {
        start(true, ConnectivityManager.TYPE_ETHERNET);
        BinaryMessenger.Events events = dart.listen(EC, null);

        // Started and online, appStartUp succeeds with an empty result.
        assertEquals(map("isSuccess", true, "result", ""), call(MC, "appStartUp", null));
        Map<?, ?> info = (Map<?, ?>) call(MC, "getAppInfo", null);
        assertEquals("云帆TV-123", info.get("tvName"));
        assertEquals("1.0.0", info.get("version"));
        // On Ethernet the connection type is the type number as text, and the Wi-Fi name is a
        // fixed wired-network label.
        assertEquals(String.valueOf(ConnectivityManager.TYPE_ETHERNET), info.get("connType"));
        assertEquals("有线网络", info.get("wifiName"));
        assertTrue((String) info.get("qrUrl"), ((String) info.get("qrUrl")).contains("token=a1b2c3d4000000000000"));
        // the screen code comes later, from the vendor API stand-in, on the event channel
        String url = (String) valueOf(events.received, "presentationUrl");
        // Ends with the stored port and the token's first six characters, a1b2c3.
        assertTrue(url, url.endsWith(":" + DpsInfoStore.getPort() + "/d/a1b2c3.html"));
        // The code arrives asynchronously, so the looper runs until it appears.
        idleUntil(() -> valueOf(events.received, "screenCode") != null);
        assertTrue(((String) valueOf(events.received, "screenCode")).matches("\\d{6}"));

        assertEquals(Build.VERSION.SDK_INT, call(MC, "getSdkInt", null));
        assertEquals(true, call(MC, "moveTaskToBack", null));
        // An unknown method answers notImplemented rather than an error.
        assertTrue(dart.invokeMethod(MC, "nothingLikeThis", null).notImplemented);

        // openWeb starts the web page after a short timer
        assertEquals(true, call(MC, "openWeb", map("url", "http://127.0.0.1/help.html")));
        Intent[] web = new Intent[1];
        // The web page starts after a timer, so the test idles until an activity start is
        // recorded.
        idleUntil(() -> (web[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(FullScreenX5Activity.class.getName(), web[0].getComponent().getClassName());
        assertEquals("http://127.0.0.1/help.html", web[0].getStringExtra("data_url"));

        // drawer open: back asks Flutter to close the settings
        assertEquals(true, call(MC, "drawerChange", map("isOpen", true)));
        // With the drawer open, back sends closeSetting to Flutter instead of finishing.
        activity.onBackPressed();
        assertEquals("close", valueOf(events.received, "closeSetting"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutNetworkStartUpFailsAndBackFinishesWhenNotStarted() {
        // Not started and offline: appStartUp reports failure with the no-network message, and
        // back finishes at once without a dialog.
        start(false, -1);
        Map<?, ?> r = (Map<?, ?>) call(MC, "appStartUp", null);
        assertEquals(false, r.get("isSuccess"));
        assertEquals("未连接网络，无法启动", r.get("result"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhenStartedAsksAndCancelKeepsTheApp() {
        start(true, ConnectivityManager.TYPE_WIFI);
        // Started: back shows a confirmation dialog, cancel dismisses it, and the SDK stays
        // started.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定要退出吗?", ((TextView) dialog.findViewById(R.id.message)).getText().toString().trim());
        assertEquals("取消", ((TextView) dialog.findViewById(R.id.negtive)).getText().toString());
        dialog.findViewById(R.id.negtive).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(MYOUPlayer.bAlreadyStart);
    }

    @Test
    public void senderActionsReachFlutterAndTheWebPage() {
        start(true, ConnectivityManager.TYPE_ETHERNET);
        BinaryMessenger.Events events = dart.listen(EC, null);
        RxEventBus.GetInstance().un(StartDlnaState.class);  // as MYOUPlayer's start does: the action subscriber stays
        // An action on RxEventBus reaches Flutter as an event keyed by the action name.
        RxEventBus.GetInstance().emit(new DpsActionRequest("seTheme", "dark"));
        idleUntil(() -> valueOf(events.received, "seTheme") != null);
        assertEquals("dark", valueOf(events.received, "seTheme"));

        // openX5 starts FullScreenX5Activity with the URL in data_url. Building that activity
        // loads the URL into the WebView that is the first child of its content view.
        RxEventBus.GetInstance().emit(new DpsActionRequest("openX5", "http://127.0.0.1/a.html"));
        Intent[] web = new Intent[1];
        idleUntil(() -> (web[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("http://127.0.0.1/a.html", web[0].getStringExtra("data_url"));
        ActivityController<FullScreenX5Activity> page = Robolectric.buildActivity(FullScreenX5Activity.class, web[0]).setup();
        WebView webView = (WebView) ((android.view.ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/a.html", shadowOf(webView).getLastLoadedUrl());

        // a second page while it is open goes to it, not to a new activity
        RxEventBus.GetInstance().emit(new DpsActionRequest("openX5", "http://127.0.0.1/b.html"));
        idleUntil(() -> "http://127.0.0.1/b.html".equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Destroying the page leaves x5IsOpen false, the same flag that reset clears.
        page.destroy();
        assertFalse(AppConst.x5IsOpen);
    }

    @Test
    public void plugins() {
        start(true, ConnectivityManager.TYPE_ETHERNET);
        // store
        String store = "cn.dps.player.store";
        // Keys set through the store channel read back. setAdShow(false) is saved as 0 in the
        // app-version table, next to the version code 100.
        assertEquals(true, call(store, "set", map("key", "theme", "value", "dark")));
        assertEquals("dark", call(store, "get", map("key", "theme")));
        assertEquals(true, call(store, "setAdShow", map("adShow", false)));
        try (Cursor c = new DpsSQLiteKit(app, DpsSQLiteKit.MianDBName, 100).getReadableDatabase()
                .rawQuery("select adShow, verCode from " + DpsSQLiteKit.DpsTableAppVer, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
            assertEquals(100, c.getInt(1));
        }
        // logger: what Dart logs reaches WozLogger's adapters
        WozLogger.isDebug = true;
        // With debug on and a Logcat adapter, the Dart message is logged under the WozLogger tag;
        // both settings are undone before the assertion.
        WozLogger.addLogAdapter(new Logger.LogcatLogAdapter());
        assertEquals(true, call("cn.dps.player.logger", "w", "{\"from\":\"dart\"}"));
        WozLogger.isDebug = false;
        WozLogger.clearLogAdapters();
        assertEquals("{\"from\":\"dart\"}", ShadowLog.getLogsForTag("WozLogger").get(0).msg);
        // permission: asked and denied, asked and granted, answered as Android does; then granted at once
        String perm = "cn.dps.player.permission";
        // another activity's cancelled result, before any call, answers nothing
        activity.startActivityForResult(new Intent(activity, FullScreenX5Activity.class), 1);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // The permission is not granted yet, so the check answers false.
        assertEquals(false, call(perm, "isHasREAD_PHONE_STATE", null));
        // The request waits for the permission result with request code 3333; three permissions
        // are asked at once.
        BinaryMessenger.Reply denied = dart.invokeMethod(perm, "rqREAD_PHONE_STATE", null);
        assertFalse(denied.done);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3333, asked.requestCode);
        int[] no = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // All three are denied, so the pending reply gets isOk -1 and the not-authorised message.
        activity.onRequestPermissionsResult(3333, asked.requestedPermissions, no);
        assertEquals(map("isOk", -1, "msg", "未授权"), denied.value);
        BinaryMessenger.Reply granted = dart.invokeMethod(perm, "rqREAD_PHONE_STATE", null);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // The permissions are granted in the shadow, and zeros mean PERMISSION_GRANTED, so the
        // reply is isOk 1 with the wired-network name. Afterwards the check is true and a new
        // request answers at once.
        activity.onRequestPermissionsResult(3333, asked.requestedPermissions, new int[3]); // 0: granted
        assertEquals(map("isOk", 1, "wifi", "有线网络"), granted.value);
        assertEquals(true, call(perm, "isHasREAD_PHONE_STATE", null));
        assertEquals(map("isOk", 1, "wifi", "有线网络"), call(perm, "rqREAD_PHONE_STATE", null));
        // the web platform view loads the URL refreshUrl gives
        PlatformView view = activity.getFlutterEngine().getPlatformViewRegistry().createView("cn.dps.player.xweb", 7, null);
        assertNotNull(view);
        assertEquals(null, call("cn.dps.player.xweb7", "refreshUrl", "http://127.0.0.1/ad.html"));
        WebView web = (WebView) ((FrameLayout) view.getView()).getChildAt(0);
        assertEquals("http://127.0.0.1/ad.html", shadowOf(web).getLastLoadedUrl());
        // it keeps links in the view and adds the boot-stat script, over https
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link returns true and loads in the same view. Loading a resource injects a script
        // whose source is an https address.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/next.html"));
        assertEquals("http://127.0.0.1/next.html", shadowOf(web).getLastLoadedUrl());
        client.onLoadResource(web, "http://127.0.0.1/ad.js");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("src = \"https://file.bootstat-cdn.example/"));
        // disposed: its channel is gone and the web view destroyed
        view.dispose();
        assertEquals("channel-not-found", dart.invokeMethod("cn.dps.player.xweb7", "refreshUrl", "x").errorCode);
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
