/*
 * Writes a PackageNames built from a comma-separated string into a Parcel and reads it back
 * through CREATOR, checking that the names are split and survive in order.
 */
package com.pixplicity.dinolib.app;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PackageNamesTest {

    @Test
    public void csvNamesSurviveAParcel() {
        PackageNames names = PackageNames.fromCsv("com.a,com.b");
        Parcel parcel = Parcel.obtain();
        names.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data. It is rewound to 0 before reading;
        // otherwise createFromParcel would start past the written names.
        parcel.setDataPosition(0);
        assertArrayEquals(new String[] {"com.a", "com.b"}, PackageNames.CREATOR.createFromParcel(parcel).names);
    }
}
