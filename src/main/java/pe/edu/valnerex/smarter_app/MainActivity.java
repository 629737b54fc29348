/*
 * Ties an ApkUpdater to the engine's lifetime. Attaching builds it with a method channel for
 * update calls, a progress stream channel, a main-looper Handler, a single-thread executor and an
 * AtomicBoolean flag, then registers both handlers. Detaching clears the handlers, drops config
 * and stops the executor. Progress is forwarded only while an updater is attached.
 */
package pe.edu.valnerex.smarter_app;

import callbacks.UpdateCallback;

import messaging.MessageBridge;

import support.ParcelWriter;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.update.ApkUpdater;
import app.update.ProgressRunnable;

import embedding.EngineActivity;

import engine.Engine;

import channel.PlatformChannel;

public final class MainActivity extends EngineActivity {

    public ApkUpdater updateController;

    @Override
    public final void onDetachedFromEngine(Engine flutterEngine) {
        ApkUpdater updater = this.updateController;
        if (updater != null) {
            ((PlatformChannel) updater.activity).setCallHandler(null);
            ((PlatformChannel) updater.pendingShare).setStreamHandler(null);
            // With config null, any ProgressRunnable that still holds this updater sends nothing.
            updater.config = null;
            ((ExecutorService) updater.executor).shutdownNow();
        }

        this.updateController = null;
    }

    @Override
    public final void onAttachedToEngine(Engine flutterEngine) {
        // Plugins are registered only when there is no host or its config does not mark the engine
        // as external.
        if (host == null || !host.config.externalEngine) {
            ParcelWriter.registerPlugins(flutterEngine);
        }

        MessageBridge messenger = (MessageBridge) flutterEngine.executor.messenger;
        ApkUpdater updater = new ApkUpdater();
        updater.mainActivity = this;
        PlatformChannel methodChannel = new PlatformChannel(messenger, "pe.edu.valnerex.app/updates", 1);
        updater.activity = methodChannel;
        PlatformChannel progressChannel = new PlatformChannel(messenger, "pe.edu.valnerex.app/updates/progress", 0);
        updater.pendingShare = progressChannel;
        updater.handler = new Handler(Looper.getMainLooper());
        // A single worker thread runs queued update tasks in submission order; shutdownNow on
        // detach interrupts it.
        updater.executor = Executors.newSingleThreadExecutor();
        updater.settings = new AtomicBoolean(false);
        progressChannel.setStreamHandler(new MessageBridge(25, updater));
        methodChannel.setCallHandler(new UpdateCallback(16, updater));
        this.updateController = updater;
    }

    /**
     * Called on the main thread with the downloaded fraction; nothing is sent once detached.
     */
    public final void onUpdateProgress(double fraction) {
        if (this.updateController != null) {
            // run() is called directly rather than posted, so the listener is invoked on the
            // caller's thread.
            new ProgressRunnable(this.updateController, fraction).run();
        }
    }

    public final void onUpdateReady() {
        // Reports completion as a progress fraction of 1.0 through the same path.
        onUpdateProgress(1.0);
    }
}
