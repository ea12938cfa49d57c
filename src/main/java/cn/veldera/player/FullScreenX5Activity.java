package cn.veldera.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import cn.veldera.lib.RxEventBus;
import cn.veldera.utils.AppConst;
import cn.veldera.utils.X5ActionRequest;
import cn.veldera.utils.X5WebView;

/**
 * Full-screen web page for the URL in "data_url". While it is open (AppConst.x5IsOpen) later pages
 * arrive as X5ActionRequest "x5_web_load" on the event bus; closing it clears the flag.
 */
public class FullScreenX5Activity extends Activity {

  private X5WebView x5WebView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    AppConst.x5IsOpen = true;
    x5WebView = new X5WebView(this, null);
    x5WebView.getSettings().setJavaScriptEnabled(true);
    x5WebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    setContentView(x5WebView);
    x5WebView.loadUrl(getIntent().getStringExtra("data_url"));

    // The bus keeps every subscription, so a closed page ignores what comes after it.
    RxEventBus.GetInstance().on(X5ActionRequest.class, ar -> {
      if (!isDestroyed() && "x5_web_load".equals(ar.getAction())) {
        x5WebView.loadUrl(ar.getParameter());
      }
    });
  }

  @Override
  public void onBackPressed() {
    if (x5WebView.canGoBack()) {
      x5WebView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    AppConst.x5IsOpen = false;
    x5WebView.destroy();
    super.onDestroy();
  }
}
