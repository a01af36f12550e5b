/*
 * Keeps stat lines as URL-encoded query strings, saves them to a file in the app's files
 * directory, and uploads the whole buffer in one POST to a stats endpoint through RequestManager.
 * statsLog holds the unsent lines. pendingStats collects lines added while an upload is in flight,
 * and pendingRequestId marks that upload. Saving and flushing run on a private looper thread
 * through handler messages. When the upload succeeds, statsLog is replaced by the lines added
 * meanwhile. When it fails, those lines are appended back, so nothing is lost.
 */
package com.cytavex.hss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages stats logging and delivery automatically. You just have to add lines.
 */
public class HSSStatsManager implements ConnectionChangeReceiver.ConnectionChangeListener, IRequestStateChangeListener
{
	/**
	 * Set once by init; getInstance returns null until then.
	 */
	protected static HSSStatsManager sInstance = null;
		
	/**
	 * Lines are joined with '\n'. pendingStats is non-null only while flushStats has an upload in
	 * flight.
	 */
	private StringBuffer statsLog = null;
	private StringBuffer pendingStats = null;
	HSSConnectionManager connectionManager = null;
	private Thread statsThread = null;
	private Handler handler = null;
	private long lastSaveTime = 0;
	private long lastSendTime = 0;
	// store id of the sending request
	private int pendingRequestId = -1;
	
	/**
	 * The default level is read once, at construction.
	 */
	private int defaultLevel = HSSAgent.getStatsLevel();
	private int configuredLevel = -1;
	private String statsUrl = null;
	
	private Context context = null;
	private RequestManager requestManager = null;
	private HSSAgent agent = null;
	
