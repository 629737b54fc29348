/*
 * Routes update-channel calls by method name: canInstallPackages is answered at once, unknown
 * names get notImplemented, and the two update methods share one busy flag so only one of them
 * runs at a time. The updater's handler, settings and executor slots are cast to the Handler,
 * AtomicBoolean and Executor this path needs.
 */
package callbacks;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import app.update.ApkUpdater;
import app.update.UpdateCallbackRunnable;
import channel.PlatformChannel;
import result.ResultCallback;

/**
 * The method handler of the updates channel. Download and install run on the updater's executor,
 * one at a time, and their reply is posted to its handler: kind 0 success, kind 1 update_failed.
 */
public final class UpdateCallback implements PlatformChannel.CallHandler {
    public final int kind;
    public final ApkUpdater updater;

    public UpdateCallback(int kind, ApkUpdater updater) {
        this.kind = kind;
        this.updater = updater;
    }

    @Override
    public void onMethodCall(String method, Object arguments, ResultCallback result) {
        switch (method) {
            case "canInstallPackages":
                result.success(updater.canInstallPackages());
                return;
            case "downloadUpdate":
            case "installUpdate":
                break;
            default:
                result.notImplemented();
                return;
        }
        Handler handler = (Handler) updater.handler;
        AtomicBoolean busy = (AtomicBoolean) updater.settings;
        // compareAndSet claims the flag atomically; a call arriving while it is held is refused
        // with kind 1 rather than queued.
        if (!busy.compareAndSet(false, true)) {
            handler.post(new UpdateCallbackRunnable(result, 1));
            return;
        }
        ((Executor) updater.executor).execute(() -> {
            int outcome = 0;
            try {
                if (method.equals("installUpdate")) {
                    updater.installApk();
                } else {
                    // An empty or mistyped map throws here, e.g. a null size unboxed gives a
                    // NullPointerException, and the catch turns that into outcome 1.
                    Map<?, ?> args = (Map<?, ?>) arguments;
                    updater.downloadApk((String) args.get("url"), (String) args.get("sha256"),
                            ((Number) args.get("size")).longValue(), ((Number) args.get("versionCode")).longValue());
                }
            } catch (Exception e) {
                outcome = 1;
            } finally {
                // Freed before the reply is posted, even after a failure, so whoever sees the
                // reply can start the next call.
                busy.set(false);
            }
            handler.post(new UpdateCallbackRunnable(result, outcome));
        });
    }
}
