/*
 * ThreadPoolExecutor that runs cloud requests wrapped in ExecutorThread. Lookups build a fresh
 * wrapper and rely on its equals, which compares the wrapped requests, so any equal request
 * matches. beforeExecute records each task in executingList and, when pausing is supported, parks
 * the worker until resume; afterExecute drops it again. Tasks waiting on a pause therefore count
 * as executing.
 */
package com.samsung.knox.bnr.datatransfer;

import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.request.ICloudRequest;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadPool extends ThreadPoolExecutor {
	private DataTransferCallback callback = null;
	private boolean isPaused;
	private ReentrantLock pauseLock = new ReentrantLock();
	private Condition unpaused = pauseLock.newCondition();
	/**
	 * Guarded by its own monitor; holds each task from beforeExecute until afterExecute.
	 */
	private ArrayList<Runnable> executingList = new ArrayList<Runnable>();
	private boolean supportPause = true;

	public ThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue,
			DataTransferCallback callback) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		this.callback = callback;
	}
	
	public boolean isExecuting(ICloudRequest req){
		synchronized (executingList) {
			return executingList.contains(ExecutorThread.createExecutor(req));
		}
	}
	
	public void execute(ICloudRequest req){
		try{
			execute(ExecutorThread.createExecutor(req));
		}catch(RejectedExecutionException e){
			e.printStackTrace();
		}
	}
	
	public boolean contains(ICloudRequest req){
		return getQueue().contains(ExecutorThread.createExecutor(req));
	}
	
	public boolean isEmpty(){
		synchronized (executingList) {
			return getQueue().isEmpty() && getExecutingList().isEmpty();
		}
	}

	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		synchronized (executingList) {
			executingList.add(r);
		}
		LOG.d("KnoxBNR", "DownloadExecutor take!! " + r);
		if(supportPause){
			// An unavailable callback pauses the whole pool, so this task and every later one
			// waits until resume() is called.
			if(!callback.isAvailable()){
				pause();
			}
			pauseLock.lock();
			try {
		    	while (isPaused)
		    	    unpaused.await();
		    } catch (InterruptedException ie) {
		    	// Restores the worker's interrupt flag and lets the task run without waiting any
		    	// further.
		    	t.interrupt();
		    } finally {
		    	pauseLock.unlock();
		    }
		}
	}

	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		synchronized (executingList) {
			executingList.remove(r);
		}
	}

	public void pause() {
		if (supportPause) {
			pauseLock.lock();
			try {
				isPaused = true;
			} finally {
				pauseLock.unlock();
			}
		}else{
			// Both pause and resume throw when pause support is off.
			throw new IllegalStateException();
		}
	}

	public void resume() {
		if (supportPause) {
			pauseLock.lock();
			try {
				isPaused = false;
				unpaused.signalAll();
			} finally {
				pauseLock.unlock();
			}
		}else{
			throw new IllegalStateException();
		}
	}
	
	public boolean remove(ICloudRequest req){
		return remove(ExecutorThread.createExecutor(req));
	}
	
	public void putFirst(ICloudRequest req){
		ExecutorThread et = ExecutorThread.createExecutor(req);
		LinkedBlockingDeque<Runnable> executorWorkQueue = (LinkedBlockingDeque<Runnable>) getQueue();
		// Only reorders a request that is already queued and never adds one: queue [A, B, C] with
		// putFirst(C) becomes [C, A, B]. The cast holds because the manager builds the pool on a
		// LinkedBlockingDeque.
		if(executorWorkQueue.contains(et)){
			executorWorkQueue.remove(et);
			try {
				executorWorkQueue.putFirst(et);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void setSupportPause(boolean flag){
		this.supportPause = flag;
	}
	
	public boolean isPaused(){
		return isPaused;
	}
	
	public ArrayList<Runnable> getExecutingList(){
		LOG.d("KnoxBNR", "Executing list size while retrieve =" + executingList.size());
		return executingList;
	}

}
