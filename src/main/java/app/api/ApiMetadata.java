/*
 * Parcelable value pairing optional ComplianceOptions with a userData flag. writeToParcel does one
 * of two things: when parcelRewound is set, it shrinks the parcel by one int. Otherwise it writes
 * a fixed int marker and then a tagged object, with the options as field 1 and the flag as field
 * 2. ParcelableCreator type 0 reads this back and returns DEFAULT when the marker is absent.
 */
package app.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import base.ParcelableBase;
import common.ObjectUtils;
import support.ParcelWriter;

public final class ApiMetadata extends ParcelableBase {
    public static final Parcelable.Creator<ApiMetadata> CREATOR = ParcelableCreator.API_METADATA_CREATOR;

    /**
     * An instance without compliance options.
     */
    public static final ApiMetadata DEFAULT;

    /**
     * Not final and not written as a field; it still counts in equals and hashCode, though
     * toString leaves it out.
     */
    public boolean parcelRewound;
    public final ComplianceOptions complianceOptions;
    public  final boolean userData;

    static {
        ApiMetadata metadata = new ApiMetadata(null, false);
        metadata.parcelRewound = false;
        DEFAULT = metadata;
    }

    public ApiMetadata(ComplianceOptions complianceOptions,
            boolean userData) {
        this.complianceOptions = complianceOptions;
        this.userData = userData;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ApiMetadata)) {
            return false;
        }
        ApiMetadata other = (ApiMetadata) obj;
        return ObjectUtils.equal(complianceOptions, other.complianceOptions) &&
                parcelRewound == other.parcelRewound &&
                userData == other.userData;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{complianceOptions, parcelRewound, userData});
    }

    @Override
    public final String toString() {
        String complianceString = String.valueOf(complianceOptions);
        // Capacity 31 is the 30 characters of the prefix plus the closing parenthesis.
        return new StringBuilder(complianceString.length() + 31)
                .append("ApiMetadata(complianceOptions=")
                .append(complianceString).append(")").toString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int i) {
        if (parcelRewound) {
            dest.setDataPosition(dest.dataPosition() - 4);
            dest.setDataSize(dest.dataSize() - 4);
        } else {
            dest.writeInt(-204102970);
            int start = ParcelWriter.beginObject(dest, 20293);
            ParcelWriter.writeParcelable(dest, 1, complianceOptions, i);
            // Header for field 2 with a 4-byte payload, followed by the flag written as 1 or 0.
            ParcelWriter.writeHeader(dest, 2, 4);
            dest.writeInt(userData ? 1 : 0);
            ParcelWriter.finishObject(dest, start);
        }
    }
}
