/*
 * Exercises the updates method channel and its progress stream end to end through MainActivity.
 * setUp starts the activity, takes both channels from the engine's message bridge, subscribes to
 * progress events, makes the package manager report the installed app and the downloaded archive,
 * and serves a fixed APK over a local HTTPS server whose self-signed key is also trusted by the
 * client. Download and install run on the updater's executor while replies are posted to the main
 * looper, so each call waits for its reply by idling that looper. Results are checked through
 * replies, progress events, the cache file and the app_updates preferences.
 */
package pe.edu.valnerex.smarter_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.update.ApkUpdater;
import channel.PlatformChannel;
import messaging.MessageBridge;
import result.ResultCallback;

/** The updates channels as the Flutter side uses them, with the test's HTTPS server as the update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateChannelTest {
    /**
     * Package name shared by the installed entry and the archive info.
     */
    static final String PKG = "pe.edu.valnerex.smarter_app";
    /**
     * 300000 bytes, filled once with i * 31 truncated to a byte, so the served file and its hash
     * stay the same for the whole run.
     */
    static final byte[] APK = new byte[300_000];
    /**
     * Static so the keystore is generated only once per JVM and later tests reuse the context.
     */
    static SSLContext ssl;

    ActivityController<MainActivity> controller;
    MainActivity activity;
    ApkUpdater updater;
    PlatformChannel updates;
    PlatformChannel progress;
    HttpsServer server;
    /**
     * The JVM default before setUp replaced it, put back in tearDown.
     */
    SSLSocketFactory defaultFactory;
    /**
     * Counts requests that reached /apk, so a test can tell a reused file from a new download.
     */
    final AtomicInteger downloads = new AtomicInteger();
    /**
     * Progress values from the stream, in arrival order.
     */
    final List<Double> events = new ArrayList<>();

    /** Starts the app as the engine would, and an HTTPS server on 127.0.0.1 serving the APK at /apk. */
    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The ApkUpdater behind both channels; destroying the activity sets this field to null.
        updater = activity.updateController;
        MessageBridge messenger = activity.engine.executor.messenger;
        updates = messenger.channels.get("pe.edu.valnerex.app/updates");
        progress = messenger.channels.get("pe.edu.valnerex.app/updates/progress");
        // Listening hands events::add to MessageBridge, which stores it in the updater's config,
        // so progress reports land in events.
        progress.listen(null, events::add);

        // The installed copy reports signature abcd and version 5; downloadRulesAnswerUpdateFailed
        // shows an archive must be newer and signed alike to pass.
        PackageInfo installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PKG);
        installed.signatures = new Signature[]{new Signature("abcd")};
        installed.setLongVersionCode(5);
        // Default archive: version 6, signature abcd, which the download accepts.
        archive(6, "abcd");

        if (ssl == null) {
            // Filled under the same null check as the SSL context, so only once.
            for (int i = 0; i < APK.length; i++) APK[i] = (byte) (i * 31);
            File keys = File.createTempFile("keys", ".p12");
            // Deleted so keytool creates the keystore itself instead of meeting an existing empty
            // file.
            keys.delete();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "k",
                    "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret")
                    .inheritIO().start().waitFor();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new FileInputStream(keys), "secret".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, "secret".toCharArray());
            // The same keystore serves as the trust store, so clients of this context trust the
            // server's self-signed certificate.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            ssl = context;
        }
        // Port 0 picks a free port; url() reads it back.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/apk", exchange -> {
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        // /moved answers 302 with a relative Location of /apk, for the redirect case.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/apk");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default factory is JVM-wide, so it is swapped for this context here and restored in
        // tearDown; connections that use it then trust the test server.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    @After
    public void tearDown() {
        // Restoring the factory and stopping the server keep one test's state out of the next.
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.stop(0);
    }

    /** What the package parser answers for the downloaded archive, before and after its rename. */
    void archive(long versionCode, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.setLongVersionCode(versionCode);
        info.signatures = new Signature[]{new Signature(signature)};
        // Both cache names get the same info, so the parser answers alike for the partial and the
        // final file.
        for (String name : new String[]{"smarter-update.part", "smarter-update.apk"}) {
            shadowOf(activity.getPackageManager()).setPackageArchiveInfo(new File(activity.getCacheDir(), name).getPath(), info);
        }
    }

    /** Calls a method as the Flutter side does; the reply lands in the returned holder. */
    String[] invoke(String method, Object arguments) {
        // An array lets the anonymous callback store the reply; each outcome becomes one string:
        // success with its value, the error code, or notImplemented.
        String[] reply = new String[1];
        updates.invokeMethod(method, arguments, new ResultCallback() {
            public void success(Object result) { reply[0] = "success " + result; }
            public void error(String code, String message, Object details) { reply[0] = code; }
            public void notImplemented() { reply[0] = "notImplemented"; }
        });
        return reply;
    }

    /** Idles the main looper until the reply arrived. */
    static String await(String[] reply) throws InterruptedException {
        // Up to 1000 rounds of idle plus a 10 ms sleep, about ten seconds, because the reply is
        // posted from the executor thread and runs only when the main looper is idled; null comes
        // back if it never arrives.
        for (int i = 0; i < 1000 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (reply[0] == null) Thread.sleep(10);
        }
        return reply[0];
    }

    String call(String method, Object arguments) throws InterruptedException {
        return await(invoke(method, arguments));
    }

    /**
     * size and versionCode are Objects so tests can pass int or long; UpdateCallback reads both
     * through Number.
     */
    Map<String, Object> update(String url, String sha256, Object size, Object versionCode) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("sha256", sha256);
        args.put("size", size);
        args.put("versionCode", versionCode);
        return args;
    }

    String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static String sha256() throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex of SHA-256 over APK, 64 characters, as the sha256 argument expects.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(APK)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    File apk() {
        // Final name of the verified download in the cache dir.
        return new File(activity.getCacheDir(), "smarter-update.apk");
    }

    @Test
    public void startGivesChannelsHandlersAndDetachClearsThem() throws Exception {
        // Unknown method names reach UpdateCallback's default branch.
        assertEquals("notImplemented", call("unknown", null));
        // config holds the progress sink set in setUp.
        assertTrue(updater.config != null);
        // Destroying the activity detaches: the controller field and the sink are cleared and the
        // updater's executor is shut down.
        controller.destroy();
        assertNull(activity.updateController);
        assertNull(updater.config);
        assertTrue(((ExecutorService) updater.executor).isShutdown());
        // After detach even a known method answers notImplemented.
        assertEquals("notImplemented", call("canInstallPackages", null));
    }

    @Test
    public void canInstallPackagesAsksThePackageManager() throws Exception {
        // Robolectric's package manager denies install requests by default; allowing them flips
        // the next reply.
        assertEquals("success false", call("canInstallPackages", null));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("success true", call("canInstallPackages", null));
    }

    @Test
    public void downloadReportsProgressThenReusesTheVerifiedCache() throws Exception {
        // An int size and versionCode 6 match the served APK and the archive info.
        assertEquals("success null", call("downloadUpdate", update(url("/apk"), sha256(), APK.length, 6)));
        // More than one event shows intermediate progress, and the last is 1.0, so progress runs
        // as a fraction up to complete.
        assertTrue(events.size() > 1);
        assertEquals(1.0, events.get(events.size() - 1), 0);
        assertEquals(APK.length, apk().length());

        events.clear();
        // The same request with long arguments reuses the verified file: one 1.0 event and still a
        // single request on the server.
        assertEquals("success null", call("downloadUpdate", update(url("/apk"), sha256(), (long) APK.length, 6L)));
        assertEquals(List.of(1.0), events);
        assertEquals(1, downloads.get());
    }

    @Test
    public void downloadRulesAnswerUpdateFailed() throws Exception {
        String sha = sha256();
        // Each call below changes one thing from a good request: scheme, hash, a size one byte
        // larger, a versionCode other than the archive's 6, missing arguments, then an archive not
        // newer than the installed 5 or one signed differently; each answers update_failed.
        assertEquals("update_failed", call("downloadUpdate", update(url("/apk").replace("https", "http"), sha, APK.length, 6)));
        assertEquals("update_failed", call("downloadUpdate", update(url("/apk"), "0".repeat(64), APK.length, 6)));
        assertEquals("update_failed", call("downloadUpdate", update(url("/apk"), sha, APK.length + 1, 6)));
        assertEquals("update_failed", call("downloadUpdate", update(url("/apk"), sha, APK.length, 7)));
        assertEquals("update_failed", call("downloadUpdate", new HashMap<>()));
        archive(5, "abcd");
        assertEquals("update_failed", call("downloadUpdate", update(url("/apk"), sha, APK.length, 5)));
        archive(6, "ef01");
        assertEquals("update_failed", call("downloadUpdate", update(url("/apk"), sha, APK.length, 6)));
        // After all these failures no final APK is left in the cache.
        assertFalse(apk().exists());

        archive(6, "abcd");
        // The 302 from /moved is followed to /apk and the download succeeds.
        assertEquals("success null", call("downloadUpdate", update(url("/moved"), sha, APK.length, 6)));
        assertTrue(apk().exists());
    }

    @Test
    public void oneDownloadOrInstallAtATime() throws Exception {
        ((AtomicBoolean) updater.settings).set(true);
        // With the busy flag already set the call is refused at once, before installApk can run.
        assertEquals("update_failed", call("installUpdate", null));
    }

    @Test
    public void installCommitsASessionAndTheVerdictIsRecorded() throws Exception {
        // Downloads first so there is an APK to install.
        assertEquals("success null", call("downloadUpdate", update(url("/apk"), sha256(), APK.length, 6)));
        String[] reply = invoke("installUpdate", null);
        // The executor frees the guard once installApk returned; the looper has not run the broadcast yet.
        while (((AtomicBoolean) updater.settings).get()) Thread.sleep(10);
        // installApk has written installing to the app_updates preferences before returning.
        assertEquals("installing", prefs());
        assertEquals("success null", await(reply));

        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // The session installApk created; its id is the request code of the verdict PendingIntent
        // built below.
        int sessionId = installer.getAllSessions().get(0).getSessionId();
        // Recreated with the same request code, target and action, so sending it reaches
        // UpdateInstallReceiver the way the installer's verdict would.
        PendingIntent verdict = PendingIntent.getBroadcast(activity, sessionId,
                new Intent(activity, UpdateInstallReceiver.class).setAction(PKG + ".UPDATE_RESULT"),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // STATUS_SUCCESS records success and deletes the downloaded APK.
        send(verdict, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("success", prefs());
        assertFalse(apk().exists());

        Intent confirm = new Intent("confirm");
        // Pending user action with an EXTRA_INTENT starts that intent from the application context
        // with FLAG_ACTIVITY_NEW_TASK.
        send(verdict, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("confirm", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Pending user action with no intent to start is recorded as failed.
        send(verdict, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertEquals("failed", prefs());
        // Reset to installing so the next verdict's write is visible.
        activity.getSharedPreferences("app_updates", 0).edit().putString("status", "installing").apply();
        // An aborted session is recorded as failed too.
        send(verdict, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("failed", prefs());
    }

    void send(PendingIntent pending, Intent fillIn) throws Exception {
        pending.send(activity, 0, fillIn);
        // The broadcast is delivered on the main looper, so it is idled before results are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return activity.getSharedPreferences("app_updates", 0).getString("status", null);
    }
}
