/*
 * Keeps enrollment data in a file on disk, reading and writing the whole file at once through
 * Commons IO. Only the path travels: parcelling, JSON conversion, equality and hashing all use the
 * File, so two stores naming the same path are equal.
 */
package com.veldenia.smma.enrollment;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileEnrollmentStore implements EnrollmentStore {
    public static final Parcelable.Creator<FileEnrollmentStore> CREATOR = new Parcelable.Creator<FileEnrollmentStore>() {

        @Override
        public FileEnrollmentStore createFromParcel(Parcel in) {
            return new FileEnrollmentStore(in);
        }

        @Override
        public FileEnrollmentStore[] newArray(int size) {
            return new FileEnrollmentStore[size];
        }
    };

    protected File file;

    public FileEnrollmentStore(File f) {
        file = f;
    }

    public File getFile() {
        return file;
    }

    @Override public byte[] getBytes() {
        try {
            // A missing file reads as an empty array, and read errors surface unchecked as
            // RuntimeException.
            if (file.exists()) {
                return FileUtils.readFileToByteArray(file);
            }
            return new byte[0];
        }
        catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override public void setBytes(byte[] bytes) {
        try {
            // An empty path string skips the write; otherwise writeByteArrayToFile overwrites the
            // file and creates any missing parent directories.
            if (file.toString().length() > 0) {
                FileUtils.writeByteArrayToFile(file, bytes);
            }
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void delete() {
        // Deletion errors are swallowed, so deleting an absent file does nothing.
        FileUtils.deleteQuietly(file);
    }

    @Override
    public String toString() {
        return file.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FileEnrollmentStore) {
            return this.file.equals(((FileEnrollmentStore) obj).getFile());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    public FileEnrollmentStore(Parcel in) {
        // Mirrors writeToParcel, which writes only the path string.
        file = new File(in.readString());
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(file.toString());
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("file", file.toString());
        return o;
    }

    public void fromJSON(JSONObject o) throws JSONException {
        // Without a file key, the current path is kept.
        if (o.has("file")) {
            file = new File(o.getString("file"));
        }
    }
}
