// Stand-in for Play services' Status, whose served artifact doesn't fit this app's calls: the
// members that the app uses only.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

import core.ConnectionInfo;

public final class Status {
    /** The status code. */
    public final int j;
    /** The status message, or null. */
    public final String k;
    public final PendingIntent pendingIntent;
    public final ConnectionInfo connectionInfo;

    public Status(int code, String message, PendingIntent pendingIntent, ConnectionInfo connectionInfo) {
        this.j = code;
        this.k = message;
        this.pendingIntent = pendingIntent;
        this.connectionInfo = connectionInfo;
    }
}
