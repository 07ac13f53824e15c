package com.example.user.kendaigo;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableHelper {
    /** A copy of the object, written to a Parcel and read back at once. */
    public static Parcelable immediateDeepCopy(Parcelable input) {
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(input, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(input.getClass().getClassLoader());
        } finally {
            parcel.recycle();
        }
    }
}
