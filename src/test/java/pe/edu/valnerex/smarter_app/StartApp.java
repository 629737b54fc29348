package pe.edu.valnerex.smarter_app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import result.ResultCallback;

/**
 * The start: opens MainActivity, calls canInstallPackages on the updates channel through the
 * engine's messenger as the Flutter side does, prints the reply and closes the activity.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().engine.executor.messenger.channels.get("pe.edu.valnerex.app/updates")
                .invokeMethod("canInstallPackages", null, new ResultCallback() {
                    public void success(Object result) { System.out.println("canInstallPackages: " + result); }
                    public void error(String code, String message, Object details) { System.out.println(code + ": " + message); }
                    public void notImplemented() { System.out.println("not implemented"); }
                });
        controller.destroy();
    }
}
