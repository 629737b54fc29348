package compat;

import android.content.pm.PackageInstaller;

public final class InstallerCompat {
    /**
     * API 31: the app may update itself without asking the user.
     */
    public static void applyApi31Options(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