	protected HSSStatsManager(Context context, HSSAgent agent)
	{
		this.connectionManager = HSSConnectionManager.getInstance();
		this.requestManager = RequestManager.getInstance();
		this.pendingRequestId = -1;
		this.context = context;
		this.agent = agent;
		
		// Message 432 runs saveLogs and 434 runs flushStats, both on this thread rather than the
		// caller's.
		statsThread = new Thread("HSSStatsThread")
		{
			@Override public final void run()
			{
				Looper.prepare();
				handler = new Handler()
				{
					@Override public final void handleMessage(Message msg)
					{
						switch(msg.what)
						{
						case 432:
							saveLogs();
							break;
						case 434:
							// Offline flushes are dropped here; onNewBearerCode schedules another
							// attempt when connectivity changes.
							if(connectionManager.isConnected())
								flushStats();
							break;
						}
					}
				};
				synchronized(statsThread)
				{
					statsThread.notify();
				}
				Looper.loop();
			}
		};
		
		statsThread.setDaemon(true);
		// The thread is started while this lock is held, so it cannot reach notify before wait
		// releases the lock. The constructor therefore wakes only after handler exists.
		synchronized(statsThread)
		{
			statsThread.start();
			try
			{
				statsThread.wait();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
				
		// This must follow handler creation, because scheduleFlush does nothing while handler is
		// null.
		loadLogs();
		
		ConnectionChangeReceiver.getInstance().registerListener(this);
	}
		
	static void init(Context context, HSSAgent agent)
	{
		// Later calls keep the first context and agent.
		if(sInstance == null)
			sInstance = new HSSStatsManager(context, agent);
	}
		
	static HSSStatsManager getInstance()
	{
		return sInstance;
	}
	
	/**
	 * Loads logs from disk
	 */
	private synchronized void loadLogs()
	{
		String fileName = context.getFilesDir().getAbsolutePath() + "/hss_logs";
		if(null == statsLog)
			statsLog = new StringBuffer();
		try
		{
			if(FileUtils.exists(fileName))
			{
				byte[] content = FileUtils.getFile(fileName);
				// File content is appended to statsLog and decoded with the platform default
				// charset.
				statsLog.append(new String(content));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		scheduleFlush();
	}
	
	/**
	 * Saves logs to disk (called after each line added)
	 */
	final synchronized void saveLogs()
	{
		try
		{
			String fileName = context.getFilesDir().getAbsolutePath() + "/hss_logs";
			// Works on a copy, so lines being uploaded and newer pending lines both reach the file
			// without merging pendingStats into statsLog. After a restart, every line not
			// confirmed as sent is reloaded.
			StringBuffer toSave = new StringBuffer(statsLog.toString());
			if(pendingStats != null)
				appendLine(toSave, pendingStats.toString());
			FileUtils.saveFile(fileName, toSave.toString().getBytes());
			lastSaveTime = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private String getStatsUrl()
	{
		String ret = null;
		// Otherwise the URL is built from the host of the HSS URL and the service id. Any
		// exception, such as a malformed URL, leaves null, and flushStats then retries later.
		if (!TextUtils.isEmpty(statsUrl)) {
			ret = statsUrl;
		} else {
			try {
				String hssUrl = HSSAgent.getHssUrl();
				URL url = new URL(hssUrl);
				String statsHost = url.getHost();
                String serviceId = HSSAgent.getHssServiceId();
                ret = String.format("https://%s/stat/clear?e=stat&m=set&s=%s", statsHost, serviceId);
			} catch (Exception e) {
			}
		}
		return ret;
	}
	
	/**
	 * Sends the pending logs to server
	 */
	synchronized final void flushStats()
	{
		if((null == statsLog) || (0 == statsLog.length()))
			return;
		
		// Only one upload runs at a time.
		if(pendingRequestId < 0 && getStatsUrl() != null)
		{
			// A fresh buffer receives lines added during the upload, while the snapshot of
			// statsLog is what gets sent.
			pendingStats = new StringBuffer();
			requestManager.registerStateChangeListener(this);
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("X-Lgy-Hss-Sdk-Version", "4.8.90(dede0fc)");
            pendingRequestId = requestManager.addRequest("stats", 
            		getStatsUrl(), 
            		1,
            		statsLog.toString().getBytes(),
                    0,
                    headers);
		}
		else
		{
			if(null != handler)
			{
				// Removing first keeps at most one queued flush; while a request is in flight or
				// no URL exists, the flush is retried every 2000 ms.
				handler.removeMessages(434);
				handler.sendEmptyMessageDelayed(434, 2000);
			}
		}
	}
	
	private void scheduleFlush()
	{
		if(null != handler)
		{
			// Coalesces bursts of added lines into a single immediate flush.
			handler.removeMessages(434);
			handler.sendEmptyMessage(434);
		}
	}
	
	/**
	 * Example: sb "a=1" and line "b=2" give "a=1\nb=2"; an empty sb gives "b=2"; a null or empty
	 * line leaves sb unchanged.
	 */
	private static void appendLine(StringBuffer sb, String line)
	{
		if(!TextUtils.isEmpty(line))
		{
			if(sb.length() > 0)
			{
				sb.append('\n');
			}
			sb.append(line);
		}
	}
	
	/**
	 * Returns null when params is null or empty or there is no authentication manager; appendLine
	 * then skips the line.
	 */
	private String buildQuery(Map<String, String> params, int level)
	{
		String ret = null;
		
		if((null != params) && (0 != params.size()) && (null != HSSAuthentManager.getInstance()))
		{
			StringBuffer sb = new StringBuffer();
			// The copy leaves the caller's map untouched, and SDK keys overwrite caller keys of
			// the same name.
			HashMap<String, String> dest = new HashMap<String, String>(params);
			dest.put("lgy-level", String.valueOf(level));
			try
			{
				// Seconds, not milliseconds: 12345678 ms becomes "12345". On any exception the key
				// is left out.
				dest.put("lgy-timestamp", String.valueOf(HSSClockManager.getInstance().getSecureTimeMillis() / 1000));
			}
			catch(Exception e)
			{
				
			}
			if(HSSAuthentManager.getInstance().getDeviceInfo() != null)
			{
				dest.put("rom-id", HSSAuthentManager.getInstance().getDeviceInfo());
			}
			if(HSSAuthentManager.getInstance() != null && HSSAuthentManager.getInstance().getHashedDeviceId() != null)
			{
				dest.put("device-a", HSSAuthentManager.getInstance().getHashedDeviceId());
			}
			if (!TextUtils.isEmpty(HSSAgent.getHssServiceId())) {
				dest.put("s", HSSAgent.getHssServiceId());
			}
			dest.put("v", "4.8.90(dede0fc)");
			// HashMap iteration order is unspecified, so key order within a line is not fixed.
			for(String key : dest.keySet())
			{
				if(sb.length() > 0)
				{
					sb.append('&');
				}
				// The one-argument encode uses the platform default charset and turns spaces into
				// '+'.
				sb.append(URLEncoder.encode(key));
				sb.append('=');
				sb.append(URLEncoder.encode(dest.get(key)));
			}
			ret = sb.toString();
		}
		
		return ret;
	}
	
	/**
	 * Adds a line of log to stats file on device
	 * @param level corresponding log level
	 * @param params parameters to log
	 */
	public void addLineToStats(int level, Map<String, String> params)
	{
		try
		{
			String line = buildQuery(params, level);
			// The threshold is the larger of the default and configured levels. With default 2 and
			// configured -1, level 1 is kept and level 3 is ignored.
			int maxLevel = defaultLevel;
			if(configuredLevel > maxLevel)
				maxLevel = configuredLevel;
			
			StringBuffer toUse = null;
			if(level <= maxLevel)
			{
				HSSLog.d("HSSStatsManager", "adding line of stat : " + line);
				// make sure we don't update the same buffer the request thread in the meantime
				synchronized (this)
				{
					// During an upload, new lines go to pendingStats, so statsLog keeps matching
					// what was sent.
					if(pendingRequestId >= 0 && pendingStats != null)
						toUse = pendingStats;
					else
						toUse = statsLog;
					if(null == toUse)
					{
						HSSLog.e("HSSStatsManager", "toUse is null !!");
						return;
					}
					
					// append line to current stats (synchronized)
					appendLine(toUse, line);
				}
				// save logs to file
				saveLogs();
				// process update after adding new line
				scheduleFlush();
			}
			else
			{
				HSSLog.w("HSSStatsManager", "ignoring line of stat : " + line);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestStarted(int requestId, String filePath)
	{
	}

	@Override
	public void onRequestComplete(int requestId, byte[] receivedData,
			String filePath, Header[] headers)
	{
		// Callbacks for requests other than the current upload are ignored.
		if(requestId == pendingRequestId)
		{
			try
			{
				// Success only when the first response line is "ok", compared case-insensitively.
				String[] response = new String(receivedData).split("\n");
				if(response.length > 0 && response[0].equalsIgnoreCase("ok"))
				{
					HSSLog.d("HSSStatsManager", "request stat success");
					// remove stats only when they were sent successfully
					synchronized (this)
					{
						// The sent lines are dropped, and the lines added during the upload become
						// the new log.
						statsLog = pendingStats;
						pendingStats = null;
					}
					saveLogs();
					lastSendTime = System.currentTimeMillis();
				}
				else
				{
					HSSLog.e("HSSStatsManager", "request stat error");
					// in case of error, just add pending stats to main buffer
					synchronized (this)
					{
						// Pending lines go after the unsent ones, so order is kept.
						appendLine(statsLog, pendingStats.toString());
						pendingStats = null;
					}
					saveLogs();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// in case of error, just add pending stats to main buffer
				synchronized (this)
				{
					appendLine(statsLog, pendingStats.toString());
					pendingStats = null;
				}
				saveLogs();
			}
			
			// Cleared last, which lets the next flush start a new upload.
			pendingRequestId = -1;
		}
	}

	@Override
	public void onRequestError(int requestId, RequestErrors error,
			String errorDescription, byte[] receivedData, Header[] headers)
	{
		if(requestId == pendingRequestId)
		{
			HSSLog.e("HSSStatsManager", "request stat in error");
			// in case of error, just add pending stats to main buffer
			synchronized (this)
			{
				appendLine(statsLog, pendingStats.toString());
				pendingStats = null;
			}
			pendingRequestId = -1;
			saveLogs();
		}
	}

	@Override
	public void onNewBearerCode(int newBearerCode)
	{
		// Any connectivity change triggers an immediate flush attempt.
		scheduleFlush();
	}
}
