package com.samsung.knox.bnr.server;

import com.samsung.knox.bnr.server.data.KnoxBnRObject;

import java.util.List;

import org.json.JSONArray;

/**
 * Holds the responses from the server.
 */
public class SCloudResponse {
    private List<KnoxBnRObject> photoList;
    private JSONArray list;
    private boolean hasMore;
    private long nextTimestamp;
    private int rCode;

    /**
     * SCloudResponse constructor
     */
    SCloudResponse() {
    }

    /**
     * Used to add parsed list, hasMore, timestamp
     * @param code - status
     * @param list - list of results
     * @param hasMore - if next page is available
     * @param nextTimestamp - timestamp to query next items
     */
    void setResult(int code, List<KnoxBnRObject> list, boolean hasMore, long nextTimestamp) {
        // Paged result: hasMore tells the caller whether to ask again, and nextTimestamp says
        // where to continue.
        this.rCode = code;
        this.photoList = list;
        this.hasMore = hasMore;
        this.nextTimestamp = nextTimestamp;
    }

    /**
     * Sets the response list from the server
     * @param code - success
     * @param jsonArray - array of objects
     */
    void setResult(int code, JSONArray jsonArray) {
        // Sets only rCode and the JSON list; photoList, hasMore and the timestamp keep their
        // earlier values, or null, false and 0 if never set.
        this.rCode = code;
        this.list = jsonArray;
    }

    /**
     * Sets the result
     * @param code - success/ failure code
     * @param list of responses
     */
    void setResult(int code, List<KnoxBnRObject> list) {
        // Leaves hasMore and nextTimestamp unchanged.
        this.rCode = code;
        this.photoList = list;
    }
    
    /**
     * Gets the response code of the request from the server
     * @return - success/failure
     */
    public int getRCode() {
        return rCode;
    }

    /**
     * Gets the JSONArray object from the Server
     * @return JSON Array
     */
    public JSONArray getResponseList() {
        return list;
    }

    /**
     * Gets the list of KnoxBnR objects
     * @return list of items
     */
    public List<KnoxBnRObject> getPhotoList() {
        return photoList;
    }

    /**
     * Gets the list of KnoxBnR objects
     * @return list of KnoxBnRObjects
     */
    public List<KnoxBnRObject> getResultResponse() {
        // Returns the same list as getPhotoList.
        return photoList;
    }
    /**
     * Boolean to check if more pages available
     * @return next page present or not
     */
    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Gets the Timestamp to request next set of items
     * @return timestamp
     */
    public long getTimeStamp() {
        return nextTimestamp;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Prints the list sizes rather than their contents, and null for a list that was never
        // set.
        return "SCloudResponse - rCode : " + rCode + ", photoList : " + (photoList != null ? photoList.size() : "null") + ", jsonArray : "
                + (list != null ? list.length() : "null") + ", hasMore : " + hasMore + ", timestamp : " + nextTimestamp;
    }
}
