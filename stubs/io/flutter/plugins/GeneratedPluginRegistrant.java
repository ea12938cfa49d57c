// Stand-in for the io.flutter.plugins.GeneratedPluginRegistrant that the Flutter tool generates from
// the Dart project's plugins; the Dart project is absent, so there are none to register.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
