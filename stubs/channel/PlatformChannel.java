// Stand-in for Flutter's method channel (kind 1) and event channel (kind 0). The app sets the
// handlers; invokeMethod, listen and cancel are the entry points by which the Flutter side calls.
package channel;

import messaging.MessageBridge;
import result.ResultCallback;

public final class PlatformChannel {
    public interface CallHandler {
        void onMethodCall(String method, Object arguments, ResultCallback result);
    }

    public interface StreamHandler {
        void onListen(Object arguments, ProgressListener events);

        void onCancel(Object arguments);
    }

    public final String name;
    public final int kind;
    private CallHandler callHandler;
    private StreamHandler streamHandler;

    public PlatformChannel(MessageBridge messenger, String name, int kind) {
        this.name = name;
        this.kind = kind;
        messenger.channels.put(name, this);
    }

    public void setCallHandler(CallHandler handler) {
        callHandler = handler;
    }

    public void setStreamHandler(StreamHandler handler) {
        streamHandler = handler;
    }

    public void invokeMethod(String method, Object arguments, ResultCallback result) {
        if (callHandler == null) {
            result.notImplemented();
        } else {
            callHandler.onMethodCall(method, arguments, result);
        }
    }

    public void listen(Object arguments, ProgressListener events) {
        // With no stream handler set, listen does nothing here, whereas Flutter's event channel
        // answers an unhandled listen with a missing-plugin error on the Dart side.
        if (streamHandler != null) {
            streamHandler.onListen(arguments, events);
        }
    }

    public void cancel(Object arguments) {
        if (streamHandler != null) {
            streamHandler.onCancel(arguments);
        }
    }
}
