package pe.edu.valnerex.smarter_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import java.io.File;

/**
 * <p>Receives the package installer's status for an update and records the result.</p>
 */
public final class UpdateInstallReceiver extends BroadcastReceiver {
   public final void onReceive(Context context, Intent intent) {
      SharedPreferences preferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
      // A missing status defaults to STATUS_FAILURE and is recorded as failed.
      switch(intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
      case PackageInstaller.STATUS_PENDING_USER_ACTION:
         Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);

         try {
            if(confirmIntent == null) {
               throw new IllegalArgumentException("Required value was null.");
            }

            // Needed to start an activity from a receiver context.
            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(confirmIntent);
            return;
         } catch (Exception e) {
            // Any failure to start the confirmation screen is recorded as failed.
            preferences.edit().putString("status", "failed").apply();
            return;
         }
      case PackageInstaller.STATUS_SUCCESS:
         preferences.edit().putString("status", "success").apply();

         File apkFile = new File(context.getCacheDir(), "smarter-update.apk");
         // The cached APK is removed only on success; the delete result is ignored.
         apkFile.delete();
         return;
      default:
         preferences.edit().putString("status", "failed").apply();
         return;
      }
   }
}
