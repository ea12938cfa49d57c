// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewFactory (no codec for
// the creation arguments).
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class PlatformViewFactory {
    public abstract PlatformView create(Context context, int viewId, Object args);
}
