// Stand-in for the Flutter engine's BinaryMessenger (not served here): routes by channel name,
// with decoded messages in place of the engine's binary codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers the handler for a channel name; null removes it. */
    void setMessageHandler(String channel, MessageHandler handler);

    /**
     * Sends what the Dart side would send on a channel; the reply, and for an event stream every
     * event, comes back through reply. A channel with no handler answers notImplemented.
     */
    void send(String channel, MethodCall message, MethodChannel.Result reply);

    interface MessageHandler {
        void onMessage(MethodCall message, MethodChannel.Result reply);
    }
}
