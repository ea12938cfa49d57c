/*
 * Hosts the Flutter UI on a screen kept awake and links it to the MYOUPlayer service. Flutter
 * calls in over the method channel "cn.dps.player.mc". Native code pushes key/value maps back over
 * the event channel "cn.dps.player.ec" through ecEmit, which can only deliver once Dart has
 * started listening. DpsActionRequest messages from RxEventBus go either to the full-screen X5 web
 * activity or to Flutter as events. The network type read in onCreate is cached and reused by
 * appStartUp and getAppInfo. closeSdk shuts down a running player and then ends the process.
 */
package cn.veldera.player;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import cn.veldera.flutter.plugins.LoggerChannel;
import cn.veldera.flutter.plugins.PermissionChannel;
import cn.veldera.flutter.plugins.StoreChannel;
import cn.veldera.lib.player.core.MYOUPlayer;
import cn.veldera.lib.wozkit.NetHelper;
import cn.veldera.lib.wozkit.WozLogger;
import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.player.base.DpsActionRequest;
import cn.veldera.lib.RxEventBus;
import cn.veldera.utils.AppConst;
import cn.veldera.utils.DpsCommonDialog;
import cn.veldera.utils.X5ActionRequest;
import cn.veldera.viewPlugins.XWebNativePlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MainActivity extends FlutterActivity {

  /**
   * Network type captured once in onCreate: -1 means no connection, and any other value is
   * compared with ConnectivityManager.TYPE_WIFI. It is never refreshed, so appStartUp and
   * getAppInfo report the state at launch.
   */
  private int connType;
  /**
   * Set when Dart subscribes to the event channel; while it is null, ecEmit drops each event and
   * logs an error.
   */
  private EventChannel.EventSink eventSink = null;
  /**
   * Mirrors the drawer state that Flutter reports through drawerChange; onBackPressed uses it to
   * close the drawer instead of leaving the app.
   */
  private boolean isDrawerOpen = false;
  private NetHelper netHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 屏幕常亮
     getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    netHelper = new NetHelper(getApplicationContext());
    connType = netHelper.getConnectedType();

    // Subscribing at creation lets bus requests that arrive while the activity is alive reach
    // Flutter or the web screen.
    dlnaGARegister();
  }

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);

    // Generated plugins are registered first, then this activity's two channels, then the custom
    // plugins; the channel names must match those used on the Dart side.
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    registerMethodChannel(flutterEngine);
    registerEventChannel(flutterEngine);

    registerCustomPlugin(flutterEngine);
  }

  private void registerCustomPlugin(@NonNull FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new StoreChannel());
    flutterEngine.getPlugins().add(new LoggerChannel());
    flutterEngine.getPlugins().add(new XWebNativePlugin());
    flutterEngine.getPlugins().add(new PermissionChannel());
  }

  @Override
  protected void onDestroy() {
    // The player is closed before teardown; closeSdk does nothing when the player never started.
    closeSdk();
    super.onDestroy();
  }

  //region EventChannel
  private void registerEventChannel(@NonNull FlutterEngine flutterEngine) {
    EventChannel ec = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cn.dps.player.ec");
    ec.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        // The sink is kept so that later ecEmit calls can reach Dart.
        eventSink = events;
      }

      @Override
      public void onCancel(Object arguments) {
      }
    });
  }

  private void ecEmit(Map<String, Object> map) {
    if (eventSink != null) {
      // EventSink calls must run on the main thread, so the emit is posted there whatever thread
      // calls ecEmit.
      runOnUiThread(() -> eventSink.success(map));
    } else {
      WozLogger.e("Flutter 监听事件通道前不能发送");
    }

  }
  //endregion

  //region MethodChannel
  private void registerMethodChannel(@NonNull FlutterEngine flutterEngine) {
    MethodChannel mc = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cn.dps.player.mc");
    mc.setMethodCallHandler(
        (call, result) -> {
          // Each branch answers result exactly once; an unknown method name gets notImplemented,
          // so the Dart call fails instead of waiting forever.
          switch (call.method) {
            case "appStartUp":
              appStartUp(result);
              break;
            case "getAppInfo":
              getAppInfo(result);
              break;
            case "getSdkInt":
              getSdkInt(result);
              break;
            case "moveTaskToBack":
              moveTaskToBack(true);
              result.success(true);
              break;
            case "drawerChange":
              isDrawerOpen = (boolean) call.argument("isOpen");
              result.success(true);
              break;
            case "openWeb":
              String url = call.argument("url").toString();
              goFullScreenX5(url);
              result.success(true);
              break;
            default:
              result.notImplemented();

          }
        }
    );
  }
  //endregion

  //region DlnaMessage
  private void dlnaGARegister() {
    RxEventBus.GetInstance().on(DpsActionRequest.class, ar -> {
      Map<String, Object> map = new HashMap<>();
      String action = ar.getAction();

      // An action that begins with X5ActionRequest.startStr is re-emitted for the web screen, but
      // the switch below still runs for it, so Flutter also receives an empty map from the default
      // branch.
      if (action.startsWith(X5ActionRequest.startStr)) {
        RxEventBus.GetInstance().emit(new X5ActionRequest(ar));
      }

      switch (action) {
        case "seTheme":
          // Forwards the theme to Flutter as {key: "seTheme", value: parameter}.
          map.clear();
          map.put("key", "seTheme");
          map.put("value", ar.getParameter());
          ecEmit(map);
          break;
        case "openX5":
          goFullScreenX5(ar.getParameter());
          map.clear();
          ecEmit(map);
          break;
        default:
          map.clear();
          ecEmit(map);
      }
    });
  }

  private void getSdkInt(MethodChannel.Result result) {
    result.success(Build.VERSION.SDK_INT);
  }

  private void appStartUp(MethodChannel.Result result) {
    // NetHelper reports -1 when there is no network; startup then answers with isSuccess false and
    // a message rather than an error, so Dart always receives a map.
    if (connType != -1) {
      Map<String, Object> map = new HashMap<>();
      map.put("isSuccess", true);
      map.put("result", "");
      result.success(map);
    } else {
      Map<String, Object> map = new HashMap<>();
      map.put("isSuccess", false);
      map.put("result", "未连接网络，无法启动");
      result.success(map);
    }
  }

  private void getAppInfo(MethodChannel.Result result) {
    // These two calls send screenCode and presentationUrl as separate events; the screen code
    // arrives asynchronously and may land after this method's map has been returned.
    getSceenCode();
    getPresentationUrl();
    Map<String, Object> map = new HashMap<>();
    AppInfo appInfo = new AppInfo(getApplicationContext());
    map.put("tvName", MYOUPlayer.of(MainActivity.this).getMediaRenderName());
    map.put("version", appInfo.getVersion());
    String wifi = "";
    // With no network a fixed message is shown, Wi-Fi shows the network name, and any other
    // connected type is treated as wired.
    if (connType == -1) {
      wifi = "未连接网络!";
    } else if (connType == ConnectivityManager.TYPE_WIFI) {
      wifi = netHelper.WifiName();
    } else {
      wifi = "有线网络";
    }
    // A name containing "unknown" is blanked, so Flutter shows an empty Wi-Fi name.
    if (wifi.contains("unknown")) {
      wifi = "";
    }
    // The type is sent as a string, for example "1" for Wi-Fi or "-1" when offline.
    map.put("connType", String.valueOf(connType));
    map.put("wifiName", wifi);
    map.put("qrUrl", MYOUPlayer.of(MainActivity.this).GetQrUrl());
    result.success(map);
  }

  private void getSceenCode() {

    // Failures are only logged, so Flutter never gets a screenCode event when the request fails.
    MYOUPlayer.of(MainActivity.this).GetScreenCode().subscribe(
        val -> {
          Map<String, Object> map = new HashMap<>();
          map.put("key", "screenCode");
          map.put("value", val);
          ecEmit(map);
        }, err -> {
          WozLogger.i("获得投屏码失败->" + err.getMessage());
        }
    );

  }

  private void getPresentationUrl() {
    String val = MYOUPlayer.of(MainActivity.this).GetPresentationUrl();

    Map<String, Object> map = new HashMap<>();
    map.put("key", "presentationUrl");
    map.put("value", val);
    ecEmit(map);

  }
  //endregion

  //region Events Dispose
  private void goFullScreenX5(String url) {
    // If the web screen is already open, the URL is loaded into it over the bus. Otherwise the
    // activity is started after 100 ms, and the flag is set first so that later requests go to the
    // bus.
    if (AppConst.x5IsOpen) {
      RxEventBus.GetInstance().emit(new X5ActionRequest("x5_web_load", url));
    } else {
      Observable.timer(100, TimeUnit.MILLISECONDS).subscribe(
          i -> {
            Intent intent = new Intent(MainActivity.this, FullScreenX5Activity.class);
            intent.putExtra("data_url", url);
            AppConst.x5IsOpen = true;
            startActivity(intent);
          }
      );
    }

  }

  //endregion

  //region Win Pro back key code

  @Override
  public void onBackPressed() {
    // Back closes an open drawer by sending a closeSetting event. Otherwise it asks for
    // confirmation while the player is running, or simply finishes.
    if (!isDrawerOpen) {
      if (MYOUPlayer.of(MainActivity.this).IsStartUp()) {
        showExitConfirmationDialog();
      } else {
        finish();
      }
    } else {
      Map<String, Object> map = new HashMap<>();
      map.put("key", "closeSetting");
      map.put("value", "close");
      ecEmit(map);
    }

  }

  private boolean isTvRemote(KeyEvent event) {
    int source = event.getSource();
    // The source bits are masked, so the event counts as remote input only if it carries all the
    // bits of the D-pad, gamepad or joystick source.
    return ((source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) ||
        ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) ||
        ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);
  }

  private void showExitConfirmationDialog() {
    DpsCommonDialog dialog = new DpsCommonDialog(this);
    dialog.setTitle("")
        .setMessage("\n确定要退出吗?\n")
        .setSingle(false)
        .setPositive("确定")
        .setNegtive("取消");
    dialog.setOnClickBottomListener(new DpsCommonDialog.OnClickBottomListener() {
      @Override
      public void onPositiveClick() {
        // The buttons are hidden and a closing message is shown first; the 100 ms post lets the
        // refreshed dialog draw before shutdown starts.
        dialog.HideBtns();
        dialog.setMessage("\n正在关闭中...\n");
        dialog.refreshView();
        dialog.getWindow().getDecorView().postDelayed(() -> {
          closeSdk();

        }, 100);

      }

      @Override
      public void onNegtiveClick() {
        dialog.dismiss();
      }
    });
    dialog.show();
    // Focus starts on the confirm button, so pressing select on a remote confirms.
    dialog.getPositiveButton().requestFocus();
    fixDialogWidthAndHeight(dialog, 360, 690);
  }

  private void closeSdk() {
    // Only a started player is closed. System.exit runs 300 ms later on a separate thread, so the
    // caller returns first, and an interrupt skips the exit.
    if (MYOUPlayer.of(MainActivity.this).IsStartUp()) {
      MYOUPlayer.of(MainActivity.this).Close();
      Thread thread = new Thread(() -> {
        try {
          Thread.sleep(300);
          System.exit(0);
        } catch (InterruptedException e) {
        }
      });
      thread.start();
    }
  }

  public void fixDialogWidthAndHeight(Dialog dialog, int width, int height) {
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    int dpi = displayMetrics.densityDpi;
    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
    // Converts dp to pixels for the width only. At 320 dpi, 360 * 320 / 160 = 720 px; integer
    // division drops any remainder.
    params.width = (width * dpi) / DisplayMetrics.DENSITY_DEFAULT;
    dialog.getWindow().setAttributes(params);
  }
  //endregion

}
