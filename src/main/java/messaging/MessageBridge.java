package messaging;

import java.util.HashMap;

import app.update.ApkUpdater;
import channel.PlatformChannel;
import channel.ProgressListener;

/**
 * Kind 25 is the progress channel's stream handler for the ApkUpdater in target: listening puts
 * the sink into its config, cancelling clears it. Any other kind is the engine's message bridge,
 * which keeps the channels by name for the Flutter side.
 */
public final class MessageBridge implements PlatformChannel.StreamHandler {
    public final int kind;
    public final Object target;
    public final HashMap<String, PlatformChannel> channels = new HashMap<>();

    public MessageBridge(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onListen(Object arguments, ProgressListener events) {
        ((ApkUpdater) target).config = events;
    }

    @Override
    public void onCancel(Object arguments) {
        ((ApkUpdater) target).config = null;
    }
}
