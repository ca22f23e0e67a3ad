package com.paypal.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import app.support.BvParcelCreator;

/**
 * Stand-in for a parcelable value of the payment SDK: one text, written to and read from a Parcel;
 * app.support.BvParcelCreator rebuilds it.
 */
public final class bv implements Parcelable {
    public static final Parcelable.Creator<bv> CREATOR = new BvParcelCreator();

    public final String value;

    public bv(Parcel parcel) {
        value = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(value);
    }
}
