/*
 * Reports which products each client runs on this device to a check-in service, one request at a
 * time. reportUsage keeps one record per client and product and queues a delayed Handler message.
 * The Handler calls sendChekinForClient, which gathers the client's unsent records and builds a
 * GET URL from a Wi-Fi MAC device id, a ROM description and product data, then runs it on a worker
 * thread. The shared mSending flag postpones work while a request is in flight. Success marks the
 * client's records sent, failures retry a minute later, and a "not ok" reply ends the process.
 */
package com.cytavex.player;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CheckinManager {
	private static final String TAG = "CheckinManager";
	/**
	 * Products a client can report. nameForProduct maps each one to the name sent in the request,
	 * and sendChekinForClient visits them in a fixed order.
	 */
	public enum LgyProduct {
		LGY_PLAYER,
		LGY_DRM,
		LGY_SDRM_PLAYER,
		LGY_HSS
	};
	
	private static CheckinManager sInstance = null;
		
	/**
	 * The base address already holds a query string, so every further parameter is appended
	 * starting with &.
	 */
	private static final String CHECKIN_URL = "https://time.checkin-service.example/checkin?e=checkin";
	
	private Context mContext = null;
	
	/**
	 * Maps a client string to its products, then each product to its record, so there is at most
	 * one record per product per client. It is read and written under the instance lock.
	 */
	private HashMap<String, HashMap<LgyProduct, ProductCheckin>> mClients = 
		new HashMap<String, HashMap<LgyProduct,ProductCheckin>>();
	
	/**
	 * One product's registration: the values to send, plus sent, set after a successful request,
	 * and blocked, copied from the response.
	 */
	public class ProductCheckin {
		public LgyProduct product;
		public String productName; //product checked
		public String version;
		public String build;
		public String client;
		public String theA;
		public boolean sent;
		public boolean blocked;
		public boolean drm;
	}
	
	private static final int MSG_SCHEDULE_CHECKIN = 1;
	private static final int MSG_SEND_CHECKIN = 2;
	/**
	 * One minute in milliseconds, used for every delayed report, request and retry.
	 */
	private static final int DELAY_CHECKIN = 60000;
	/**
	 * Set from the moment a request is prepared until the worker thread finishes. While it is set,
	 * new reports and requests are postponed instead of run, so only one request is in flight.
	 */
	private boolean mSending = false;
	/**
	 * The client of the request in flight. The worker thread reads it to mark records and to queue
	 * retries.
	 */
	private String mCurrentClient = null;
	/**
	 * Created with no Looper argument, so it runs on the Looper of the thread that first calls
	 * getInstance. That thread must have a Looper.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_SCHEDULE_CHECKIN: {
					//a checkin request is in progress, report this player later
					if(mSending) {
						removeMessages(MSG_SCHEDULE_CHECKIN);
						// Re-queues the same record after one minute. Removing pending reports
						// first keeps only one of them.
						Message m = obtainMessage(MSG_SCHEDULE_CHECKIN, msg.obj);
						sendMessageDelayed(m, DELAY_CHECKIN);
					} else {//nobody sending checkin request, send player's checkin now
						ProductCheckin p = (ProductCheckin) msg.obj;
						reportUsage(p.client, p.product, p.version, p.build, p.theA, p.drm);
					}
					break;
				}
				case MSG_SEND_CHECKIN: {
					// The message object is the client string given when the request was queued.
					sendChekinForClient((String)msg.obj);
					break;
				}
			}
		}
		
	};
			
	private CheckinManager(Context context) {
		// Keeping only the application context avoids holding the caller's context for the life of
		// the singleton.
		mContext = context.getApplicationContext();
	}
	/**
	 * Lazily creates the single instance. Later calls ignore their context argument.
	 */
	public static CheckinManager getInstance(Context context) {
		if(sInstance == null)
			sInstance = new CheckinManager(context);
		return sInstance;
	}
		
	public void reportUsage(String client, LgyProduct product, String version, String build, String theA, boolean withDrm) {
		synchronized(this) {
			HashMap<LgyProduct, ProductCheckin> products = mClients.get(client);
			if(products == null) {
				products = new HashMap<LgyProduct, CheckinManager.ProductCheckin>();
				mClients.put(client, products);
			}
			if(mSending) {//a checkin is being sent, don't modify the clients table,
						//report this player again later
				ProductCheckin p = new ProductCheckin();
				p.client = client;
				p.product = product;
				p.version = version;
				p.build = build;
				p.theA = theA;
				p.productName = nameForProduct(product);
				p.drm = withDrm;
				Message m = mHandler.obtainMessage(MSG_SCHEDULE_CHECKIN, p);
				mHandler.removeMessages(MSG_SCHEDULE_CHECKIN); //only the latest delayed report is kept
				mHandler.sendMessageDelayed(m, DELAY_CHECKIN);
			} else {//not waiting for something to be sent, you can update clients table
				ProductCheckin p = products.get(product);
				
				//an hss product is registered again when its drm mode changes
				if(p == null
						|| (p.product == LgyProduct.LGY_HSS && p.drm != withDrm)) { 
					p = new ProductCheckin();
					p.product = product;
					p.productName = nameForProduct(product);
					p.version = version;
					p.build = build;
					p.theA = theA;
					p.drm = withDrm;
					products.put(product, p);
				} else {
					if(mustCheckinForClient(client)) {
						//schedule the request
						mHandler.removeMessages(MSG_SEND_CHECKIN, client);
						Message m = mHandler.obtainMessage(MSG_SEND_CHECKIN, client);
						mHandler.sendMessageDelayed(m, DELAY_CHECKIN);
					}
				}
				
				//always (re)schedule the checkin for this client
				mHandler.removeMessages(MSG_SEND_CHECKIN, client);
				Message m = mHandler.obtainMessage(MSG_SEND_CHECKIN, client);
				mHandler.sendMessageDelayed(m, DELAY_CHECKIN);
			}
		}
	}
	/**
	 * Returns true when the client has at least one record not yet sent. Returns false for an
	 * unknown client.
	 */
	private boolean mustCheckinForClient(String client) {
		HashMap<LgyProduct, ProductCheckin> products; 
		synchronized(this) {
			products = mClients.get(client);
			if(products != null) {
				for(ProductCheckin checkin : products.values()) {
					if(!checkin.sent)
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the name sent as the product parameter. The default branch returns null, but each of
	 * the four constants has its own case.
	 */
	private String nameForProduct(LgyProduct product) {
		String name = null;
		switch(product) {
			case LGY_DRM: name = "lgydrm"; break;
			case LGY_HSS: name = "lgyhss"; break;
			case LGY_PLAYER: name = "lgyplayer"; break;
			case LGY_SDRM_PLAYER: name = "lgysdrmplayer"; break;
			default:
				break;
		}
		return name;
	}
	/**
	 * Runs on the handler thread and drops unknown clients. If a request is already in flight, the
	 * call is re-queued without removing other queued messages.
	 */
	private void sendChekinForClient(String client) {
		synchronized(this) {
			HashMap<LgyProduct, ProductCheckin> products = mClients.get(client);
			if(products != null) {
				if(mSending) {
					Message m = mHandler.obtainMessage(MSG_SEND_CHECKIN, client);
					mHandler.sendMessageDelayed(m, DELAY_CHECKIN);
					return;
				}
				// Set under the lock before any early return, so a report arriving now is
				// postponed. Every exit path below must clear it or leave it to the worker thread.
				mSending = true;
				//collect the products which haven't been checked in yet
				ArrayList<ProductCheckin> toCheck = new ArrayList<ProductCheckin>();
				//add main client first
				ProductCheckin checkin = products.get(LgyProduct.LGY_HSS);
				if(checkin != null && !checkin.sent) {
					toCheck.add(checkin);
				}
				checkin = products.get(LgyProduct.LGY_SDRM_PLAYER);
				if(checkin != null && !checkin.sent) {
					toCheck.add(checkin);
				}
				checkin = products.get(LgyProduct.LGY_DRM);
				if(checkin != null && !checkin.sent) {
					toCheck.add(checkin);
				}
				checkin = products.get(LgyProduct.LGY_PLAYER);
				if(checkin != null && !checkin.sent) {
					toCheck.add(checkin);
				}
				// Every record is already sent, so there is nothing to request.
				if(toCheck.size() == 0) {
					mSending = false; //already checked-in
					return;
				}
				String deviceId = getMac();

				String imei = null;

				//the imei is never sent
				boolean withImei = false;
				if(deviceId != null || withImei) {
					// The first product fills the main parameters, and any other products are
					// listed in includes.
					ProductCheckin first = toCheck.get(0); //main processus to check
					
					//format checkin url
					final StringBuilder sb = new StringBuilder(CHECKIN_URL);
					if(deviceId != null)
						sb.append(String.format("&device-id=%s", deviceId));
					if(withImei)
						sb.append(String.format("&device-imei=%s", imei));
					sb.append(String.format("&rom-id=%s", getRomId()));
					sb.append(String.format("&service-id=%s", URLEncoder.encode(client)));
					sb.append(String.format("&product=%s", first.productName));
					sb.append(String.format("&version=%s", URLEncoder.encode(first.version)));
					sb.append(String.format("&build=%s", URLEncoder.encode(first.build)));
					// Seconds since the epoch: 12345678 ms gives 12345.
					sb.append(String.format("&stamp=%d", System.currentTimeMillis() / 1000));
					sb.append(String.format("&activation=%s", first.drm ? "drm" : "default"));
					if(first.theA != null && first.theA.length() > 0)
						sb.append(String.format("&a=%s", URLEncoder.encode(first.theA)));
					if(toCheck.size() > 1) {
						String includes = formatIncludes(toCheck);
						sb.append(String.format("&includes=%s", URLEncoder.encode(includes)));
					}
					// Stored for the worker thread, which reads this field and not the local
					// client.
					mCurrentClient = client;
	
					// The request runs on its own thread, off the handler thread. The lock is
					// released as soon as this method returns.
					new Thread() {
						public void run() {
							InputStream is = null;
							try {
								URL url = new URL(sb.toString());
								URLConnection conn = url.openConnection();
								conn.connect();
								if(conn instanceof HttpURLConnection) {
									HttpURLConnection httpConn = (HttpURLConnection) conn;
									// Any status other than 200 clears the flag and retries the
									// same client a minute later.
									if(httpConn.getResponseCode() != 200) {
										mSending = false;
										Message m = mHandler.obtainMessage(MSG_SEND_CHECKIN, mCurrentClient);
										mHandler.sendMessageDelayed(m, DELAY_CHECKIN);
										return;
									}
								}
								is = conn.getInputStream();
								// Reads the whole body in 64-byte chunks until read stops
								// returning data.
								byte[] buffer = new byte[64];
								ByteArrayOutputStream output = new ByteArrayOutputStream();
								int n;
								while((n = is.read(buffer)) > 0)
								  output.write(buffer, 0, n);
								
								String checkinResponse = new String(output.toString());
								boolean blocked = false;
								// A body equal to "not ok", in any letter case, ends the whole
								// process before any record is marked.
								if(checkinResponse != null && checkinResponse.equalsIgnoreCase("not ok")) {
									blocked = true;
									System.exit(0);
								}
								synchronized (CheckinManager.this) {
									HashMap<LgyProduct, ProductCheckin> products = mClients
											.get(mCurrentClient);
									if (products != null) {
										// Marks every record the client has as sent, including any
										// added after the URL was built.
										for (ProductCheckin p : products.values()) {
											p.sent = true;
											p.blocked = blocked;
										}
									}
								}
								mSending = false;
							} catch(Exception e) {
								mSending = false;
								Message m = mHandler.obtainMessage(MSG_SEND_CHECKIN, mCurrentClient);
								mHandler.sendMessageDelayed(m, DELAY_CHECKIN);
							} finally {
								if(is != null) {
									try {
										is.close();
									} catch (Exception e2) {
									}
								}
							}
						}
					}.start();
				} else {//can't get mac address now, try later
					mSending = false;
					Message m = mHandler.obtainMessage(MSG_SEND_CHECKIN, client);
					// Removes every queued request for all clients before posting this retry. The
					// retry survives because it is posted after the removal.
					mHandler.removeMessages(MSG_SEND_CHECKIN);
					mHandler.sendMessageDelayed(m, DELAY_CHECKIN);
				}
			}
		}
	}
	
	/**
	 * Joins every product after the first as name:version:build, separated by semicolons. For HSS,
	 * DRM and PLAYER this gives "lgydrm:v:b;lgyplayer:v:b", and the caller encodes the whole
	 * string.
	 */
	private String formatIncludes(ArrayList<ProductCheckin> toCheck) {
		final StringBuilder sb = new StringBuilder();
		for(int i = 1; i < toCheck.size(); i++) {
			if(i > 1)
				sb.append(';');
			ProductCheckin p = toCheck.get(i);
			sb.append(String.format("%s:%s:%s", p.productName, p.version, p.build));
		}
		return sb.toString();
	}
	/**
	 * Returns the Wi-Fi MAC address and writes it to the file mac in the cache directory. With no
	 * Wi-Fi info it returns the cached text, or null if the file cannot be read.
	 */
	private String getMac() {
		WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = (WifiInfo)manager.getConnectionInfo();
		String deviceId = null;
		if(wifiInfo != null) {
			deviceId = wifiInfo.getMacAddress();
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(mContext.getCacheDir().getPath() + "/mac");
				output.write(deviceId.getBytes());
			} catch(Exception e) {
				e.printStackTrace();
			}finally {
				if(output != null) {
					try {
						output.close();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else { //try to get previously stored value
			FileInputStream is = null;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int n;
			try {
				is = new FileInputStream(mContext.getCacheDir().getPath() + "/mac");
				byte[] buffer = new byte[64];
				while((n = is.read(buffer)) > 0)
					output.write(buffer, 0, n);
				deviceId = new String(output.toByteArray());
			}catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return deviceId;
	}

/**
 * Follows the same pattern as getMac, using the telephony device id and a cache file named imei.
 */
private String getIMEI() {
	TelephonyManager telMan = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
	if (telMan.getDeviceId() != null) {
			imei = telMan.getDeviceId();
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(mContext.getCacheDir().getPath()
							+ "/imei");
				output.write(imei.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	} else {
		FileInputStream is = null;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int n;
		try {
			is = new FileInputStream(mContext.getCacheDir().getPath() + "/imei");
			byte[] buffer = new byte[64];
			while ((n = is.read(buffer)) > 0)
				output.write(buffer, 0, n);
				imei = new String(output.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	return imei;
}
	
	/**
	 * Builds the ROM id from slash-separated fields: manufacturer, model, the word Android,
	 * release, incremental build, the CpuInfo text and 0x0.
	 */
	private String getRomId() {
		CpuInfo cpu = new CpuInfo();		
		return Build.MANUFACTURER + "/" + Build.MODEL + "/" + "Android" +"/" + Build.VERSION.RELEASE +"/"
				+ Build.VERSION.INCREMENTAL + "/" + cpu.toString() + "/" + "0x0"; 
	}
}
