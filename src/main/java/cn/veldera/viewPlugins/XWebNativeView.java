/*
 * Flutter platform view that wraps an X5WebView in a FrameLayout and lets Dart drive it over a
 * per-view method channel. The constructor builds the web view, allows media to play without a
 * user gesture and registers this object as the channel handler. Only refreshUrl is handled; it
 * loads the given URL and answers with null. dispose unhooks the handler and then destroys the web
 * view.
 */
package cn.veldera.viewPlugins;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import cn.veldera.utils.X5WebView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

public class XWebNativeView implements PlatformView, MethodChannel.MethodCallHandler {

    private final MethodChannel methodChannel;
    private FrameLayout container;
    private Context _context;
    private X5WebView x5WebView;
    XWebNativeView(Context context, BinaryMessenger messenger, int id) {
        _context = context;
        container = new FrameLayout(context);
        x5WebView = new X5WebView(context);
        x5WebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // The view id is appended to the name, e.g. id 3 gives cn.dps.player.xweb3, so each view
        // has its own channel.
        methodChannel = new MethodChannel(messenger, "cn.dps.player.xweb"+id);
        methodChannel.setMethodCallHandler(this);
        container.addView(x5WebView);

    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method){
            case "refreshUrl":
                // The argument must be a string URL; any other non-null type throws
                // ClassCastException here.
                String url = (String)call.arguments;
                x5WebView.loadUrl(url);
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        // Clearing the handler first keeps later calls from reaching the destroyed web view.
        methodChannel.setMethodCallHandler(null);
        x5WebView.destroy();
    }

}
