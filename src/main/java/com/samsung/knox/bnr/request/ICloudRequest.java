/*
 * Request lifecycle contract: execute does the work and reports success; onSuccess or onFailure
 * follow.
 */
package com.samsung.knox.bnr.request;

public interface ICloudRequest {

    public boolean execute();
    public void onSuccess();
    public void onFailure();
}
