/*
 * Fetches a play token response from the "play/tsr" service and parses its lines into a
 * PlayTokenResult for a support Loader. onForceLoad registers this as a listener and sends the
 * request. Only callbacks whose id matches the stored requestId are handled, and those unregister
 * the listener again, as do abandon and reset. Results are posted through a Handler made in the
 * constructor, so they arrive on the creating thread's looper. A cached successful result is
 * reused, while an error result forces a reload.
 */
package com.cytavex.hss;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;

import java.util.HashMap;

public class PlayTokenLoader extends Loader<PlayTokenResult> implements HSSRequestListener
{
	private PlayTokenResult result = null;
	private HSSRequestManager requestManager = null;
	private Handler handler = null;
	
	private String token = null;
	private String deviceA = null;
	private String fid = null;
	private String romId = null;
	private Bundle extras = null;
	
	private int requestId = -1;
	
	/**
	 * With null deviceA and romId, the values come from HSSAuthentManager at load time.
	 */
	public PlayTokenLoader(Context context, String token, String fid)
	{
		this(context, token, fid, null, null);
	}
	
	/**
	 * With a fid, every load sends m=replay for that fid; without one, m=play.
	 */
	public PlayTokenLoader(Context context, String token, String fid, String deviceA, String romId)
	{
		super(context);
		
		this.requestManager = HSSAgent.getRequestManager();
		this.handler = new Handler();
		this.token = token;
		this.fid = fid;
		this.deviceA = deviceA;
		this.romId = romId;
	}
	
	public Bundle getArguments()
	{
		return extras;
	}
	
	@Override
	public void deliverResult(PlayTokenResult result)
	{
		// Once reset, the cached result is discarded. While merely stopped it is kept, though not
		// delivered.
		if (isReset())
		{ // An async query came in while the loader is stopped
			this.result = null;
			return;
		}

		if (isStarted())
		{
			super.deliverResult(result);
		}
	}
	
	@Override
	protected void onForceLoad() 
	{
		super.onForceLoad();
		
		requestManager.registerListener(this);
		
		HashMap<String, String> params = new HashMap<String, String>();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-Lgy-Hss-Rom-Id", HSSAuthentManager.getInstance().getDeviceInfo());
		params.put("delivery", "streaming");
		if(fid != null)
		{
			params.put("t", token);
			params.put("m", "replay");
			params.put("f", fid);
		}
		else
		{
			params.put("t", token);
			params.put("m", "play");
		}
		// Caller-supplied values take priority over the device's own identifiers.
		params.put("device-a", (deviceA != null) ? deviceA : HSSAuthentManager.getInstance().getHashedDeviceId());
		params.put("device-rom-id", (romId != null) ? romId : HSSAuthentManager.getInstance().getDeviceInfo());
		params.put("e", "play");
		requestId = requestManager.addServiceRequest("play", "play/tsr", null, params, headers, null);
	}
	
	@Override
	protected void onAbandon() {
		super.onAbandon();
		
		requestManager.unregisterListener(this);
	}

	@Override
	protected void onReset() {
		super.onReset();
		
		requestManager.unregisterListener(this);
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		
		// A cached success is delivered at once. A missing result, an error, or changed content
		// triggers a new request.
		if (result != null && result.error == null)
		{
			deliverResult(result);
		}

		if (takeContentChanged() || result == null || result.error != null)
		{
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
	}

	@Override
	public void onHSSRequestComplete(int requestId, byte[] receivedData, String filePath)
	{
		if(requestId == this.requestId)
		{
			// Cleared before the reset check, so a stale id never matches a later callback.
			this.requestId = -1;
			
			// make sure we're not reset since request is async
			if(isReset())
				return;
			
			PlayTokenResult result = new PlayTokenResult();
			try
			{
				String[] lines = new String(receivedData).split("\n");
				
				String url = null;
				String licenseUrl = null;
				String licenseCustomData = null;
				String fid = null;
				if(lines.length > 0 && "ok".equalsIgnoreCase(lines[0]))
				{
					if(lines.length > 1)
						url = lines[1];
				}
				else
				{
					int code = 0;
					String message = null;
					// "E42" gives code 42, "E0" gives -1, and "Ex" fails to parse and gives 0. A
					// first line not starting with 'E' keeps code 0 and becomes the message.
					if(lines.length > 0 && lines[0].startsWith("E"))
					{
						try
						{
							code = Integer.parseInt(lines[0].substring(1), 10);
							// a zero code is reported as unknown
							if(code == 0)
								code = -1;
						}
						catch(Exception e)
						{
							code = 0;
						}
					}
					if(lines.length > 0)
						message = lines[0];
					else
						message = "empty response";
					result.error = new HSSError(HSSError.SERVER_ERROR, code, message);
				}
				// License fields and fid are parsed even when the first line reports an error.
				if(lines.length > 4)
					licenseUrl = lines[4];
				if(lines.length > 5)
					licenseCustomData = lines[5];
				if(lines.length > 7)
					fid = lines[7];
				
				result.url = url;
				result.licenseUrl = licenseUrl;
				result.licenseCustomData = licenseCustomData;
				result.fid = fid;
				result.token = token;
			}
			catch(Exception e)
			{
				result.error = new HSSError(HSSError.SERVER_ERROR, 0, "error parsing response");
				result.token = token;
			}

			this.result = result;
			// Posted so that delivery happens on the handler's thread, not the request callback's
			// thread.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					deliverResult(PlayTokenLoader.this.result);
				}
			});
			
			requestManager.unregisterListener(this);
		}
	}

	@Override
	public void onHSSRequestError(int requestId, HSSError hssError)
	{
		if(requestId == this.requestId)
		{
			this.requestId = -1;
			
			// make sure we're not reset since request is async
			if(isReset())
				return;
			
			PlayTokenResult result = new PlayTokenResult();
			result.error = hssError;

			this.result = result;
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					deliverResult(PlayTokenLoader.this.result);
				}
			});
			
			requestManager.unregisterListener(this);
		}
	}

}
