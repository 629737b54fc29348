package app.api;

import android.os.Looper;

import exec.ExecutorConfig;

/**
 * Holds a shared instance bound to the main looper.
 */
public final class MainThreadHolder {
    public static final MainThreadHolder MAIN = new MainThreadHolder(new ExecutorConfig(23), Looper.getMainLooper());

    /**
     * Set once; every user of MAIN shares this ExecutorConfig.
     */
    public final ExecutorConfig executor;

    public MainThreadHolder(ExecutorConfig dispatcher, Looper looper) {
        this.executor = dispatcher;
    }
}
