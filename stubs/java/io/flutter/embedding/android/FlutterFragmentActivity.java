// Stand-in for the Flutter embedding's FlutterFragmentActivity: the host activity that makes the
// engine, registers the app's plug-ins and attaches them to itself. A plain Activity here.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
    private static final String TAG = "FlutterFragmentActivity";

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        registerGeneratedPlugins(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null) {
            flutterEngine.getPlugins().detachFromActivity();
            flutterEngine.destroy();
        }
    }

    // The engine stays readable after onDestroy (its plug-ins are then detached).
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    // The app's registrant is found by name, so the embedding does not depend on it.
    private static void registerGeneratedPlugins(FlutterEngine engine) {
        try {
            Class<?> registrant = Class.forName("io.flutter.plugins.GeneratedPluginRegistrant");
            registrant.getDeclaredMethod("registerWith", FlutterEngine.class).invoke(null, engine);
        } catch (Exception e) {
            Log.e(TAG, "Could not register plugins through io.flutter.plugins.GeneratedPluginRegistrant", e);
        }
    }
}
