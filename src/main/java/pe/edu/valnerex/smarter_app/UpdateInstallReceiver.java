package pe.edu.valnerex.smarter_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

/**
 * <p>Receives the package installer's status for an update and records the result.</p>
 */
public final class UpdateInstallReceiver extends BroadcastReceiver {
   public final void onReceive(Context context, Intent intent) {
      SharedPreferences preferences = context.getSharedPreferences("app_updates", 0);
      // A missing status defaults to 1 and is recorded as failed; -1 means user confirmation is
      // pending, 0 success.
      switch(intent.getIntExtra("android.content.pm.extra.STATUS", 1)) {
      case -1:
         Intent confirmIntent = (Intent)intent.getParcelableExtra("android.intent.extra.INTENT");

         try {
            if(confirmIntent == null) {
               throw new IllegalArgumentException("Required value was null.");
            }

            // FLAG_ACTIVITY_NEW_TASK, needed to start an activity from a receiver context.
            confirmIntent.addFlags(268435456);
            context.startActivity(confirmIntent);
            return;
         } catch (Exception e) {
            // Any failure to start the confirmation screen is recorded as failed.
            preferences.edit().putString("status", "failed").apply();
            return;
         }
      case 0:
         SharedPreferences.Editor editor = preferences.edit();
         editor.putString("status", "success").apply();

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
