// Stand-in for the Flutter embedding's FlutterEngine: owns the Dart side and the plug-in registry.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartSide;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {
    private final DartSide dartSide = new DartSide();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(
                new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartSide));
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public DartSide getDartSide() {
        return dartSide;
    }

    // Detaches all plug-ins (from the activity first, then from the engine).
    public void destroy() {
        plugins.removeAll();
    }
}
