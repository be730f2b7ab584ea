// Stand-in for Flutter's FlutterActivity: makes a FlutterEngine, lets configureFlutterEngine
// register the app's plugins through GeneratedPluginRegistrant (found by reflection, as Flutter
// does), then attaches the engine's plugins to this activity.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
    flutterEngine.getPlugins().attachToActivity(this);
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    try {
      Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
          .getDeclaredMethod("registerWith", FlutterEngine.class)
          .invoke(null, flutterEngine);
    } catch (Exception e) {
      Log.w("FlutterActivity", "Could not register plugins through GeneratedPluginRegistrant", e);
    }
  }

  /** The engine made in onCreate; its getDartExecutor() is the Dart side's messenger. */
  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
