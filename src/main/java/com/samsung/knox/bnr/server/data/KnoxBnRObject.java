/*
 * Describes one item in backup or restore: its server key and revision, local file name and path,
 * hash, size, MIME type, state, and optional image and APK data. Instances come only from
 * DataBuilder, whose values the private constructor copies. After build, only the key, revision,
 * hash and retry count can change. The static makeChecksum turns a stored hex hash into a
 * per-token checksum using HashUtil.
 */
package com.samsung.knox.bnr.server.data;

import android.os.Build;

import com.samsung.knox.bnr.auth.util.HashUtil;
import com.samsung.knox.bnr.server.APKObject;

import java.io.IOException;

public class KnoxBnRObject {

    private String objectKey;
    private int revision;
    private long timestamp;
    private String fileName;
    private String filePath;
    private String hash;
    private long size;
    private String type;
    /**
     * Not taken from the builder. It starts at 0 and changes only through setRetryCount.
     */
    private int retryCount;
    private int state;
    private String itemID;
    private long date;
    private String model;
    private String knoxName;
    private long dateTaken;
    private boolean localDeleted = false;
    private boolean existInServer;

    private double longitude;
    private double latitude;
    private int orientation;
    private int width;
    private int height;
    private APKObject apkObject;

    /**
     * Copies each builder field one to one, with objectKey coming from the builder's dataKey.
     * Fields the builder has no setter for (height, width, longitude, latitude, localDeleted,
     * existInServer) end up at the builder's defaults.
     */
    private KnoxBnRObject(DataBuilder builder){
        this.objectKey = builder.dataKey;
        this.revision = builder.revision;
        this.timestamp = builder.timestamp;
        this.fileName = builder.fileName;
        this.filePath = builder.filePath;
        this.hash = builder.hash;
        this.size = builder.size;
        this.type = builder.type;
        this.state = builder.state;
        this.orientation = builder.orientation;
        this.height = builder.height;
        this.width = builder.width;
        this.longitude = builder.longitude;
        this.latitude = builder.latitude;
        this.date = builder.date;
        this.localDeleted = builder.localDeleted;
        this.existInServer = builder.existInServer;
        this.model = builder.model;
        this.knoxName = builder.knoxName;
        this.dateTaken = builder.dateTaken;
        this.itemID = builder.itemID;
        this.apkObject = builder.apkObject;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    /**
     * Writes objectKey, the same field that getDataKey reads and the builder's dataKey fills.
     */
    public void setDataKey(String dataKey) {
        this.objectKey = dataKey;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void setRetryCount(int count) {
        retryCount = count;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getDataKey() {
        return objectKey;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getRevision() {
        return revision;
    }

    public String getHash() {
        return hash;
    }

    public String getItemID() {
        return itemID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getSize() {
        return size;
    }

    /**
     * Returns the type field, which DataBuilder.type sets.
     */
    public String getMimeType() {
        return type;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getState(){
        return state;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getModel() {
        return model;
    }

    public String getKnoxName() { return knoxName; }

    public long getDate() {
        return date;
    }

    public APKObject getAPKObject() {
        return apkObject;
    }

    /**
     * Summary of key, file name, timestamp and path; the hash, size and other fields are left out.
     */
    @Override
    public String toString(){
        return "Data - key : " + objectKey + ", fileName : " + fileName
                + ", timestamp : " + timestamp + ", path : " + filePath;
    }

    /**
     * Hex-decodes hash, XORs those bytes with HashUtil.sha256 of the access token through
     * HashUtil.xor, and hex-encodes the result, so one file hash gives a different checksum for
     * each token. hash must be hex text, and a null hash fails at toCharArray.
     */
    public static String makeChecksum(String hash, String accessToken) throws IOException {

        byte[] part1 = HashUtil.sha256(accessToken);
        byte[] part2 = HashUtil.decodeHex(hash.toCharArray());
        byte[] xorPart = HashUtil.xor(part2, part1);
        return HashUtil.encodeHexString(xorPart);
    }

    /**
     * Mutable collector for KnoxBnRObject. Each setter returns the builder for chaining, and
     * build() may be called more than once, each call making a new object from the current values.
     */
    public static class DataBuilder {
        private String dataKey;
        private int revision;
        private long timestamp;
        private String fileName;
        private String filePath;
        private String hash;
        private long size;
        private String type;
        private int state;
        private String itemID;
        private int orientation;
        private int height;
        private int width;
        private double longitude;
        private double latitude;
        private long date;
        private boolean localDeleted = false;
        private boolean existInServer;
        private String model;
        private String knoxName;
        private long dateTaken;
        private APKObject apkObject;

        public DataBuilder(){

        }

        public DataBuilder dataKey(String dataKey){
            this.dataKey = dataKey;
            return this;
        }

        public DataBuilder revision(int revision){
            this.revision = revision;
            return this;
        }

        public DataBuilder timestamp(long timestamp){
            this.timestamp = timestamp;
            return this;
        }

        public DataBuilder fileName(String fileName){
            this.fileName = fileName;
            return this;
        }

        public DataBuilder filePath(String filePath){
            this.filePath = filePath;
            return this;
        }

        public DataBuilder hash(String hash){
            this.hash = hash;
            return this;
        }

        public DataBuilder size(long size){
            this.size = size;
            return this;
        }

        public DataBuilder type(String type){
            this.type = type;
            return this;
        }

        public DataBuilder state(int state){
            this.state = state;
            return this;
        }

        public DataBuilder orientation(int orientation){
            this.orientation = orientation;
            return this;
        }

        public DataBuilder date(long date){
            this.date = date;
            return this;
        }

        public DataBuilder knoxName(String knoxName) {
            this.knoxName = knoxName;
            return this;
        }

        public DataBuilder dateTaken(long dateTaken){
            this.dateTaken = dateTaken;
            return this;
        }

        public DataBuilder itemID (String itemID){
            this.itemID = itemID;
            return this;

        }

        /**
         * Takes no argument and stores Build.MODEL of the device running this code, so objects
         * built without calling it have a null model.
         */
        public DataBuilder Model(){
            this.model = Build.MODEL;
            return this;
        }

        /**
         * Only stores the given APKObject reference; nothing is created here, and the built object
         * shares that same instance.
         */
        public DataBuilder createAPKObject(APKObject apkObject){
            this.apkObject = apkObject;
            return this;
        }

        public KnoxBnRObject build(){
            return new KnoxBnRObject(this);
        }

    }
}
