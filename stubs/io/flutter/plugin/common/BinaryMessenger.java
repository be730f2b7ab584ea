// Stand-in for Flutter's BinaryMessenger: routes method calls between the Java side and the Dart
// side (played by whoever runs the app) as plain Java values, in place of the engine's byte codec.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private final Map<String, Consumer<MethodCall>> dartListeners = new HashMap<>();

  /** Dart side: sends a call on a channel; the Java handler's answer comes back to reply. */
  public void send(String channel, String method, Object arguments, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
      return;
    }
    try {
      handler.onMethodCall(new MethodCall(method, arguments), reply);
    } catch (RuntimeException e) {
      reply.error("error", e.getMessage(), android.util.Log.getStackTraceString(e));
    }
  }

  /** Dart side: listener that sees the calls the Java side makes with invokeMethod on a channel. */
  public void setDartListener(String channel, Consumer<MethodCall> listener) {
    dartListeners.put(channel, listener);
  }

  void toDart(String channel, MethodCall call) {
    Consumer<MethodCall> listener = dartListeners.get(channel);
    if (listener != null) {
      listener.accept(call);
    }
  }
}
