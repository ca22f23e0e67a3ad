/*
 * Rebuilds bv instances from a Parcel through bv's Parcel constructor, and allocates bv arrays of
 * the requested length for the Parcelable framework.
 */
package app.support;

import android.os.Parcel;
import android.os.Parcelable;

import com.paypal.android.sdk.bv;

public final class BvParcelCreator implements Parcelable.Creator<bv> {

    @Override
    public final bv createFromParcel(Parcel parcel)
    {
        return new bv(parcel);
    }

    @Override
    public final bv[] newArray(int i)
    {
        return new bv[i];
    }

}
