package com.veldenia.smma.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;

/**
 * Result of an enrollment session. It adds no fields of its own, so the base class does all the
 * parceling.
 */
public class EnrollSessionResult extends RecognizerSessionResult<MultiEnroller, EnrollParams> {

    public EnrollSessionResult(EnrollParams params) {
        super(params);
    }

    /**
     * Android looks up this public static field by name when unparceling. createFromParcel uses
     * the protected Parcel constructor below.
     */
    public static final Parcelable.Creator<EnrollSessionResult> CREATOR = new Parcelable.Creator<EnrollSessionResult>() {
        @Override
        public EnrollSessionResult createFromParcel(Parcel source) {
            return new EnrollSessionResult(source);
        }

        @Override
        public EnrollSessionResult[] newArray(int size) {
            return new EnrollSessionResult[size];
        }
    };

    /**
     * Initializes the session result from the stream data which was created with
     * writeToParcel.
     *
     * @param source to populate the new instance from
     */
    protected EnrollSessionResult(Parcel source) {
        super(source);
    }
}
