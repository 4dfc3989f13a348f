/*
 * Parcelable record of one backup category: categoryName, translatedName and a lastBackupTime
 * long. Lists of these are what getBackupItems returns across Binder.
 */
package com.samsung.knox.bnr.remotebackup;

import android.os.Parcel;
import android.os.Parcelable;

public class RemoteBackupItem implements Parcelable {
    private String categoryName;
    private String translatedName;
    private long lastBackupTime;

    public RemoteBackupItem(String name, String translation, long time) {
        categoryName = name;
        translatedName = translation;
        lastBackupTime = time;
    }

    /**
     * Used only by CREATOR, to rebuild an item from a Parcel.
     */
    private RemoteBackupItem(Parcel in) {
        readFromParcel(in);
    }

    public RemoteBackupItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here, two strings then a long, must match readFromParcel exactly, or the
        // values land in the wrong fields.
        out.writeString(categoryName);
        out.writeString(translatedName);
        out.writeLong(lastBackupTime);
    }

    /**
     * Public, so an instance made with the no-argument constructor can also be filled from a
     * Parcel.
     */
    public void readFromParcel(Parcel in) {
        categoryName = in.readString();
        translatedName = in.readString();
        lastBackupTime = in.readLong();
    }

    /**
     * Looked up by Parcel when it rebuilds items, for example in createTypedArrayList on the proxy
     * side.
     */
    public static final Parcelable.Creator<RemoteBackupItem> CREATOR = new Parcelable.Creator<RemoteBackupItem>() {
        public RemoteBackupItem createFromParcel(Parcel in) {
            return new RemoteBackupItem(in);
        }

        public RemoteBackupItem[] newArray(int size) {
            return new RemoteBackupItem[size];
        }
    };

}
