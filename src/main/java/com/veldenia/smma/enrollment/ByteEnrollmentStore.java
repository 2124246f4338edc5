/*
 * Keeps enrollment data as an in-memory byte array that can cross process boundaries as a
 * Parcelable. When the cache flag is set, the array is parcelled through DataCache instead of
 * being written inline.
 */
package com.veldenia.smma.enrollment;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.util.DataCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteEnrollmentStore implements EnrollmentStore {
    public static final Parcelable.Creator<ByteEnrollmentStore> CREATOR = new Parcelable.Creator<ByteEnrollmentStore>() {

        @Override
        public ByteEnrollmentStore createFromParcel(Parcel in) {
            return new ByteEnrollmentStore(in);
        }

        @Override
        public ByteEnrollmentStore[] newArray(int size) {
            return new ByteEnrollmentStore[size];
        }
    };

    /**
     * getBytes returns this array itself, so callers share it with the store.
     */
    protected byte[] bytes;
    protected boolean parcelToDataCache = false;
    Logger logger = LoggerFactory.getLogger(getClass());

    public ByteEnrollmentStore(byte[] bytes, boolean parcelCache) {
        this.bytes = bytes;
        parcelToDataCache = parcelCache;
    }

    public ByteEnrollmentStore(byte[] bytes) {
        this(bytes, false);
    }

    public ByteEnrollmentStore() {
        // Starts with an empty array rather than null, so toString reports byte[0]{...}.
        this(new byte[0], false);
    }

    public ByteEnrollmentStore(Parcel in) {
        // Reads the flag first to match the write order in writeToParcel: an int of 1 or 0,
        // followed by either the DataCache field or the raw array.
        parcelToDataCache = (in.readInt() != 0);
        if (parcelToDataCache) {
            bytes = (byte[]) DataCache.getParcelField(in);
        } else {
            bytes = in.createByteArray();
        }
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public void setBytes(byte[] _bytes) {
        bytes = _bytes;
    }

    @Override
    public void delete() {
        // Clears the store by swapping in a zero-length array rather than null.
        bytes = new byte[0];
    }

    @Override
    public String toString() {
        return "byte[" + bytes.length + "]{...}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(parcelToDataCache ? 1 : 0);
        if (parcelToDataCache) {
            DataCache.putParcelField(out, bytes);
        } else {
            out.writeByteArray(bytes);
        }
    }
}
