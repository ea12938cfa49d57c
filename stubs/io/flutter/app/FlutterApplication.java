// Stand-in for the Flutter embedding's io.flutter.app.FlutterApplication (the engine is absent here): a plain Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
