/*
 * Holds one file's backup metadata; the values are fixed at construction except local path, MIME
 * type and size, which have setters.
 */
package com.samsung.knox.bnr.server.data;

public class BackupFileObject {
    private String fileID;
    private long size;
    private String localPath;
    private String fileName;
    private String mimeType;
    private int revision;
    private String hash;
    private long ts;
    private long dateTaken;
    private String itemId;

    /**
     * Arguments are not in field order: dateTaken comes before itemId and ts comes last, so
     * callers must follow this signature rather than the field list. Neither ts nor dateTaken has
     * a getter here.
     */
    public BackupFileObject(String fileID, long size, String localPath, String fileName, String mimeType, int revision, String hash,
                            long dateTaken, String itemId,long ts){
        this.fileID = fileID;
        this.size = size;
        // Goes through the setters, which only assign, so the effect is the same as direct
        // assignment.
        this.setLocalPath(localPath);
        this.setMimeType(mimeType);
        this.fileName = fileName;
        this.revision = revision;
        this.hash = hash;
        this.dateTaken = dateTaken;
        this.itemId = itemId;
        this.ts = ts;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }

    public int getRevision() {
        return revision;
    }

    public String getHash() {
        return hash;
    }

    public String getItemId() {
        return itemId;
    }
}
