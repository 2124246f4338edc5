/*
 * Pairs an upload queue name with the key prefix its files are uploaded under, and makes the pair
 * Parcelable so it can be carried in a Parcel. writeToParcel and the Parcel constructor handle the
 * same two strings in the same order.
 */
package com.veldenia.datalogging;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadQueue implements Parcelable
{
    public String name;
    public String prefix;

    public UploadQueue(String name, String prefix)
    {
        this.name = name;
        this.prefix = prefix;
    }

    @Override public int describeContents()
    {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        // The order must match the Parcel constructor: name first, then prefix.
        dest.writeString(name);
        dest.writeString(prefix);
    }

    /**
     * Both Creator methods delegate to helpers that build an instance from the parcel or allocate
     * a typed array.
     */
    public static final Creator<UploadQueue> CREATOR = new Creator<UploadQueue>()
    {
        @Override public UploadQueue createFromParcel(Parcel source)
        {
            return parseParcel(source);
        }

        public UploadQueue parseParcel(Parcel in)
        {
            return new UploadQueue(in);
        }

        public UploadQueue[] newUploadQueueArray(int size)
        {
            return new UploadQueue[size];
        }

        @Override
        public UploadQueue[] newArray(int size)
        {
            return newUploadQueueArray(size);
        }
    };

    protected UploadQueue(Parcel in)
    {
        name = in.readString();
        prefix = in.readString();
    }
}
