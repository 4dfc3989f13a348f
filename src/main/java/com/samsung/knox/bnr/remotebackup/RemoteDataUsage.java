/*
 * Parcelable holder for a map from string keys to long values, passed through onGetUsage. The
 * public constructor copies the given entries into its own HashMap, so later changes to the
 * caller's map do not reach it. To cross a Parcel, the map is put into a Bundle as a serializable
 * value under the key "map" and read back the same way.
 */
package com.samsung.knox.bnr.remotebackup;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.knox.bnr.auth.common.LOG;

import java.util.HashMap;

public class RemoteDataUsage implements Parcelable {

    private static final String TAG = RemoteDataUsage.class.getSimpleName();

    private HashMap<String, Long> mUsage;

    public RemoteDataUsage(HashMap<String, Long> usage) {
        LOG.f(TAG," [Constructor ] ? " + (usage!= null) );
        // Copying into a fresh map means this object does not share the caller's map instance.
        mUsage = new HashMap<String, Long>();
        mUsage.putAll(usage);
    }

    private RemoteDataUsage(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        LOG.f(TAG,"[writeToParcel ] mUsage ? " + (mUsage!= null) );
        Bundle bundle = new Bundle();
        // The map goes in as a Serializable, so it is Java-serialized inside the Bundle, and
        // readFromParcel must use the same key.
        bundle.putSerializable("map", mUsage);
        out.writeBundle(bundle);
    }

    public void readFromParcel(Parcel in) {
        LOG.f(TAG," [readFromParcel ] mUsage ? " + (mUsage!= null) );
        // Reads the Bundle back and casts the serializable value under "map" to the map type
        // written by writeToParcel.
        mUsage = (HashMap<String, Long>) in.readBundle().getSerializable("map");
    }

    public static final Parcelable.Creator<RemoteDataUsage> CREATOR = new Parcelable.Creator<RemoteDataUsage>() {
        public RemoteDataUsage createFromParcel(Parcel in) {
            return new RemoteDataUsage(in);
        }

        public RemoteDataUsage[] newArray(int size) {
            return new RemoteDataUsage[size];
        }
    };

}
