package core;

import android.os.Parcel;

import app.api.ParcelableCreatorBase;
import base.ParcelableBase;

/**
 * The connection details that a Status may carry; it has no fields of its own to send.
 */
public final class ConnectionInfo extends ParcelableBase {
    public static final ParcelableCreatorBase CREATOR = new ParcelableCreatorBase() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new ConnectionInfo();
        }

        @Override
        public Object[] newArray(int size) {
            return new ConnectionInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
