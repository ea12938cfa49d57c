/*
 * Shows a splash screen that holds back the main screen until the agreement is accepted for the
 * installed version and the player service has started. On creation it reads the last accepted
 * version code from a local SQLite table. If that code is lower than the installed one, the
 * agreement dialog appears: accepting saves the new version and starts the service, and declining
 * ends the process. A successful MYOUPlayer start opens MainActivity and closes the splash. A
 * failed start or a missing network leaves red tip text on the splash.
 */
package cn.veldera.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.veldera.player.base.DmrInfo;
import cn.veldera.lib.player.core.MYOUPlayer;
import cn.veldera.lib.player.core.StartUpCfg;
import cn.veldera.lib.wozkit.NetHelper;
import cn.veldera.lib.wozkit.WozLogger;
import cn.veldera.lib.wozkit.info.AppInfo;
import cn.veldera.utils.DpsCommonDialog;
import cn.veldera.utils.DpsSQLiteKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SplashActivity extends Activity {

  /**
   * Status line; setTvTips turns it red for errors.
   */
  private TextView tvTips;
  public NetHelper netHelper;
  /**
   * Set only by a successful service start; GoMainActivity does nothing until it is true.
   */
  private boolean dlnaCanGo = false;
  private AppInfo dpsAppInfo;
  DpsSQLiteKit dpsDbKit;
  /**
   * Version code last saved by saveAppVer; it stays 0 when the table is empty, so a fresh install
   * always shows the agreement.
   */
  private int dbAppVer = 0;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
    tvTips = findViewById(R.id.splash_tips);
    netHelper = new NetHelper(getApplicationContext());
    dpsAppInfo = new AppInfo(SplashActivity.this);
    dpsDbKit = new DpsSQLiteKit(SplashActivity.this, DpsSQLiteKit.MianDBName, dpsAppInfo.getVerCode());
    queryAppVer();
    // For example, a stored 3 with an installed 4 shows the dialog, while equal values start the
    // service directly.
    if (dbAppVer < dpsAppInfo.getVerCode()) {
      // 第一次安装或升级，则显示用户协议和隐私政策
      showAgreementDialog();
    } else {
      startDlnaService();
    }
  }

  private void checkAndRequestPermission() {
    List<String> permissionsToRequest = new ArrayList<String>();
    // With nothing to request, the service is started straight away.
    if (permissionsToRequest.size() == 0) {
      // 无权限需要申请，则直接启动Dlna服务
      startDlnaService();
    } else {
      // 需要申请权限
      String[] permissions = new String[permissionsToRequest.size()];
      permissionsToRequest.toArray(permissions);
      // Request code 1024 is the one checked in onRequestPermissionsResult.
      requestPermissions(permissions, 1024);
    }
  }

  private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
    // An empty result array counts as all permissions granted.
    for (int grantResult : grantResults) {
      if (grantResult == PackageManager.PERMISSION_DENIED) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Both outcomes start the service; a denial or a different request code only adds a long
    // toast.
    if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
      startDlnaService();
    } else {
      Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
      startDlnaService();

    }
  }

  private void startDlnaService() {
    // -1 means no network: only the red tip is shown, and nothing retries.
    if (netHelper.getConnectedType() != -1) {
      //启动详细配置，并启动DLNA服务***********************************************
      AppInfo appInfo = new AppInfo(getApplicationContext());
      String[] dmrSupport = {"mirror", "cast", "seedPlay", "imgRotating", "audioTrack"};
      DmrInfo dmrInfo = new DmrInfo();
      dmrInfo.setSupport(dmrSupport);
      Map<String, Object> map = dmrInfo.getExtBinder();
      map.put("version", appInfo.getVersion());
      map.put("verCode", appInfo.getVerCode());
      map.put("appName", appInfo.getAppName());

      //启动详细配置***********************************************
      StartUpCfg cfg = new StartUpCfg();
      cfg.IsShowLogger = false;//是否显示日志
      // The random suffix is always three digits: Math.random() is in [0,1), which gives 100 to
      // 999; for example, 0.5 gives 550.
      cfg.PlayerName = "云帆TV-" + (int) (Math.random() * 900 + 100);
      cfg.ScreenCodeType = 1;
      cfg.AppSecret = "YOUR_APP_SECRET";
      //启动服务***********************************************
      MYOUPlayer
          .of(SplashActivity.this)
          .useDRender().StartService(cfg).subscribe(
          val -> {
            // The flag is set before GoMainActivity so that it actually navigates. On error the
            // message appears both as a toast and as tip text, and the splash stays open.
            WozLogger.i("启动成功");
            dlnaCanGo = true;
            GoMainActivity();
          }, err -> {
            Toast.makeText(getApplicationContext(), err.getMessage(), Toast.LENGTH_LONG).show();
            setTvTips(err.getMessage());
          }
      );
    } else {
      setTvTips("未连接网络");
    }
  }

  private void setTvTips(String tips) {
    tvTips.setText(tips);
    tvTips.setTextColor(Color.rgb(255, 0, 0));
  }

  //region 跳转主页面
  public void GoMainActivity() {
    if (dlnaCanGo) {
      // finish removes the splash from the back stack, so Back from MainActivity does not return
      // here; the fade transition is applied after finish.
      startActivity(new Intent(SplashActivity.this, MainActivity.class));
      finish();
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
  }
  //endregion

  //region 用户协议和隐私政策指引对话框-比对数据库中的版本号

  private void DialogNo() {
    // Declining closes every activity in the task and ends the process; nothing is saved, so the
    // dialog appears again at the next launch.
    this.finishAffinity();
    System.exit(0);
  }

  private void DialogYes() {
    //第一次安装或更新，询问用户隐私权限后，才进入执行逻辑：启动详细配置，并启动DLNA服务***********************************************
    saveAppVer();
    startDlnaService();
  }

  public void showAgreementDialog() {
    DpsCommonDialog dialog = new DpsCommonDialog(SplashActivity.this);
    String text = "欢迎安装云帆投屏，在使用前请仔细阅读" + "<a href=\"http://app.example/protocol/service.html\">《用户协议》</a>" + "和"
        + "<a href=\"http://app.example/protocol/tvprivacy537.html\">《隐私政策》</a>" + "的条款内容，帮助你了解我们为你提供的服务以及收集处理个人信息的方式。点击“同意”按钮代表你已同意前述协议。";
    dialog.setTitle("个人信息保护指引")
        .setMessage(text)
        .setSingle(false)
        .setPositive("同意")
        .setNegtive("不同意")
        .setOnClickBottomListener(new DpsCommonDialog.OnClickBottomListener() {
          @Override
          public void onPositiveClick() {
            DialogYes();
            dialog.dismiss();
          }

          @Override
          public void onNegtiveClick() {
            DialogNo();
          }
        });
    dialog.show();
    dialog.getPositiveButton().requestFocus();
    fixDialogWidthAndHeight(dialog, 550, 500);
  }

  public void fixDialogWidthAndHeight(Dialog dialog, int width, int height) {
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    int dpi = displayMetrics.densityDpi;
    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
    // Same dp-to-pixel width conversion as in MainActivity: 550 dp at 240 dpi is 550 * 240 / 160 =
    // 825 px.
    params.width = (width * dpi) / DisplayMetrics.DENSITY_DEFAULT;
    dialog.getWindow().setAttributes(params);
  }

  //endregion

  //region App版本号的存取
  private void queryAppVer() {
    // 获取数据库读取操作接口
    SQLiteDatabase dbR = dpsDbKit.getReadableDatabase();
    // 按id倒序，只取一条
    Cursor cursor = dbR.query(DpsSQLiteKit.DpsTableAppVer, new String[]{"verCode"}, "", null, null, null, "id desc", "1");
    // 遍历查询的结果
    while (cursor.moveToNext()) {
      // 读取保存的版本号
      dbAppVer = cursor.getInt(cursor.getColumnIndex("verCode"));
    }
    // The query orders by id descending with a limit of 1, so the loop runs at most once; with no
    // rows, dbAppVer keeps its earlier value.
    cursor.close();
    // 关闭读取操作接口，释放资源
    dbR.close();
  }

  private void saveAppVer() {
    SQLiteDatabase db = dpsDbKit.getWritableDatabase();
    // The table is cleared first, so it only ever holds the single row with id 1 written below.
    db.execSQL("delete from " + DpsSQLiteKit.DpsTableAppVer);
    // 实例化制定了访问哪张表的内容值封装对象
    ContentValues values = new ContentValues();
    //id固定为1
    values.put("id", 1);
    //具体的记录内容
    values.put("verCode", dpsAppInfo.getVerCode());
    values.put("verName", dpsAppInfo.getVersion());
    values.put("adShow", 1);
    // 向表格中插入数据
    db.insert(DpsSQLiteKit.DpsTableAppVer, null, values);
    // 关闭操作接口，释放资源
    db.close();
  }
  //endregion
}
