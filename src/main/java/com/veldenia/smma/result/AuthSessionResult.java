package com.veldenia.smma.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.param.AuthParams;

/**
 * Represents the result of an authentication session using a Sensory SMMA authenticator.
 */
public class AuthSessionResult extends RecognizerSessionResult<MultiAuthenticator, AuthParams> {

    public AuthSessionResult(AuthParams params) {
        super(params);
    }

    /**
     * Android looks up this public static field by name when unparceling. createFromParcel uses
     * the protected Parcel constructor, so fields are read back in the order the base class
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<AuthSessionResult> CREATOR = new Parcelable.Creator<AuthSessionResult>() {
        @Override
        public AuthSessionResult createFromParcel(Parcel source) {
            return new AuthSessionResult(source);
        }

        @Override
        public AuthSessionResult[] newArray(int size) {
            return new AuthSessionResult[size];
        }
    };

    /**
     * Initializes the session result from the stream data which was created with
     * writeToParcel.
     *
     * @param source to populate the new instance from
     */
    protected AuthSessionResult(Parcel source) {
        super(source);
    }
}
