/*
 * Base for transfer managers that run cloud requests on one ThreadPool and pass themselves in as
 * that pool's callback. doRequest routes each request in turn. It drops the request after shutdown
 * or when isProcessible refuses it. It moves the request to the queue head if an equal one already
 * waits, and ignores it if an equal one is running. Otherwise it calls beforeDoPut and then queues
 * it. addRequest does this for a batch and calls doNotify once at the end.
 */
package com.samsung.knox.bnr.datatransfer;

import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.request.ICloudRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public abstract class DataTransferManager implements DataTransferCallback {
    private ThreadPool pool = null;
    private String TAG = DataTransferManager.class.getSimpleName();

    public DataTransferManager(int coreSize, int maxSize, boolean supportPause) {
    	// Because the deque is unbounded, ThreadPoolExecutor never starts more than coreSize
    	// threads, so maxSize has no effect here.
    	pool = new ThreadPool(coreSize, maxSize, 5000L, TimeUnit.MILLISECONDS,
    			new LinkedBlockingDeque<Runnable>(), this);
    	pool.setSupportPause(supportPause);
    }

    public void doPause() {
    	pool.pause();
    }

    public void doResume() {
    	pool.resume();
    }

    public void doRequest(ICloudRequest req) {
        if (pool.isShutdown()) { // executer already shut down
        	LOG.f(TAG, " Pool shut down");
            return;
        }
        if (!isProcessible(req)) {
        	LOG.d("KnoxBNR", req.toString() + " does not put!!");
        	return;
        }
        if(isDuplicated(req)){
        	LOG.d("KnoxBNR", "Duplicated request : " + req);
        	pool.putFirst(req);
        }else if(isExecuting(req)){
        	LOG.f(TAG, "Executing request : " + req);
        }else{
        	beforeDoPut(req);
        	pool.execute(req);
        }
    }

    public void addRequest(List<ICloudRequest> reqList) {
        for (ICloudRequest request : reqList) {
            doRequest(request);
        }
        doNotify();
    }

    public abstract void beforeDoPut(ICloudRequest req);

    public abstract void doNotify();

    public void deInit() {
    	pool.shutdownNow();
    }

    public boolean isEmpty() {
    	return pool.isEmpty();
    }

    public boolean isExecuting(ICloudRequest req){
    	return pool.isExecuting(req);
    }
    
    public boolean isDuplicated(ICloudRequest req){
    	return pool.contains(req);
    }

    public boolean isPaused() {
        return pool.isPaused();
    }
    
    /**
     * Returns the pool's live list, not a copy; iterate it while synchronized on it, as the pool
     * does.
     */
    public ArrayList<Runnable> getPoolExecutorList(){
    	return pool.getExecutingList();
    }
}
