/*
 * Tests the safe-parcel codec: values are written with ParcelWriter or a class's own
 * writeToParcel, rewound, and read back through the app's creators. The tests check field values,
 * defaults for absent fields, skipping of unknown fields, the object-end bound and the messages of
 * the two exception types.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.ConnectionInfo;
import core.Feature;
import support.ParcelWriter;

/**
 * Robolectric supplies working Parcel, Intent and PendingIntent implementations on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelCodecTest {

    /**
     * Creators read from the current position, so each written parcel is rewound to 0 first.
     */
    static Parcel rewound(Parcel parcel) {
        parcel.setDataPosition(0);
        return parcel;
    }

    /**
     * A complete int field: a header declaring 4 bytes, then the value.
     */
    static void writeInt(Parcel parcel, int id, int value) {
        ParcelWriter.writeHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    @Test
    public void apiMetadataRoundTrips() {
        ApiMetadata metadata = new ApiMetadata(new ComplianceOptions(1, 2, 3, false), true);
        Parcel parcel = Parcel.obtain();
        metadata.writeToParcel(parcel, 0);
        Object read = ApiMetadata.CREATOR.createFromParcel(rewound(parcel));
        assertEquals(metadata, read);
        // Position equal to data size shows the reader consumed exactly what writeToParcel wrote.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test
    public void parcelWithoutMarkerIsDefault() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(7);
        parcel.writeInt(8);
        // Position 4 puts the reader on the word 8, which is not an object header; the creator
        // must return the shared DEFAULT and leave the position at 0.
        parcel.setDataPosition(4);
        assertSame(ApiMetadata.DEFAULT, ApiMetadata.CREATOR.createFromParcel(parcel));
        assertEquals(0, parcel.dataPosition());
    }

    @Test
    public void scopeAndStatusAreRead() {
        Parcel parcel = Parcel.obtain();
        // Field 2 is wrapped in its own sized block so the reader can jump past the string by its
        // declared size.
        int start = ParcelWriter.beginObject(parcel, 20293);
        writeInt(parcel, 1, 2);
        int field = ParcelWriter.beginObject(parcel, 2);
        parcel.writeString("https://scope");
        ParcelWriter.finishObject(parcel, field);
        ParcelWriter.finishObject(parcel, start);
        // Kind 2 reads a Scope: field 1 gives the version, field 2 the uri.
        Scope scope = (Scope) new ParcelableCreator(2).createFromParcel(rewound(parcel));
        assertEquals("https://scope", scope.uri);
        assertEquals(2, scope.version);

        PendingIntent intent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("x"),
                PendingIntent.FLAG_IMMUTABLE);
        parcel = Parcel.obtain();
        start = ParcelWriter.beginObject(parcel, 20293);
        // No message field is written, so statusMessage stays null.
        writeInt(parcel, 1, 16);
        ParcelWriter.writeParcelable(parcel, 3, intent, 0);
        // ConnectionInfo writes no bytes, yet its zero-size field 4 must still yield an instance.
        ParcelWriter.writeParcelable(parcel, 4, new ConnectionInfo(), 0);
        ParcelWriter.finishObject(parcel, start);
        Status status = (Status) new ParcelableCreator(3).createFromParcel(rewound(parcel));
        assertEquals(16, status.statusCode);
        assertEquals(null, status.statusMessage);
        assertEquals(intent, status.pendingIntent);
        assertNotNull(status.connectionInfo);
    }

    @Test
    public void unknownFieldIsSkippedAndAbsentUserDataIsTrue() {
        Parcel parcel = Parcel.obtain();
        int start = ParcelWriter.beginObject(parcel, 20293);
        // Field 9 is unknown to ComplianceOptions and is skipped by its size; field 3 sets the
        // third value to 5, and the absent fourth field keeps its default, true.
        writeInt(parcel, 9, 99);
        writeInt(parcel, 3, 5);
        ParcelWriter.finishObject(parcel, start);
        assertEquals(new ComplianceOptions(0, 0, 5, true), ComplianceOptions.CREATOR.createFromParcel(rewound(parcel)));
    }

    @Test
    public void objectEndingInsideAFieldFails() {
        Parcel parcel = Parcel.obtain();
        // The object claims 6 bytes, but the int field after it takes 8, header plus value, so
        // reading ends at 12 instead of 10 and fails.
        ParcelWriter.writeHeader(parcel, 20293, 6);
        writeInt(parcel, 1, 5);
        assertThrows(IllegalStateException.class, () -> ComplianceOptions.CREATOR.createFromParcel(rewound(parcel)));
    }

    @Test
    public void errorMessages() {
        // A StatusException message is the code, a colon and the message; a
        // MissingFeatureException message is Missing followed by the feature name.
        assertEquals("8: Timed out", new StatusException(new Status(8, "Timed out", null, null)).getMessage());
        assertEquals("Missing auth_api", new MissingFeatureException(new Feature("auth_api")).getMessage());
    }
}
