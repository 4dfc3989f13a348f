/*
 * A plain holder for one app's backup entry: package, class and app names, signature, version code
 * and two file references. The nested builder collects values through chained setters, and build()
 * passes the builder to the constructor, which copies every field. Getters cover all fields except
 * the class name, which shows up only in toString().
 */
package com.samsung.knox.bnr.server;

import com.samsung.knox.bnr.server.data.KnoxBnRObject;

public class APKObject {
    
    /**
     * These fields are package-private and not final, so other classes in this package can read or
     * overwrite them after construction.
     */
    String packageName;
    String className;
    String appName;
    String signature;
    int versionCode;
    KnoxBnRObject appDataFile;
    KnoxBnRObject appIconFile;

    /**
     * Each builder field is copied separately, so later setter calls on the builder leave this
     * instance unchanged. The two file references still point at the same objects the builder
     * held.
     */
    public APKObject(DataBuilder builder) {
        this.packageName = builder.packageName;
        this.className = builder.className;
        this.appName = builder.appName;
        this.signature = builder.signature;
        this.versionCode = builder.versionCode;
        this.appDataFile = builder.appDataFile;
        this.appIconFile = builder.appIconFile;
    }
    
    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getSignature() {
        return signature;
    }

    public int getVersionCode() {
        return versionCode;
    }
    
    public KnoxBnRObject getAppDataFile() {
        return appDataFile;
    }
    
    public KnoxBnRObject getAppIconFile() {
        return appIconFile;
    }

    /**
     * A setter that is never called leaves its field null, or 0 for versionCode, and build()
     * checks nothing. Calling a setter twice keeps only the last value.
     */
    public static class DataBuilder {
        
        private String packageName;
        private String className;
        private String appName;
        private String signature;
        private int versionCode;
        private KnoxBnRObject appDataFile;
        private KnoxBnRObject appIconFile;

        public DataBuilder packageName(String packageName) {
            this.packageName = packageName;
            // Returning the builder itself lets calls be chained, e.g. new
            // DataBuilder().packageName(p).versionCode(3).build().
            return DataBuilder.this;
        }

        public DataBuilder className(String className) {
            this.className = className;
            return DataBuilder.this;
        }

        public DataBuilder appName(String appName) {
            this.appName = appName;
            return DataBuilder.this;
        }

        public DataBuilder signature(String signature) {
            this.signature = signature;
            return DataBuilder.this;
        }

        public DataBuilder versionCode(int versionCode) {
            this.versionCode = versionCode;
            return DataBuilder.this;
        }
        
        public DataBuilder appDataFile(KnoxBnRObject file) {
            this.appDataFile = file;
            return DataBuilder.this;
        }
        
        public DataBuilder appIconFile(KnoxBnRObject file) {
            this.appIconFile = file;
            return DataBuilder.this;
        }

        /**
         * Each call creates a new instance, so one builder can produce several objects that share
         * its current values.
         */
        public APKObject build() {
            return new APKObject(DataBuilder.this);
        }
    }
    
    /**
     * The two file references are left out; only the four strings and the version code are
     * printed.
     */
    @Override
    public String toString() {
        return "Data - packageName : " + packageName +
                ", className : " + className +
                ", appName : " + appName +
                ", signature : " + signature +
                ", versionCode : " + versionCode;
    }
}
