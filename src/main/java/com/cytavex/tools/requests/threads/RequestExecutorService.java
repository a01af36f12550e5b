package com.cytavex.tools.requests.threads;

import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.RequestCategory;
import com.cytavex.tools.requests.handlers.RequestCategoryHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestExecutorService {
	private static final String	TAG	= "RequestExecutorService";

	/**
	 * Provides the request categories.
	 * A thread pool is created per category, sized by the category's thread number.
	 **/
	private RequestCategoryHandler mCategoryHandler = null;

	/** Keeps a weak reference to the Future of each submitted request, by request id **/
	private HashMap<Integer, WeakReference<Future<?>>> mRequestIdsToFutures = new HashMap<Integer, WeakReference<Future<?>>>();

	/** Our collection of ThreadPoolExecutor, by category id **/
	private HashMap<Integer, ThreadPoolExecutor> mExecutorsByCategoryId = new HashMap<Integer, ThreadPoolExecutor>();

	public RequestExecutorService(RequestCategoryHandler categoryHandler) {
		mCategoryHandler = categoryHandler;

		createThreadPoolExecutors();
	}

	/**
	 * Create all the thread pool we need to handle our requests depending to their category needs
	 **/
	private void createThreadPoolExecutors() {
		ArrayList<RequestCategory> categories = mCategoryHandler.getCategories();

		for (RequestCategory category : categories) {
			LinkedBlockingQueue<Runnable>	blockingQueue	= new LinkedBlockingQueue<Runnable>();
			// Core and max size are equal, so the pool never grows past the category's thread
			// number; the unbounded queue holds any excess requests, and the 25 second keep-alive
			// only applies to threads above the core size, so it has no effect here.
			ThreadPoolExecutor				executor		= new ThreadPoolExecutor(category.getThreadNumber(), category.getThreadNumber(), 25,
																	TimeUnit.SECONDS, blockingQueue, new RequestThreadFactory(category.getName()));
			mExecutorsByCategoryId.put(category.getId(), executor);
		}
	}

	/**
	 * Allow to add a new Request (and create the associated Future for it)
	 **/
	public synchronized void addRequest(Request request) {
		// A second request with an id already tracked is silently ignored, even if its earlier
		// Future has finished or been collected, because the entry is only removed by cancel
		// calls.
		if (!mRequestIdsToFutures.containsKey(request.getId())) {
			// Throws a NullPointerException if the request's category id had no pool created for
			// it in the constructor.
			ThreadPoolExecutor	executor	= mExecutorsByCategoryId.get(request.getCategory().getId());
			Future<?>			future		= executor.submit(request);
			mRequestIdsToFutures.put(request.getId(), new WeakReference<Future<?>>(future));
		}
	}

	/**
	 * Allow to cancel a specific request
	 * @param requestId : the id of the request
	 * @param mayInterruptIfRunning : if we want to cancel even if the request is running
	 * @return if the specified request has been cancelled
	 **/
	public synchronized boolean cancelRequest(int requestId, boolean mayInterruptIfRunning) {
		boolean cancelled = false;
		if (mRequestIdsToFutures.containsKey(requestId)) {
			// The map holds the Future only weakly, so it may already be gone; in that case the
			// entry stays and false is returned.
			Future<?> future = mRequestIdsToFutures.get(requestId).get();
			if (future != null) {
				// A finished request cannot be cancelled; its entry is dropped and false is
				// returned.
				if (future.isDone()) {
					mRequestIdsToFutures.remove(requestId);
				} else {
					cancelled = future.cancel(mayInterruptIfRunning);
					if(cancelled){
						mRequestIdsToFutures.remove(requestId);
					}
				}
			}
		}
		return cancelled;
	}

	/**
	 * Allow to cancel all requests
	 * @param mayInterruptIfRunning : if we want to cancel even if the request is running
	 * @return if ALL the existing requests were cancelled
	 **/
	public synchronized boolean cancelAllRequests(boolean mayInterruptIfRunning) {
		boolean ok = true;

		// cancel returns false for requests that already finished, so one completed request makes
		// the whole result false.
		for (WeakReference<Future<?>> futureRef : mRequestIdsToFutures.values()) {
			if (futureRef.get() != null) {
				if (!futureRef.get().cancel(mayInterruptIfRunning)) {
					ok = false;
				}
			}
		}

		// Every entry is dropped even when its cancel failed, so those ids can be submitted again.
		mRequestIdsToFutures.clear();

		return ok;
	}

	/**
	 * Allow to shutdown the internal threads
	 **/
	public synchronized void shutdown() {
		for (ThreadPoolExecutor executor : mExecutorsByCategoryId.values()) {
			// Queued requests still run before the threads end; nothing here waits for them or
			// interrupts them.
			executor.shutdown();
		}
	}

	/**
	 * Names the pool threads after their category, with an increasing number
	 */
	private class RequestThreadFactory implements ThreadFactory {

		/**
		 * Starts at 1, so a category's threads are numbered #1, #2 and so on.
		 */
		private final AtomicInteger	mCount		= new AtomicInteger(1);
		private String				mBaseName	= null;

		public RequestThreadFactory(String name) {
			mBaseName = "Thread for " + name + " #";
		}
		public Thread newThread(Runnable r) {
			return new Thread(r, mBaseName + mCount.getAndIncrement());
		}

	}
}
