package com.samsung.knox.bnr.datatransfer;

import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.request.ICloudRequest;

/**
 * Runnable wrapper for one request. Equality goes by the request, so a freshly built wrapper can
 * find a queued or running one.
 */
public class ExecutorThread implements Runnable {
    private ICloudRequest request;

    private ExecutorThread(ICloudRequest task) {
        this.request = task;
    }

    public static ExecutorThread createExecutor(ICloudRequest request) {
        return new ExecutorThread(request);
    }

    @Override
    public void run() {
        long timeStart = System.currentTimeMillis();
        // The boolean result of execute picks onSuccess or onFailure. The logged duration in
        // milliseconds includes that callback. Requests of one kind end on several threads, and
        // each callback counts the ones still pending: they take turns, so only the last one
        // sees none left and goes on to the next step.
        boolean result = request.execute();
        synchronized (request.getClass()) {
            if (result) {
                request.onSuccess();
            } else {
                request.onFailure();
            }
        }
        long timeEnd = System.currentTimeMillis();
        LOG.d("KnoxBNR", request.getClass().getSimpleName() + " Complete : "
                + (timeEnd - timeStart));
    }

    @Override
    public String toString() {
        return request.toString();
    }
    
    @Override
 	public int hashCode(){
         return request.toString().hashCode();
     }
    
    @Override
    public boolean equals(Object o){
    	boolean result = false;
   		if(o instanceof ExecutorThread){
   			ExecutorThread execTarget =  (ExecutorThread) o;
   			// A wrapper whose request is null never matches.
   			if(execTarget.request != null){
   		   		result = execTarget.request.equals(request);
   			}	
   		}
   		return result;
    }
}
