/*
 * Carries a quota figure, a total usage and a list of usage entries per cid and device, and
 * answers usage queries by summing matching entries. Both the outer class and the nested UsageInfo
 * are Parcelable. QuotaDetails writes its two longs and then the entry list, and its CREATOR reads
 * them back in that order, adding the entries again through addUsage.
 */
package com.samsung.knox.bnr.server.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class QuotaDetails implements Parcelable {
    /**
     * Starts at 1073741824 (2^30) and stays there unless setQuotaAvailable or the parcel replaces
     * it.
     */
    private long quotaAvailable = 1073741824;
    private long totalQuotaUsage = 0;
    /**
     * Stays null until the first addUsage; the summing methods treat null as no entries and return
     * 0.
     */
    private List<UsageInfo> usageInfos;

    public void setQuotaAvailable(long quotaAvailable){
        this.quotaAvailable = quotaAvailable;
    }

    public long getQuotaAvailable() {
        return quotaAvailable;
    }

    public void setTotalQuotaUsage(long totalQuotaUsage){
        this.totalQuotaUsage = totalQuotaUsage;
    }

    public long getTotalQuotaUsage() {
        return totalQuotaUsage;
    }

    /**
     * Add usage
     */
    public void addUsage(UsageInfo info){
        if(usageInfos == null){
            usageInfos = new ArrayList<>();
        }
        usageInfos.add(info);
    }

    /**
     * Sums the sizes of every entry with this cid across all devices; entries (c1,d1,100),
     * (c1,d2,50) and (c2,d1,7) give 150 for c1. The trim binds to the empty literal, so the stored
     * cid is compared as is, with a null one becoming the text "null". A null cid argument throws.
     */
    public long getKnoxQuotaUsage(String cid){
        long size = 0;
        if(this.usageInfos != null){
            for(UsageInfo u : usageInfos){
                if(cid.equals(u.getCid()+"".trim())){
                    size += u.getSize();
                }
            }
        }
        return size;
    }

    /**
     * Works like getKnoxQuotaUsage but also requires the device id, so with the entries above,
     * (c1, d1) gives 100. Duplicate entries for the same pair are all added.
     */
    public long getCurrentUsage(String cid, String did){
        long size = 0;
        if(usageInfos != null){
            for(UsageInfo u : usageInfos){
                if(cid.equals(u.getCid()+"".trim()) && did.equals(""+u.getDid())){
                    size += u.getSize();
                }
            }
        }
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.quotaAvailable);
        dest.writeLong(this.totalQuotaUsage);
        dest.writeList(this.usageInfos);
    }


    public static Parcelable.Creator<QuotaDetails> CREATOR = new Parcelable.Creator<QuotaDetails>(){

        @Override
        public QuotaDetails[] newArray(int size) {
            return new QuotaDetails[size];
        }

        @Override
        public QuotaDetails createFromParcel(Parcel source) {
            // Starts from a fresh object, so the first long read overwrites the default quota.
            QuotaDetails qd = new QuotaDetails();
            qd.setQuotaAvailable(source.readLong());
            qd.setTotalQuotaUsage(source.readLong());
            List<UsageInfo> uis = new ArrayList<UsageInfo>();
            // readList needs UsageInfo's class loader to rebuild the entries. An empty list leaves
            // usageInfos null, since addUsage is never called.
            source.readList(uis, UsageInfo.class.getClassLoader());
            if(uis != null){
                for(UsageInfo ui : uis){
                    qd.addUsage(ui);
                }
            }
            return qd;
        }
    };

    public static class UsageInfo implements Parcelable{
        private String cid;
        private String did;
        private long size;
        private int count;

        /**
         * The argument order cid, did, count, size matches writeToParcel's write order.
         * createFromParcel relies on this, since Java evaluates its read calls left to right.
         */
        public UsageInfo(String cid, String did, int count, long size){
            this.cid = cid;
            this.did = did;
            this.size = size;
            this.count = count;
        }

        public String getCid(){
            return cid;
        }

        public String getDid(){
            return did;
        }

        public long getSize(){
            return size;
        }

        public int getCount() { return count; }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.cid);
            dest.writeString(this.did);
            dest.writeInt(this.count);
            dest.writeLong(this.size);

        }

        public static Parcelable.Creator<UsageInfo> CREATOR = new Parcelable.Creator<UsageInfo>(){

            @Override
            public UsageInfo[] newArray(int size) {
                return new UsageInfo[size];
            }

            @Override
            public UsageInfo createFromParcel(Parcel source) {
                UsageInfo ui = new UsageInfo(
                        source.readString(),
                        source.readString(),
                        source.readInt(),
                        source.readLong());
                return ui;
            }
        };
    }
}
