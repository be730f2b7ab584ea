// Stand-in for Flutter's engine plugin registry: attaches added plugins to the engine and,
// for ActivityAware ones, to the activity the engine is attached to.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
  private final FlutterPlugin.FlutterPluginBinding binding;
  private final List<FlutterPlugin> plugins = new ArrayList<>();
  private Activity activity;

  public PluginRegistry(Context applicationContext, BinaryMessenger messenger) {
    binding = new FlutterPlugin.FlutterPluginBinding(applicationContext, messenger);
  }

  public void add(FlutterPlugin plugin) {
    plugins.add(plugin);
    plugin.onAttachedToEngine(binding);
    if (activity != null && plugin instanceof ActivityAware) {
      ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
    }
  }

  public void attachToActivity(Activity activity) {
    this.activity = activity;
    for (FlutterPlugin plugin : plugins) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
      }
    }
  }
}
