package support;

import android.os.Parcel;
import android.os.Parcelable;

import engine.Engine;

/**
 * Writes the safe-parcel wire format: a field header is an int with the field id in its low 16
 * bits and the payload size in its high 16 bits. An object is the header of id 20293 followed by
 * its fields.
 */
public final class ParcelWriter {

    public static void writeHeader(Parcel parcel, int id, int size) {
        parcel.writeInt((size << 16) | (id & 0xFFFF));
    }

    /**
     * Writes the header of id with size 0 and returns the position after it, for finishObject.
     */
    public static int beginObject(Parcel parcel, int id) {
        writeHeader(parcel, id, 0);
        return parcel.dataPosition();
    }

    /**
     * Fills in the size of the header that beginObject wrote, keeping its id.
     */
    public static void finishObject(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        int id = parcel.readInt() & 0xFFFF;
        parcel.setDataPosition(start - 4);
        writeHeader(parcel, id, end - start);
        parcel.setDataPosition(end);
    }

    /**
     * A null value writes nothing, so the reader keeps its default.
     */
    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
        if (value == null) {
            return;
        }
        int start = beginObject(parcel, id);
        value.writeToParcel(parcel, flags);
        finishObject(parcel, start);
    }

    /**
     * The generated plugin registrant: this app bundles no plugin, so there is nothing to register.
     */
    public static void registerPlugins(Engine engine) {
    }
}
