/*
 * One Parcelable.Creator class serves four parcelled types, chosen by the int given at
 * construction: 0 is ApiMetadata, 1 is ComplianceOptions, 2 is Scope and any other value is
 * Status. Each branch reads an object header to get an end position, then reads field headers
 * until it reaches that position. Known field ids fill locals and unknown ones are skipped, and
 * the result is built from the locals. newArray uses the same mapping, so a creator's type must
 * match the class it is attached to.
 */
package app.api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import core.ConnectionInfo;
import reader.ParcelReader;

public final class ParcelableCreator implements Parcelable.Creator {

    public static final ParcelableCreator API_METADATA_CREATOR = new ParcelableCreator(0);
    public final int type;

    public ParcelableCreator(int type) {
        this.type = type;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        switch (this.type) {
            case 0: {
                int position = parcel.dataPosition();
                // Without the marker no object is read. The position is moved back and the shared
                // DEFAULT is returned, so callers get that one instance rather than a new object.
                if (parcel.readInt() != -204102970) {
                    parcel.setDataPosition(position - 4);
                    return ApiMetadata.DEFAULT;
                }
                int end = ParcelReader.readObjectHeader(parcel);
                ComplianceOptions complianceOptions = null;
                boolean userData = false;
                // Fields may arrive in any order and may repeat; a later copy of the same id
                // overwrites the earlier value.
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // The char cast keeps the low 16 bits of the header as the field id; for
                    // example, a header of 0x00040002 gives id 2.
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            ParcelReader.skipField(parcel, header);
                        } else {
                            userData = ParcelReader.readBoolean(parcel, header);
                        }
                    } else {
                        complianceOptions = (ComplianceOptions) ParcelReader.readParcelable(parcel, header, ComplianceOptions.CREATOR);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new ApiMetadata(complianceOptions, userData);
            }
            case 1: {
                int end = ParcelReader.readObjectHeader(parcel);
                int callerProductId = 0;
                int dataOwnerProductId = 0;
                int processingReason = 0;
                // An absent field 4 leaves isUserData true, unlike ApiMetadata's userData, which
                // defaults to false.
                boolean isUserData = true;
                while (true) {
                    // This branch tests the end inside an endless loop and returns from within it,
                    // so no break is needed before the next case.
                    if (parcel.dataPosition() >= end) {
                        ParcelReader.ensureAtEnd(parcel, end);
                        return new ComplianceOptions(callerProductId, dataOwnerProductId, processingReason, isUserData);
                    }
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                if (fieldId != 4) {
                                    ParcelReader.skipField(parcel, header);
                                } else {
                                    isUserData = ParcelReader.readBoolean(parcel, header);
                                }
                            } else {
                                processingReason = ParcelReader.readInt(parcel, header);
                            }
                        } else {
                            dataOwnerProductId = ParcelReader.readInt(parcel, header);
                        }
                    } else {
                        callerProductId = ParcelReader.readInt(parcel, header);
                    }
                }
            }
            case 2: {
                int end = ParcelReader.readObjectHeader(parcel);
                String scopeUri = null;
                int version = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            ParcelReader.skipField(parcel, header);
                        } else {
                            scopeUri = ParcelReader.readString(parcel, header);
                        }
                    } else {
                        // Field 1 is the version and field 2 the URI, while Scope's constructor
                        // takes the URI first.
                        version = ParcelReader.readInt(parcel, header);
                    }
                }
                ParcelReader.ensureAtEnd(parcel, end);
                return new Scope(scopeUri, version);
            }

        // Any type other than 0, 1 or 2, negatives included, decodes a Status.
        default: {
            int end = ParcelReader.readObjectHeader(parcel);
            int statusCode = 0;
            String statusMessage = null;
            ConnectionInfo connectionInfo = null;
            PendingIntent pendingIntent = null;
            while (parcel.dataPosition() < end) {
                int header = parcel.readInt();
                switch ((char) header) {
                    case 1:
                        statusCode = ParcelReader.readInt(parcel, header);
                        break;
                    case 2:
                        statusMessage = ParcelReader.readString(parcel, header);
                        break;
                    case 3:
                        // Field 3 is the PendingIntent and field 4 the ConnectionInfo; the
                        // constructor call below takes them in that order.
                        pendingIntent = (PendingIntent) ParcelReader.readParcelable(parcel, header, PendingIntent.CREATOR);
                        break;
                    case 4:
                        connectionInfo = (ConnectionInfo) ParcelReader.readParcelable(parcel, header, ConnectionInfo.CREATOR);
                        break;
                    default:
                        ParcelReader.skipField(parcel, header);
                        break;
                }
            }
            ParcelReader.ensureAtEnd(parcel, end);
            return new Status(statusCode, statusMessage, pendingIntent, connectionInfo);
        }
        }
    }

    @Override
    public final Object[] newArray(int size) {
        // Must list the same types as createFromParcel so that arrays match the objects it builds.
        switch (this.type) {
            case 0:
                return new ApiMetadata[size];
            case 1:
                return new ComplianceOptions[size];
            case 2:
                return new Scope[size];
            default:
                return new Status[size];
        }
    }
}
