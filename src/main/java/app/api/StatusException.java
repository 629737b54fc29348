/*
 * Checked exception holding a Status. A null status message leaves only the code and separator,
 * for example "8: ".
 */
package app.api;

import com.google.android.gms.common.api.Status;

public class StatusException extends Exception {

    public final Status status;

    public StatusException(Status status) {
        super(messageOf(status));
        this.status = status;
    }

    // Message in the form "<status code>: <status message>".
    private static String messageOf(Status status) {
        return status.statusCode + ": " + (status.statusMessage == null ? "" : status.statusMessage);
    }
}
