// Stand-in for Flutter's DartExecutor: the engine's messenger to the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor extends BinaryMessenger {
  public BinaryMessenger getBinaryMessenger() {
    return this;
  }
}
