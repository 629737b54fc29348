/*
 * Downloads an update APK into the app cache, verifies it and installs it through a
 * PackageInstaller session, and also serves as a factory that assembles an UpdateService. The
 * untyped fields are cast to different types by each feature, so one instance must be set up for
 * the feature it serves. The update path is downloadApk, which stages, verifies and renames the
 * file, then installApk, which streams that file into a session. Install progress is kept as a
 * "status" string in the "app_updates" preferences, and the final result arrives later by
 * broadcast.
 */
package app.update

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import backend.BackendLookup
import cached.CachedInstance
import compat.InstallerCompat
import factory.InstanceFactory
import inject.InstanceProvider
import listeners.Listener
import persistence.EventQueue
import persistence.MetricsStore
import pe.edu.valnerex.smarter_app.MainActivity
import pe.edu.valnerex.smarter_app.UpdateInstallReceiver
import plugins.ListenerHost
import scheduling.UpdateService
import scheduling.WorkPlanner
import share.PendingShare
import synchronization.SyncGuard
import time.TickSource
import timing.ExecutorConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.HashSet
import java.util.concurrent.Executor

class ApkUpdater : InstanceFactory, ListenerHost {
  // Each field holds a different kind of object depending on which feature
  // this instance serves (sharing, updating, listener registration or the
  // provider in get()).
  @JvmField var mainActivity: Any? = null
  @JvmField var activity: Any? = null
  @JvmField var pendingShare: Any? = null
  @JvmField var handler: Any? = null
  @JvmField var executor: Any? = null
  @JvmField var settings: Any? = null
  @JvmField var config: Any? = null

  companion object {
    private const val INSTALL_REQUEST_CODE = 22643

    /**
     * Returns the text before the first slash, so "host/path" gives "host"; null or slash-free
     * input gives "*".
     */
    @JvmStatic
    fun urlOrigin(url: String?): String {
      if (url != null && url.indexOf("/") >= 0) {
        return url.substring(0, url.indexOf("/"))
      }
      return "*"
    }

    /**
     * With an Activity the install screen is started for a result; otherwise NEW_TASK is added
     * because a non-Activity context cannot start an activity without it.
     */
    @JvmStatic
    fun startInstallIntent(updater: ApkUpdater, intent: Intent) {
      val activity = updater.activity as Activity?
      if (activity != null) {
        activity.startActivityForResult(intent, INSTALL_REQUEST_CODE)
        return
      }
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // Without an Activity no result can come back: the pending share is
      // answered as unavailable before starting from the context.
      val ps = updater.pendingShare as PendingShare
      // compareAndSet lets only the first of any competing replies reach the callback, which is
      // then dropped so it is never called twice.
      if (ps.replied.compareAndSet(false, true)) {
        val cb = ps.callback
        if (cb != null) {
          cb.reply("dev.fluttercommunity.plus/share/unavailable")
          ps.callback = null
        }
      }
        (updater.mainActivity as Context).startActivity(intent)
    }

    /**
     * On API 28 and later longVersionCode is used because it also carries versionCodeMajor; older
     * devices widen the int.
     */
    @JvmStatic
    @Suppress("DEPRECATION") // versionCode is deprecated from API 28 on.
    fun versionCodeOf(info: PackageInfo): Long =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
      else info.versionCode.toLong()
  }

  /**
   * The fixed name lets downloadApk find and reuse an earlier download.
   */
  fun getApkFile(): File {
    return File((mainActivity as MainActivity).cacheDir, "smarter-update.apk")
  }

  fun getSharePlusDir(): File {
    // Falls back to the main activity's cache when no Activity is attached.
    val context = (activity as Activity?) ?: (mainActivity as Context)
    return File(context.cacheDir, "share_plus")
  }

