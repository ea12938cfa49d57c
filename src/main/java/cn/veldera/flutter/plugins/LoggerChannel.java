/*
 * Exposes a Flutter method channel named "cn.dps.player.logger" that passes Dart log calls to
 * WozLogger, choosing the level by the method name. Unknown method names are logged at info level,
 * and every call answers true.
 */
package cn.veldera.flutter.plugins;

import androidx.annotation.NonNull;

import cn.veldera.lib.wozkit.WozLogger;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class LoggerChannel implements FlutterPlugin, MethodChannel.MethodCallHandler {
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // The channel name must match the one used on the Dart side.
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(),
                "cn.dps.player.logger");

        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "d": {
                // The raw call arguments go to the logger unchanged, whatever their type.
                WozLogger.d(call.arguments);
                break;
            }
            case "i": {
                WozLogger.i(call.arguments);
                break;
            }
            case "w": {
                WozLogger.w(call.arguments);
                break;
            }
            case "e": {
                WozLogger.e(call.arguments);
                break;
            }
            case "json": {
                WozLogger.json(call.arguments);
                break;
            }
            default: {
                WozLogger.i(call.arguments);
                break;
            }
        }
        // Answers true after any method, including unknown ones, so the Dart side never receives
        // notImplemented.
        result.success(true);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    }


}
