/*
 * Parcelable creator that rebuilds r instances from a parcel and allocates r arrays of the
 * requested length.
 */
package app.support;

import android.os.Parcel;
import android.os.Parcelable;

import com.paypal.android.sdk.r;

public final class ResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new r(parcel);
    }

    @Override
    public final Object[] newArray(int i) {
        return new r[i];
    }
}
