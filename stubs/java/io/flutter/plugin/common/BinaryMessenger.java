// Stand-in for the Flutter embedding's BinaryMessenger: the link between platform channels and the
// Dart side. Messages here are method calls rather than encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    // Sets (or with null, removes) the handler for calls the Dart side makes on this channel.
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    // Sends a call from the platform side to the Dart side on this channel.
    void send(String channel, MethodCall call);
}
