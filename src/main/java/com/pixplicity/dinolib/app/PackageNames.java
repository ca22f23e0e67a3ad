/*
 * A Parcelable holder for a list of package names, built from an array or from a comma-separated
 * string. The array is stored as given, without a copy. The parcel layout writes the length, then
 * the array, and the Parcel constructor reads them in that same order.
 */
package com.pixplicity.dinolib.app;

import android.os.Parcel;
import android.os.Parcelable;

public class PackageNames implements Parcelable {

    public final String[] names;

    public static PackageNames of(String[] packageNames) {
        return new PackageNames(packageNames);
    }

    /**
     * Splits on commas without trimming. Trailing empty parts are dropped, so "a,b," gives two
     * names, and an empty string gives one empty name.
     */
    public static PackageNames fromCsv(String names) {
        String[] array = names.split(",");
        return new PackageNames(array);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The length goes first so the reading constructor can size the array before
        // readStringArray fills it.
        dest.writeInt(this.names.length);
        dest.writeStringArray(this.names);
    }

    private PackageNames(String[] names) {
        this.names = names;
    }

    protected PackageNames(Parcel in) {
        this.names = new String[in.readInt()];
        in.readStringArray(this.names);
    }

    public static final Parcelable.Creator<PackageNames> CREATOR = new Parcelable.Creator<PackageNames>() {
        @Override
        public PackageNames createFromParcel(Parcel source) {
            return new PackageNames(source);
        }

        @Override
        public PackageNames[] newArray(int size) {
            return new PackageNames[size];
        }
    };
}
