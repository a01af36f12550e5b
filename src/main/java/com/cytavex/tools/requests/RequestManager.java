/*
 * Keeps one process-wide set of HTTP requests. Callers add requests, which are tracked by id and
 * by url plus name and then handed to an executor built from the current category handler. Each
 * Request gets this manager as its state listener, and as its progress and redirection listener
 * when its settings enable them. Reports therefore return through onRequestStateChanged,
 * onProgressChanged or onRedirectionPossible and are fanned out to the registered listeners.
 * Ending or cancelling a request removes it from both tracking maps, so the same url and name can
 * be queued again. getInstance returns null until initialize has run.
 */
package com.cytavex.tools.requests;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.cytavex.tools.requests.handlers.DefaultRequestCategoryHandler;
import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestCategoryHandler;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.handlers.RequestSettingsHandler;
import com.cytavex.tools.requests.listeners.IRequestListener;
import com.cytavex.tools.requests.listeners.IRequestProgressListener;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.requests.threads.RequestExecutorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RequestManager implements IRequestListener,
		IRequestProgressListener, IRequestRedirectionListener {
	private static final String BUILD_DATE = "Jeu  1 sep 2016 16:44:11 CEST";

	private static final String TAG = "RequestManager";
	private static final String VERSION = "2.0.0";
	private static final long BUILD_NUMBER = 219L;

	/**
	 * Created by the first initialize call; later calls are ignored along with their context and
	 * storeId.
	 */
	private static RequestManager instance = null;

	private RequestCategoryHandler mCategoryHandler = null;
	private RequestSettingsHandler mRequestSettingsHandler = null;

	private RequestExecutorService mExecutor = null;
	/**
	 * False by default, so state callbacks run on whichever thread reported the change.
	 */
	private boolean mOneThreadForCallbacks = false;
	/**
	 * Handler() binds to the Looper of the thread that builds the manager, normally the thread
	 * calling initialize, and throws if that thread has no Looper.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Each listener map uses the listener as both key and value, acting as a set, so registering a
	 * listener twice keeps one entry; each map is locked on itself, not on the manager.
	 */
	private HashMap<IRequestStateChangeListener, IRequestStateChangeListener> mStateChangeListeners = new HashMap<IRequestStateChangeListener, IRequestStateChangeListener>();
	private HashMap<IRequestProgressListener, IRequestProgressListener> mProgressListeners = new HashMap<IRequestProgressListener, IRequestProgressListener>();
	private HashMap<IRequestRedirectionListener, IRequestRedirectionListener> mRedirectionListeners = new HashMap<IRequestRedirectionListener, IRequestRedirectionListener>();
	/**
	 * Guarded by the manager's lock and kept in step with mRequestUrlPlusNameToId: entries are
	 * added to both maps in addRequest and removed from both when a request ends or is cancelled.
	 */
	private HashMap<Integer, Request> mRequestsById = new HashMap<Integer, Request>();
	private HashMap<String, Integer> mRequestUrlPlusNameToId = new HashMap<String, Integer>();
	
	private RequestManager(Context context, int storeId) {
		Log.i(TAG, "RQM version " + VERSION + " build #" + BUILD_NUMBER);
		mCategoryHandler = new DefaultRequestCategoryHandler();
		mExecutor = new RequestExecutorService(mCategoryHandler);
		mRequestSettingsHandler = new DefaultRequestSettingsHandler(context, storeId);
	}

	public static RequestManager getInstance() {
		return instance;
	}
	
	public static void initialize(Context context, int storeId) {
		if (instance == null) {
			instance = new RequestManager(context.getApplicationContext(), storeId);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * An executor is built around one category handler, so the old executor is shut down and a new
	 * one is created. Requests stay in the tracking maps across the swap. The method is
	 * synchronized like addRequest, so addRequest never sees a handler and an executor that don't
	 * match.
	 */
	public synchronized void setCategoryHandler(RequestCategoryHandler categoryHandler) {
		if (mCategoryHandler != null && mExecutor != null) {
			mExecutor.shutdown();
		}

		mCategoryHandler = categoryHandler;
		mExecutor = new RequestExecutorService(mCategoryHandler);
	}
	
	/**
	 * Only requests added later through the overloads that use the default settings are affected;
	 * queued requests keep the handler they were given.
	 */
	public void setDefaultRequestSettingsHandler(RequestSettingsHandler settingsHandler) {
		mRequestSettingsHandler = settingsHandler;
	}

	public void useOnlyOneThreadForCallbacks(boolean isOneThread) {
		mOneThreadForCallbacks = isOneThread;
	}

	/**
	 * Rebinds mHandler to the calling thread's Looper, so this must be called on a thread that has
	 * one.
	 */
	public void useCurrentThreadForCallbacks() {
		mHandler = new Handler();
	}

	public void registerRedirectionListener(IRequestRedirectionListener listener) {
		synchronized (mRedirectionListeners) {
			mRedirectionListeners.put(listener, listener);
		}
	}
	
	public void unregisterRedirectionListener(IRequestRedirectionListener listener) {
		synchronized (mRedirectionListeners) {
			mRedirectionListeners.remove(listener);
		}
	}

	public void registerProgressListener(IRequestProgressListener listener) {
		synchronized (mProgressListeners) {
			mProgressListeners.put(listener, listener);
		}
	}
	
	public void unregisterProgressListener(IRequestProgressListener listener) {
		synchronized (mProgressListeners) {
			mProgressListeners.remove(listener);
		}
	}

	public void registerStateChangeListener(IRequestStateChangeListener listener) {
		synchronized (mStateChangeListeners) {
			mStateChangeListeners.put(listener, listener);
		}
	}
	
	public void unregisterStateChangeListener(IRequestStateChangeListener listener) {
		synchronized (mStateChangeListeners) {
			mStateChangeListeners.remove(listener);
		}
	}
	
	/**
	 * Returns the new request's id, or -1 when the category id is unknown or settingsHandler is
	 * null. Without forcing, it returns the id already tracked for the same url and name. With
	 * forcing, a second request is created and the url-plus-name entry points to it, while the
	 * earlier request stays in mRequestsById.
	 */
	public int addRequest(final String name, final String url, final int type, final byte[] httpRequestBody, final int categoryId, RequestSettingsHandler settingsHandler, boolean forceIfFinishedOrOngoing, HashMap<String, String> headers) {
		synchronized (this) {
			RequestCategory category = mCategoryHandler.getCategoryWithId(categoryId);
			if (category == null || settingsHandler == null) {
				return -1;
			}
			
			Request request;
			synchronized (this) {
				// Only requests still tracked are reused; finished ones were already removed from
				// the map, so adding them again creates a new request.
				if (!forceIfFinishedOrOngoing) {
					if (mRequestUrlPlusNameToId.containsKey(url + name)) {
						return mRequestUrlPlusNameToId.get(url  + name);
					}
				}
				
				// When the settings disable redirection or progress reporting, the request
				// receives null for that listener.
				request = new Request(name, url, type, httpRequestBody, category, settingsHandler, this, settingsHandler.isRedirectListenerEnabled() ? this : null, settingsHandler.isProgressListenerEnabled() ? this : null, headers);
				if (settingsHandler.getCredentials() != null) {
					request.setCredentialsProviders(settingsHandler.getCredentials());
				}
				// Both maps are filled before the executor sees the request, so a state change
				// reported right after queuing finds the entries to remove.
				mRequestsById.put(request.getId(), request);
				mRequestUrlPlusNameToId.put(url + name, request.getId());
			}
			
			mExecutor.addRequest(request);
			return request.getId();
		}
	}
	
	public int addRequest(final String name, final String url, final int type, final byte[] httpRequestBody, final int categoryId) {
		return addRequest(name, url, type, httpRequestBody, categoryId, mRequestSettingsHandler, false, null);
	}

	public int addRequest(final String name, final String url, final int type, final byte[] httpRequestBody, final int categoryId, HashMap<String, String> headers) {
		return addRequest(name, url, type, httpRequestBody, categoryId, mRequestSettingsHandler, false, headers);
	}

	
	/**
	 * Goes to the category handler's default category.
	 */
	public int addRequest(final String name, final String url, final int type, final byte[] httpRequestBody) {
		return addRequest(name, url, type, httpRequestBody, mCategoryHandler.getDefaultCategoryId());
	}
	
	public int addRequest(final String name, final String url, final int type, final byte[] httpRequestBody, boolean forceIfFinishedOrOngoing) {
		return addRequest(name, url, type, httpRequestBody, mCategoryHandler.getDefaultCategoryId(), mRequestSettingsHandler, forceIfFinishedOrOngoing, null);
	}

	/**
	 * A GET with no body, in the default category.
	 */
	public int addRequest(final String name, final String url) {
		return addRequest(name, url, Request.HTTP_GET_REQUEST, null);
	}

	public int addRequest(final String name, final String url, final int type, final byte[] httpRequestBody, final DefaultRequestSettingsHandler settingsHandler, boolean forceIfFinishedOrOngoing, HashMap<String, String> headers) {
		return addRequest(name, url, type, httpRequestBody, mCategoryHandler.getDefaultCategoryId(), settingsHandler, forceIfFinishedOrOngoing, headers);
	}
	
	/**
	 * Asks the executor to cancel everything, then walks the tracked requests under the manager's
	 * lock. Each request is locked while its status is read and changed, as in cancelRequest, so
	 * the two methods never act on one request at the same time.
	 */
	public void cancelAllRequests(boolean onlyPendingOnes, boolean deleteFileOnCancel) {
		mExecutor.cancelAllRequests(false);
		
		synchronized (this) {
			// The loop walks a copy, so it is unaffected if a cancellation removes entries from
			// mRequestsById.
			ArrayList<Request> list = new ArrayList<Request>(mRequestsById.values());
			for (Request r: list) {
				synchronized (r) {
					// a pending request is marked as cancelled, a started one is cancelled
					// unless only pending ones are asked for
					if (r.getRequestStatus() == Request.STATUS_WAITING) {
						r.changeStatus(Request.STATUS_CANCELLED);
					} else if (!onlyPendingOnes) {
						r.cancel(deleteFileOnCancel);
					}
				}
			}
			// started requests left running stay tracked
			if (!onlyPendingOnes) {
				// Every tracked request was either marked or cancelled, so both maps are emptied
				// and any url and name can be queued again.
				mRequestsById.clear();
				mRequestUrlPlusNameToId.clear();
			}
		}
	}
	
	/**
	 * Returns false when the id is not tracked, e.g. when the request already completed, failed or
	 * was cancelled. Otherwise it drops the request from both maps under the manager's lock and
	 * returns true, even when onlyIfPending leaves a started request running, untracked.
	 */
	public boolean cancelRequest(int requestId, boolean onlyIfPending, boolean deleteFileOnCancel) {
		
		Request request;
		synchronized (this) {
			request = mRequestsById.remove(requestId);
			if (request == null) {
				return false;
			}
			mRequestUrlPlusNameToId.remove(request.getUrl() + request.getName());
		}
		synchronized (request) {
			mExecutor.cancelRequest(requestId, false);
			// a pending request is simply marked as cancelled
			if (request.getRequestStatus() == Request.STATUS_WAITING) {
				request.changeStatus(Request.STATUS_CANCELLED);
			} else if (!onlyIfPending){
				try {
					request.cancel(deleteFileOnCancel);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return true;
		}
	}

	@Override
	public void onRequestStateChanged(final Request request, int newState) {
		switch (newState) {
			case Request.STATUS_CANCELLED:
				synchronized (this) {
					mRequestsById.remove(request.getId());
					mRequestUrlPlusNameToId.remove(request.getUrl() + request.getName());
				}
				
				// A quick check made without the lock; the map is checked again under the lock
				// before it is copied.
				if (!mStateChangeListeners.isEmpty()) {
					// With mOneThreadForCallbacks set, listeners run on mHandler's thread. Otherwise they
					// run on the thread that reported the state change.
					if (mOneThreadForCallbacks) {
						// The runnable reads the request's response and headers when it runs, not
						// when it is posted.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								List<IRequestStateChangeListener> list;
								synchronized (mStateChangeListeners) {
									if (mStateChangeListeners.isEmpty()) {
										return;
									}
									
									// The copy lets listeners register or unregister during
									// callbacks without changing the list being walked.
									list = new ArrayList<IRequestStateChangeListener>(mStateChangeListeners.values());
								}
								for (IRequestStateChangeListener listener: list) {
									// Each listener's exception is caught, so the remaining
									// listeners are still called.
									try {
										listener.onRequestError(request.getId(), RequestErrors.CANCELLED, "cancelled by user", request.getResponseBytes(), request.getResponseHeaders());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
					} else {
						List<IRequestStateChangeListener> list;
						synchronized (mStateChangeListeners) {
							if (mStateChangeListeners.isEmpty()) {
								return;
							}
							
							list = new ArrayList<IRequestStateChangeListener>(mStateChangeListeners.values());
						}
						for (IRequestStateChangeListener listener: list) {
							try {
								listener.onRequestError(request.getId(), RequestErrors.CANCELLED, "cancelled by user", request.getResponseBytes(), request.getResponseHeaders());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				break;
			// Same steps as the cancelled case, but the error code and message come from the
			// request.
			case Request.STATUS_ERROR:
				synchronized (this) {
					mRequestsById.remove(request.getId());
					mRequestUrlPlusNameToId.remove(request.getUrl() + request.getName());
				}
				
				if (!mStateChangeListeners.isEmpty()) {
					if (mOneThreadForCallbacks) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								List<IRequestStateChangeListener> list;
								synchronized (mStateChangeListeners) {
									if (mStateChangeListeners.isEmpty()) {
										return;
									}
									
									list = new ArrayList<IRequestStateChangeListener>(mStateChangeListeners.values());
								}
								for (IRequestStateChangeListener listener: list) {
									try {
										listener.onRequestError(request.getId(), request.getRequestError(), request.getRequestErrorMessage(), request.getResponseBytes(), request.getResponseHeaders());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
					} else {
						List<IRequestStateChangeListener> list;
						synchronized (mStateChangeListeners) {
							if (mStateChangeListeners.isEmpty()) {
								return;
							}
							
							list = new ArrayList<IRequestStateChangeListener>(mStateChangeListeners.values());
						}
						for (IRequestStateChangeListener listener: list) {
							try {
								listener.onRequestError(request.getId(), request.getRequestError(), request.getRequestErrorMessage(), request.getResponseBytes(), request.getResponseHeaders());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				break;
			case Request.STATUS_COMPLETE:
				synchronized (this) {
					mRequestsById.remove(request.getId());
					mRequestUrlPlusNameToId.remove(request.getUrl() + request.getName());
				}

				if (!mStateChangeListeners.isEmpty()) {
					if (mOneThreadForCallbacks) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								List<IRequestStateChangeListener> list;
								synchronized (mStateChangeListeners) {
									if (mStateChangeListeners.isEmpty()) {
										return;
									}
									
									list = new ArrayList<IRequestStateChangeListener>(mStateChangeListeners.values());
								}
								for (IRequestStateChangeListener listener: list) {
									try {
										listener.onRequestComplete(request.getId(), request.getResponseBytes(), request.getFilePath(), request.getResponseHeaders());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
					} else {
						List<IRequestStateChangeListener> list;
						synchronized (mStateChangeListeners) {
							if (mStateChangeListeners.isEmpty()) {
								return;
							}
							
							list = new ArrayList<IRequestStateChangeListener>(mStateChangeListeners.values());
						}
						for (IRequestStateChangeListener listener: list) {
							if (listener != null) {
								try {
									listener.onRequestComplete(request.getId(), request.getResponseBytes(), request.getFilePath(), request.getResponseHeaders());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				break;
			// Running is not terminal, so the request stays tracked and listeners only get
			// onRequestStarted.
			case Request.STATUS_RUNNING:
				if (!mStateChangeListeners.isEmpty()) {
					if (mOneThreadForCallbacks) {
						mHandler.post(new Runnable() {
							@Override
							public synchronized void run() {
								List<IRequestStateChangeListener> list;
								synchronized (mStateChangeListeners) {
									if (mStateChangeListeners.isEmpty()) {
										return;
									}
									
									list = new ArrayList<IRequestStateChangeListener>(mStateChangeListeners.values());
								}
								for (IRequestStateChangeListener listener: list) {
									try {
										listener.onRequestStarted(request.getId(), request.getFilePath());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
					} else {
						List<IRequestStateChangeListener> list;
						synchronized (mStateChangeListeners) {
							if (mStateChangeListeners.isEmpty()) {
								return;
							}
							
							list = new ArrayList<IRequestStateChangeListener>(mStateChangeListeners.values());
						}
						for (IRequestStateChangeListener listener: list) {
							try {
								listener.onRequestStarted(request.getId(), request.getFilePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public int onProgressChanged(int id, long now, long total) {
		// -1 means no listener chose a step. With no listeners the result is -1.
		int notifyStep = -1;
		List<IRequestProgressListener> list;
		synchronized (mProgressListeners) {
			if (mProgressListeners.isEmpty()) {
				return notifyStep;
			}
			
			list = new ArrayList<IRequestProgressListener>(mProgressListeners.values());
		}
		// the last listener returning a non-negative value wins
		for (IRequestProgressListener listener: list) {
			int step = listener.onProgressChanged(id, now, total);
			if (step > -1) {
				notifyStep = step;
			}
		}
		
		return notifyStep;
	}
	
	@Override
	public boolean onRedirectionPossible(int id, int statusCode, String url) {
		List<IRequestRedirectionListener> list;
		synchronized (mRedirectionListeners) {
			if (mRedirectionListeners.isEmpty()) {
				return true;
			}
			
			list = new ArrayList<IRequestRedirectionListener>(mRedirectionListeners.values());
			RQMLog.d(TAG, "there are " + list.size() + " redirection listeners");
		}
		
		for (IRequestRedirectionListener listener: list) {
			if (!listener.onRedirectionPossible(id, statusCode, url)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Synchronized like setCategoryHandler, so callers see the handler set most recently.
	 */
	public synchronized  RequestCategoryHandler getCurrentCategoryHandler(){
		return mCategoryHandler;
	}
	

}
