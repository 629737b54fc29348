/*
 * Decodes fields of the safe-parcel format by the size half of each header: readObjectHeader
 * checks the object id and returns the end position, the per-field readers consume their payload
 * and then jump to its declared end, and ensureAtEnd confirms the object was read exactly to that
 * end.
 */
package reader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads the safe-parcel wire format that support.ParcelWriter writes.
 */
public final class ParcelReader {

    /**
     * The unsigned shift keeps the size in 0..65535; header 0x00040001 gives 4.
     */
    private static int size(int header) {
        return header >>> 16;
    }

    /**
     * Reads an object header of id 20293 and returns the position where the object ends.
     */
    public static int readObjectHeader(Parcel parcel) {
        int header = parcel.readInt();
        // The char cast keeps only the low 16 bits, the id, so any size passes this check.
        if ((char) header != 20293) {
            throw new IllegalStateException("Expected object header, got 0x" + Integer.toHexString(header));
        }
        return parcel.dataPosition() + size(header);
    }

    public static int readInt(Parcel parcel, int header) {
        return parcel.readInt();
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        return parcel.readInt() != 0;
    }

    public static String readString(Parcel parcel, int header) {
        int start = parcel.dataPosition();
        String value = parcel.readString();
        // Jumping to the declared end skips any padding, whatever readString itself consumed.
        parcel.setDataPosition(start + size(header));
        return value;
    }

    public static Object readParcelable(Parcel parcel, int header, Parcelable.Creator<?> creator) {
        int start = parcel.dataPosition();
        Object value = creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size(header));
        return value;
    }

    public static void skipField(Parcel parcel, int header) {
        parcel.setDataPosition(parcel.dataPosition() + size(header));
    }

    public static void ensureAtEnd(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new IllegalStateException("Overread allowed size end=" + end);
        }
    }
}
