// Stand-in for the Flutter embedding's io.flutter.embedding.engine.plugins.PluginRegistry: each added
// plugin gets onAttachedToEngine and, when ActivityAware and the engine has its activity,
// onAttachedToActivity; the activity's results and permission results go to the listeners the
// plugins added.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private ActivityPluginBinding activityBinding;

    public PluginRegistry(FlutterEngine engine) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(
                engine.getDartExecutor().getBinaryMessenger(), engine.getPlatformViewRegistry());
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /** Called by FlutterActivity before configureFlutterEngine, as the embedding does. */
    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityBinding != null) {
            activityBinding.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (activityBinding != null) {
            activityBinding.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
