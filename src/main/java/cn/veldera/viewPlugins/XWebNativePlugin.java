/*
 * On attach to a Flutter engine, registers a platform-view factory under the view type
 * cn.dps.player.xweb, passing it the engine's messenger; detaching does nothing.
 */
package cn.veldera.viewPlugins;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class XWebNativePlugin implements FlutterPlugin {

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        binding
                .getPlatformViewRegistry()
                .registerViewFactory(
                        "cn.dps.player.xweb", new XWebNativeFactory(binding.getBinaryMessenger()));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Do nothing.
    }
}
