// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewRegistry: keeps the
// view factories by view type; the Dart side (a test or a try) asks it to create a view.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Context context;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public PlatformViewRegistry(Context context) {
        this.context = context;
    }

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.put(viewTypeId, factory) == null;
    }

    /** Dart side: shows a platform view of that type (null when no factory has the type). */
    public PlatformView createView(String viewTypeId, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewTypeId);
        return factory == null ? null : factory.create(context, viewId, args);
    }
}
