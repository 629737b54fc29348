/*
 * Abstract Parcelable.Creator with no members; subclasses supply both methods.
 */
package app.api;

import android.os.Parcelable;

public abstract class ParcelableCreatorBase implements Parcelable.Creator {
}
