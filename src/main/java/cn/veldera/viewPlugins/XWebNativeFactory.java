package cn.veldera.viewPlugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Makes the "cn.dps.player.xweb" platform views; each view answers on its own channel
 * "cn.dps.player.xweb" + id.
 */
public class XWebNativeFactory extends PlatformViewFactory {

    private final BinaryMessenger messenger;

    public XWebNativeFactory(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        return new XWebNativeView(context, messenger, id);
    }
}
