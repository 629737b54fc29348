/*
 * Immutable record of a caller product id, a data-owner product id, a processing reason and a
 * user-data flag. Equality and hashing use all four fields. writeToParcel emits each one as a
 * tagged 4-byte int in fields 1 to 4. ParcelableCreator type 1 reads them back, defaulting absent
 * ints to 0 and an absent flag to true.
 */
package app.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import base.ParcelableBase;
import support.ParcelWriter;

public final class ComplianceOptions extends ParcelableBase {
    /**
     * A separate creator of type 1, not the shared instance that ApiMetadata uses.
     */
    public static final Parcelable.Creator<ComplianceOptions> CREATOR = new ParcelableCreator(1);

    public final int callerProductId;

    public final int dataOwnerProductId;

    public final int processingReason;

    public final boolean isUserData;

    public ComplianceOptions(int callerProductId,
                             int dataOwnerProductId,
                             int processingReason,
                             boolean isUserData) {
        this.callerProductId = callerProductId;
        this.dataOwnerProductId = dataOwnerProductId;
        this.processingReason = processingReason;
        this.isUserData = isUserData;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof ComplianceOptions)) {
            return false;
        }
        ComplianceOptions other = (ComplianceOptions) obj;
        return this.callerProductId == other.callerProductId && this.dataOwnerProductId == other.dataOwnerProductId && this.processingReason == other.processingReason && this.isUserData == other.isUserData;
    }

    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.callerProductId, this.dataOwnerProductId, this.processingReason, this.isUserData});
    }

    public final String toString() {
        String callerString = String.valueOf(this.callerProductId);
        String ownerString = String.valueOf(this.dataOwnerProductId);
        String reasonString = String.valueOf(this.processingReason);
        String userDataString = String.valueOf(this.isUserData);
        // The constants are literal lengths: 55 covers the opening text plus ",
        // dataOwnerProductId=", 19 is ", processingReason=", 13 is ", isUserData=" and 1 is the
        // brace. For ids 1 and 2, reason 3 and true this gives 95, the exact length of the result.
        StringBuilder builder = new StringBuilder(callerString.length() + 55 + ownerString.length() + 19 + reasonString.length() + 13 + userDataString.length() + 1);
        builder.append("ComplianceOptions{callerProductId=");
        builder.append(callerString);
        builder.append(", dataOwnerProductId=");
        builder.append(ownerString);
        builder.append(", processingReason=");
        builder.append(reasonString);
        builder.append(", isUserData=");
        builder.append(userDataString);
        builder.append("}");
        return builder.toString();
    }

    public final void writeToParcel(Parcel parcel, int i) {
        int start = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.callerProductId);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(this.dataOwnerProductId);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.processingReason);
        ParcelWriter.writeHeader(parcel, 4, 4);
        // The boolean goes out as int 1 or 0 under the same 4-byte header as the ints.
        parcel.writeInt(this.isUserData ? 1 : 0);
        ParcelWriter.finishObject(parcel, start);
    }
}
