/*
 * Tests how ApkUpdater behaves when its fields, which take values of different types from test to
 * test, are given particular roles. The cases cover starting the install intent with and without
 * an activity, keeping listeners unique, and assembling an UpdateService from providers. Each test
 * sets only the fields the method under test reads.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendLookup;
import cached.CachedInstance;
import inject.InstanceProvider;
import listeners.Listener;
import persistence.EventQueue;
import persistence.MetricsStore;
import scheduling.UpdateService;
import scheduling.WorkPlanner;
import share.PendingShare;
import synchronization.SyncGuard;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterRolesTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startInstallIntentWithAnActivityAsksForAResult() {
        // A set-up activity lets Robolectric record the startActivityForResult call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApkUpdater updater = new ApkUpdater();
        updater.activity = activity;
        ApkUpdater.startInstallIntent(updater, new Intent("install"));
        // With an activity set, the intent is started for a result with request code 22643, and
        // the share_plus directory lies under that activity's cache dir.
        assertEquals(22643, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(new File(activity.getCacheDir(), "share_plus"), updater.getSharePlusDir());
    }

    @Test
    public void startInstallIntentWithoutAnActivityAnswersTheShareOnce() {
        List<String> replies = new ArrayList<>();
        PendingShare share = new PendingShare();
        share.callback = replies::add;
        ApkUpdater updater = new ApkUpdater();
        // mainActivity holds the application and activity stays unset, so the intent must be
        // started from a non-activity context.
        updater.mainActivity = app;
        updater.pendingShare = share;
        ApkUpdater.startInstallIntent(updater, new Intent("install"));
        // The first start clears the pending share's callback.
        assertNull(share.callback);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("install", started.getAction());
        // Starting from an application context needs FLAG_ACTIVITY_NEW_TASK, which the updater
        // adds.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        share.callback = replies::add;
        ApkUpdater.startInstallIntent(updater, new Intent("again"));
        // Across both starts the share gets exactly one reply, the unavailable code, although its
        // callback was set again before the second start.
        assertEquals(List.of("dev.fluttercommunity.plus/share/unavailable"), replies);
        // Without an activity the share_plus directory falls back to the application's cache dir.
        assertEquals(new File(app.getCacheDir(), "share_plus"), updater.getSharePlusDir());
    }

    @Test
    public void addListenerKeepsEachListenerOnce() {
        ApkUpdater updater = new ApkUpdater();
        HashSet<Listener> listeners = new HashSet<>();
        // In this test handler holds the listener set.
        updater.handler = listeners;
        Listener listener = new Listener() {};
        updater.addListener(listener);
        updater.addListener(listener);
        assertEquals(1, listeners.size());
    }

    /**
     * One class implementing all five part interfaces and Executor, so one object can fill each of
     * those UpdateService fields; execute runs the command on the calling thread.
     */
    static final class Parts implements BackendLookup, EventQueue, MetricsStore, WorkPlanner, SyncGuard, Executor {
        public void execute(Runnable command) {
            command.run();
        }
    }

    @Test
    public void getAssemblesAnUpdateServiceFromItsProviders() {
        Parts parts = new Parts();
        InstanceProvider provider = () -> parts;
        int[] planners = {0};
        ApkUpdater updater = new ApkUpdater();
        // Each field holds a provider; mainActivity's yields the application, which becomes the
        // service's context.
        updater.mainActivity = (InstanceProvider) () -> app;
        updater.activity = provider;
        updater.pendingShare = provider;
        // The CachedInstance counts its provider's calls in planners, so the test can tell whether
        // the planner is built more than once.
        updater.handler = new CachedInstance(() -> {
            planners[0]++;
            return new Parts();
        });
        updater.executor = provider;
        updater.settings = provider;
        updater.config = provider;

        // Two calls so the two services can be compared.
        UpdateService first = (UpdateService) updater.get();
        UpdateService second = (UpdateService) updater.get();
        assertSame(app, first.context);
        assertSame(parts, first.backend);
        assertSame(parts, first.events);
        assertSame(parts, first.executor);
        assertSame(parts, first.guard);
        assertSame(parts, first.metrics);
        assertSame(first.planner, second.planner);
        // A count of 1 after two get() calls shows the planner came from the cached provider only
        // once.
        assertEquals(1, planners[0]);
        // Kind 18 is chosen by get() itself, since none of the providers above returns a
        // TickSource or ExecutorConfig.
        assertEquals(18, first.ticks.kind);
        assertEquals(18, first.executorConfig.kind);
    }
}
