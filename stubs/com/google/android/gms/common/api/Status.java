// Stand-in for Play services' Status, whose served artifact doesn't fit this app's calls: the
// members that the app uses only.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

import core.ConnectionInfo;

public final class Status {
    public final int statusCode;
    /** Null when the status has no message. */
    public final String statusMessage;
    public final PendingIntent pendingIntent;
    public final ConnectionInfo connectionInfo;

    public Status(int code, String message, PendingIntent pendingIntent, ConnectionInfo connectionInfo) {
        this.statusCode = code;
        this.statusMessage = message;
        this.pendingIntent = pendingIntent;
        this.connectionInfo = connectionInfo;
    }
}
