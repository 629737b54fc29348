// Stand-in for the Flutter engine, which can't be had here: only what this app's code calls.
package engine;

import messaging.MessageBridge;

public final class Engine {
    public final Executor executor = new Executor();

    /** The engine's Dart executor; its messenger keeps the platform channels by name. */
    public static final class Executor {
        public final MessageBridge messenger = new MessageBridge(0, null);
    }
}