  /**
   * Each field must hold its provider when this is called; handler is read as a CachedInstance
   * here, not a provider.
   */
  override fun get(): Any {
      val context = (mainActivity as InstanceProvider).get() as Context
      val backendLookup = (activity as InstanceProvider).get() as BackendLookup
      val eventQueue = (pendingShare as InstanceProvider).get() as EventQueue
      val workPlanner = (handler as CachedInstance).get() as WorkPlanner
      val executor = (this.executor as InstanceProvider).get() as Executor
      val syncGuard = (this.settings as InstanceProvider).get() as SyncGuard
      val tickSource = TickSource(18)
      val executorConfig = ExecutorConfig(18)
      val metricsStore = (this.config as InstanceProvider).get() as MetricsStore
      return UpdateService(context, backendLookup, eventQueue, workPlanner, executor, syncGuard, tickSource, executorConfig, metricsStore)
  }

  @Throws(IOException::class)
  fun installApk() {
    val ctx = mainActivity as MainActivity
      val installer = ctx.packageManager.packageInstaller
      val params = PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL)
      params.setAppPackageName(ctx.packageName)
      params.setSize(getApkFile().length())
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          InstallerCompat.applyApi31Options(params)
      }
      val sessionId = installer.createSession(params)
      val session = try {
          installer.openSession(sessionId)
      } catch (e: Exception) {
          // The session already exists and would otherwise be left behind.
          installer.abandonSession(sessionId)
          ctx.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
              .edit().putString("status", "failed").apply()
          throw e
      }
      try {
          session.use { s ->
              s.openWrite("base.apk", 0, getApkFile().length()).use { out ->
                  getApkFile().inputStream().use { input -> input.copyTo(out) }
                  // fsync flushes the written bytes to storage before commit reads them.
                  s.fsync(out)
              }
              val action = "${ctx.packageName}.UPDATE_RESULT"
              val intent = Intent(ctx, UpdateInstallReceiver::class.java).setAction(action)
              // Using sessionId as the request code keeps each session's PendingIntent distinct;
              // FLAG_MUTABLE on API 31+ lets the installer add its result extras.
              val pending = PendingIntent.getBroadcast(
                  ctx,
                  sessionId,
                  intent,
                  (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
                          PendingIntent.FLAG_UPDATE_CURRENT
              )
              // "installing" is written before commit because the outcome is only delivered later
              // to UpdateInstallReceiver.
              ctx.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
                  .edit().putString("status", "installing").apply()
                  s.commit(pending.intentSender)
          }
      } catch (e: Exception) {
          // The session already exists: abandoning it discards the staged APK.
          installer.abandonSession(sessionId)
          ctx.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
              .edit().putString("status", "failed").apply()
          throw e
      }
  }

  /**
   * The set ignores a listener that is added twice.
   */
  @Suppress("UNCHECKED_CAST")
  fun addListener(listener: Listener) { (handler as HashSet<Listener>).add(listener) }

  /**
   * Below API 26 this returns true without asking the package manager.
   */
  fun canInstallPackages(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
      (mainActivity as MainActivity).packageManager.canRequestPackageInstalls()

  @Throws(PackageManager.NameNotFoundException::class)
  fun getInstalledPackageInfo(): PackageInfo {
    val p = mainActivity as MainActivity
    return p.packageManager.getPackageInfo(p.packageName, PackageManager.GET_SIGNATURES)
  }

  @Throws(PackageManager.NameNotFoundException::class, IOException::class, NoSuchAlgorithmException::class)
  fun downloadApk(
    url: String, sha256: String,
    expectedBytes: Long, expectedVersionCode: Long,
  ) {
    val c = mainActivity as MainActivity
    val handler = this.handler as Handler
    val apk = getApkFile()
    // A cached APK that still verifies is reused at once; one that fails is deleted and downloaded
    // again.
    if (apk.exists()) {
      try {
        verifyApk(apk, sha256, expectedBytes, expectedVersionCode)
        handler.post { c.onUpdateReady() }
        return
      } catch (e: Exception) {
        apk.delete()
      }
    }
    // Free space must exceed twice the expected size, e.g. a 50,000,000-byte APK needs more than
    // 100,000,000 bytes.
    require(c.cacheDir.usableSpace > 2 * expectedBytes) { "Not enough storage" }
    val tmp = File(c.cacheDir, "smarter-update.part")
    val started = System.nanoTime()
    try {
      var current = URL(url)
      var hops = 0
      while (true) {
        // Every hop, redirects included, must be HTTPS without user info.
        require(current.protocol == "https" && current.userInfo == null)
        val conn = current.openConnection() as HttpURLConnection
        // Redirects are followed by hand so each target passes the check above.
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 20_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Accept-Encoding", "identity") // exact Content-Length
        try {
          val code = conn.responseCode
          if (code in setOf(301, 302, 303, 307, 308)) {
            // A sixth redirect throws.
            require(++hops <= 5)
            // A relative Location is resolved against the current URL.
            current = URL(current, conn.getHeaderField("Location") ?: error("Missing redirect"))
            continue
          }
          require(code == HttpURLConnection.HTTP_OK)
          val declared = conn.getHeaderField("Content-Length")?.toLongOrNull()
          // A missing header is accepted; the size is then enforced while reading.
          require(declared == null || declared == expectedBytes)
          conn.inputStream.use { input ->
            FileOutputStream(tmp).use { out ->
              val buf = ByteArray(64 * 1024)
              var total = 0L
              var lastPct = -1
              while (true) {
                // The limit of 600,000,000,000 ns is ten minutes, counted from the start,
                // redirects included.
                check(!Thread.currentThread().isInterrupted && System.nanoTime() - started < 600_000_000_000L)
                val r = input.read(buf)
                if (r < 0) break
                total += r
                // Aborts as soon as the body grows past the expected size.
                require(total <= expectedBytes)
                out.write(buf, 0, r)
                // Progress is posted only when the whole percent changes: for 1,000,000 expected
                // bytes, a 65,536-byte read moves total to 6%, one post.
                val pct = (100 * total / expectedBytes).toInt()
                if (pct != lastPct) {
                  lastPct = pct
                  val fraction = total.toDouble() / expectedBytes
                  handler.post { c.onUpdateProgress(fraction) }
                }
              }
            }
          }
          // The .apk only appears in the cache if it passed every check.
          verifyApk(tmp, sha256, expectedBytes, expectedVersionCode)
          // If the rename fails, check throws and the finally block removes the part file.
          check(tmp.renameTo(apk))
        } finally {
          conn.disconnect()
        }
        // The loop only repeats for redirects; one successful response ends it.
        return
      }
    } finally {
      tmp.delete() // renameTo already consumed it on success; on failure it cleans up
    }
  }

  @Throws(PackageManager.NameNotFoundException::class, IOException::class, NoSuchAlgorithmException::class)
  fun verifyApk(
    apk: File, sha256: String,
    expectedBytes: Long, expectedVersionCode: Long,
  ) {
    val c = mainActivity as MainActivity
    // The size check runs before hashing, so a wrong-length file is never read.
    require(apk.isFile && apk.length() == expectedBytes)
    apk.inputStream().use { input ->
      val md = MessageDigest.getInstance("SHA-256")
      val buf = ByteArray(64 * 1024)
      while (true) {
        val r = input.read(buf)
        if (r < 0) break
        md.update(buf, 0, r)
      }
      // The digest is compared as lowercase hex, so sha256 must be 64 lowercase hex characters.
      require(md.digest().joinToString("") { "%02x".format(it) } == sha256) {
        "Integrity check failed"
      }
    }
    val arch = c.packageManager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
      ?: error("Invalid APK")
    val cur = getInstalledPackageInfo()
    require(arch.packageName == c.packageName)
    // The archive must match the expected version exactly and be strictly newer than the installed
    // app, so reinstalling the same version is rejected.
    require(versionCodeOf(arch) == expectedVersionCode &&
      versionCodeOf(arch) > versionCodeOf(cur))
    @Suppress("DEPRECATION")
    val curSigs = cur.signatures?.toSet() ?: emptySet()
    @Suppress("DEPRECATION")
    val newSigs = arch.signatures?.toSet() ?: emptySet()
    // Sets ignore certificate order; an empty installed set is rejected even if the archive's is
    // empty too.
    require(curSigs.isNotEmpty() && curSigs == newSigs) {
      "The APK must use the same signing key"
    }
  }
}
