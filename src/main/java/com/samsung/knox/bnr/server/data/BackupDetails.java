/*
 * Holds one backup's metadata as reported by the server, built through the nested Builder and
 * passed between Android components as a Parcelable. The CREATOR rebuilds an instance by feeding
 * parcel reads into a Builder and then filling the cid list, matching writeToParcel's write
 * sequence. Besides the parcelled fields, it keeps two pieces of local state that never cross a
 * parcel: a per-type size tally fed by addFile and read by getSize, and the item-checked flag.
 * Equality and hashing use only the device id, and the natural ordering puts newer backups first.
 */
package com.samsung.knox.bnr.server.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class BackupDetails implements Parcelable , Comparable<BackupDetails> {

    private String key;
    private int revision;
    private String model;
    private String knoxName;
    private long mBackupTimestamp;
    private long quotaBytesUsed;
    private boolean mIsSameDevice;
    private boolean mItemChecked;
    private String alias;
    private String mDeviceId;
    private long modifiedTime;
    /**
     * Running byte totals keyed by type string. Only addFile fills it and clearSizeMap empties it,
     * so an instance rebuilt from a parcel starts with an empty map.
     */
    private HashMap< String, Long> mSizeMap = new HashMap<String,Long>();
    private ArrayList<String> cidInfo = new ArrayList<String>();

    /**
     * Reads the fields in the order key, revision, model, alias, knoxName, timestamp, quota bytes,
     * same-device flag, device id, modified time, cid list. writeToParcel must keep this same order, or
     * every later field shifts.
     */
    public static final Parcelable.Creator<BackupDetails> CREATOR = new Parcelable.Creator<BackupDetails>() {
        public BackupDetails createFromParcel(Parcel in) {
            BackupDetails details = new BackupDetails.Builder()
                    .key(in.readString())
                    .revision(in.readInt())
                    .model(in.readString())
                    .alias(in.readString())
                    .knoxName(in.readString())
                    .mBackupTimestamp(in.readLong())
                    .quotaBytesUsed(in.readLong())
                    .mIsSameDevice(in.readByte() != 0)
                    .mDeviceId(in.readString())
                    .modifiedTime(in.readLong())
                    .build();
            // The builder's list is empty when build() runs, and the built object holds that same
            // list, so the strings read here land in details.cidInfo. They are read last because
            // writeToParcel writes them last.
            in.readStringList(details.cidInfo);
            return details;
        }

        public BackupDetails[] newArray(int size) {
            return new BackupDetails[size];
        }
    };

    private BackupDetails(Builder builder){
        this.key = builder.key;
        this.revision = builder.revision;
        this.model = builder.model;
        this.alias = builder.alias;
        this.knoxName = builder.knoxName;
        this.mBackupTimestamp = builder.mBackupTimestamp;
        this.quotaBytesUsed = builder.quotaBytesUsed;
        this.mIsSameDevice = builder.mIsSameDevice;
        this.mDeviceId = builder.mDeviceId;
        this.modifiedTime = builder.modifiedTime;
        // Takes the builder's list object itself rather than a copy, so further cidInfo calls on
        // the same builder, or a second build(), share entries with this instance.
        this.cidInfo = builder.cidInfo;

    }

    public void setBackupTime(long updateTime) {
        mBackupTimestamp = updateTime;
    }

    public void setQuotaBytesUsed(long updateByte){
        quotaBytesUsed = updateByte;
    }

    /**
     * Keeps the list free of duplicates with a linear contains check. A cid already present
     * changes nothing, and a new one goes to the end.
     */
    public void updateCidInfo(String cid){
        if(!cidInfo.contains(cid))
            cidInfo.add(cid);    }

    public long getBackupTime() {
        return mBackupTimestamp;
    }

    public String getKey() {
        return key;
    }

    public String getModel() {
        return model;
    }

    public long getQuotaBytesUsed() {
        return quotaBytesUsed;
    }

    public int getRevision() {
        return revision;
    }

    public boolean isSameDevice() {
        return mIsSameDevice;
    }

    public boolean isItemChecked() {
        return mItemChecked;
    }

    public void setItemChecked(boolean mItemChecked) {
        this.mItemChecked = mItemChecked;
    }

    public String deviceID() {
        return mDeviceId;
    }

    public String getKnoxName() {
        return knoxName;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Returns the live list, so a caller's changes show up in this object and in what
     * writeToParcel sends.
     */
    public ArrayList<String> getCidInfo() {
        return cidInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(revision);
        dest.writeString(model);
        dest.writeString(alias);
        dest.writeString(knoxName);
        dest.writeLong(mBackupTimestamp);
        dest.writeLong(quotaBytesUsed);
        dest.writeInt(mIsSameDevice ? 1 : 0);
        dest.writeString(mDeviceId);
        dest.writeLong(modifiedTime);
        dest.writeStringList(cidInfo);

    }

    /**
     * Hashing on the device id alone, with null mapped to 0, agrees with equals, so a HashSet
     * keeps at most one BackupDetails per non-null device id.
     */
    @Override
    public int hashCode(){
      return mDeviceId == null ? 0 : mDeviceId.hashCode();
    }

    /**
     * Two backups are equal when their device ids match, even if their keys, revisions or
     * timestamps differ.
     */
    @Override
    public boolean equals(Object o){
        if(!(o instanceof BackupDetails))
            return false;
        else
            return mDeviceId.equals(((BackupDetails) o).deviceID());
    }

    /**
     * Adds size to the running total for that type, or starts the total at size the first time.
     * For example, addFile("image", 10) then addFile("image", 5) leaves 15 under "image".
     */
    public void addFile(String mimeOrAppType, long size) {
        Long tSize = mSizeMap.get(mimeOrAppType);
        if (tSize != null) {
            tSize += size;
            mSizeMap.put(mimeOrAppType, tSize);
        } else {
            mSizeMap.put(mimeOrAppType, size);
        }
    }

    /**
     * Gives 0 for a type never passed to addFile, so callers can add results together without null
     * checks.
     */
    public long getSize(String type) {
        return (mSizeMap != null) && mSizeMap.containsKey(type) ? mSizeMap.get(type) : 0;
    }

    /**
     * True only when no addFile has run since creation or the last clearSizeMap.
     */
    public boolean isSizeMapEmpty() {
        return (mSizeMap != null) && mSizeMap.isEmpty();
    }

    public void clearSizeMap() {
        if (mSizeMap != null)
            mSizeMap.clear();
    }

    /**
     * Sorts by backup time, descending. With this at 200 and bd at 100 the result is -1, so the
     * newer backup sorts first; equal timestamps give 0.
     */
    @Override
    public int compareTo(BackupDetails bd) {
        return (mBackupTimestamp < bd.getBackupTime()) ? 1 : ((mBackupTimestamp > bd.getBackupTime()) ? -1 : 0);
    }

    @Override
    public String toString() {
        // Returns just the model, which may be null, so anything that shows this object as text
        // shows only the model name.
        return model;
    }

    /**
     * Collects field values before construction. Fields never set keep Java defaults (null, 0,
     * false) in the built object.
     */
    public static class Builder{
        private String key;
        private int revision;
        private String model;
        private String knoxName;
        private String alias;
        private long mBackupTimestamp;
        private long quotaBytesUsed;
        private boolean mIsSameDevice;
        private String mDeviceId;
        private long modifiedTime;
        private ArrayList<String> cidInfo = new ArrayList<String>();

        public Builder(){

        }

        public Builder key(String key){
            this.key = key;
            return this;
        }

        public Builder revision(int revision){
            this.revision = revision;
            return this;
        }

        public Builder model(String model){
            this.model = model;
            return this;
        }

        public Builder alias(String alias){
            this.alias = alias;
            return this;
        }

        public Builder knoxName(String knoxName){
            this.knoxName = knoxName;
            return this;
        }

        public Builder mBackupTimestamp(long mBackupTimestamp){
            this.mBackupTimestamp = mBackupTimestamp;
            return this;
        }

        public Builder quotaBytesUsed(long quotaBytesUsed){
            this.quotaBytesUsed = quotaBytesUsed;
            return this;
        }

        public Builder mIsSameDevice(boolean mIsSameDevice){
            this.mIsSameDevice = mIsSameDevice;
            return this;
        }

        public Builder mDeviceId(String mDeviceId){
            this.mDeviceId = mDeviceId;
            return this;
        }

        public Builder modifiedTime(long modifiedTime){
            this.modifiedTime = modifiedTime;
            return this;
        }

        /**
         * Appends rather than replaces, so several calls add several cids, duplicates included,
         * unlike updateCidInfo.
         */
        public Builder cidInfo(String cid){
            this.cidInfo.add(cid);
            return this;
        }

        public BackupDetails build(){
            return new BackupDetails(this);
        }
    }

}
