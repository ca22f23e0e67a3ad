package com.paypal.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import app.support.ResultCreator;

/**
 * Stand-in for a parcelable result of the payment SDK: one text, written to and read from a Parcel;
 * app.support.ResultCreator rebuilds it.
 */
public final class r implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ResultCreator();

    public final String value;

    public r(Parcel parcel) {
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
