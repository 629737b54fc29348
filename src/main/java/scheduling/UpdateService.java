/*
 * Holds the nine parts of an update service as final fields, each set once from the constructor;
 * it has no behaviour of its own.
 */
package scheduling;

import android.content.Context;

import java.util.concurrent.Executor;

import backend.BackendLookup;
import persistence.EventQueue;
import persistence.MetricsStore;
import synchronization.SyncGuard;
import time.TickSource;
import timing.ExecutorConfig;

/**
 * The update service that ApkUpdater.get() assembles from its parts.
 */
public final class UpdateService {
    public final Context context;
    public final BackendLookup backend;
    public final EventQueue events;
    /**
     * In ApkUpdaterRolesTest two ApkUpdater.get() calls share one planner.
     */
    public final WorkPlanner planner;
    public final Executor executor;
    public final SyncGuard guard;
    /**
     * get() gives both ticks and executorConfig kind 18.
     */
    public final TickSource ticks;
    /**
     * This is timing.ExecutorConfig, not the same-named class in package exec.
     */
    public final ExecutorConfig executorConfig;
    public final MetricsStore metrics;

    public UpdateService(Context context, BackendLookup backend, EventQueue events, WorkPlanner planner,
            Executor executor, SyncGuard guard, TickSource ticks, ExecutorConfig executorConfig,
            MetricsStore metrics) {
        this.context = context;
        this.backend = backend;
        this.events = events;
        this.planner = planner;
        this.executor = executor;
        this.guard = guard;
        this.ticks = ticks;
        this.executorConfig = executorConfig;
        this.metrics = metrics;
    }
}
