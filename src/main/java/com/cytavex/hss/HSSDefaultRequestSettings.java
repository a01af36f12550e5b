/*
 * Request settings that keep HTTP cookies in a BasicCookieStore, saved as a Java-serialized object
 * inside an encrypted file managed by CryptoManager. The constructor restores the store from that
 * file and falls back to an empty store, while saveCookies writes the whole store back after the
 * superclass has saved. The class also turns on the cookie store, makes existing files be
 * overwritten, and lets callers choose whether response data stays in memory.
 */
package com.cytavex.hss;

import android.content.Context;

import ch.boye.httpclientandroidlib.impl.client.BasicCookieStore;

import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;
import com.cytavex.tools.security.CryptoManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * HSS implementation of RequestSettings
 *
 */
public class HSSDefaultRequestSettings extends DefaultRequestSettingsHandler {

	public final static String COOKIE_FILE = "hss_default_cookies";

    /**
     * Read by keepDataInMemory; starts as true until setKeepInMemory changes it.
     */
    private boolean keepInMemory = true;
    
	private CryptoManager cryptoManager = null;

	
	/**
	 * Create a Default Request Settings Handler
	 * @param ctx a context object
	 * @param certificateFile the id of the certificate file that should be in the raw folder
	 */
	public HSSDefaultRequestSettings(Context ctx, int certificateFile) {
		super(ctx, certificateFile);
		
		cryptoManager = CryptoManager.getInstance();
		
        mBasicCookieStore = new BasicCookieStore();
        
		if(cryptoManager.hasEncryptedFile(COOKIE_FILE)) {
			
			ByteArrayInputStream bis = null;
			ObjectInputStream serializer = null;
			try {
				// The first load passes false as the second argument; any failure here, including
				// a deserialization error or a failed cast, leads to a second try that passes
				// true.
				bis = new ByteArrayInputStream(cryptoManager.loadFile(COOKIE_FILE, false));
				serializer = new ObjectInputStream(bis);
				mBasicCookieStore = (BasicCookieStore)serializer.readObject();
			} catch(Exception e) {
				e.printStackTrace();
				try {
					bis = new ByteArrayInputStream(cryptoManager.loadFile(COOKIE_FILE, true));
	                serializer = new ObjectInputStream(bis);
	                mBasicCookieStore = (BasicCookieStore)serializer.readObject();
				} catch(Exception e2) {
					e2.printStackTrace();
					// When both loads fail, an empty store is used so requests can still run; the
					// stored file is left in place.
					mBasicCookieStore = new BasicCookieStore();
				}
			} finally {
				// Both streams are closed whichever path was taken, and each close failure is only
				// logged.
				if(bis !=null)
					try { bis.close(); } catch (Exception e) { e.printStackTrace(); }
				if(serializer!=null)
					try { serializer.close(); } catch (Exception e) { e.printStackTrace(); }
			}
		} else {
			mBasicCookieStore = new BasicCookieStore();
		}
	}

	@Override
	public synchronized void saveCookies() {
		// Synchronized so that two saves cannot serialize the store at the same time.
		super.saveCookies();

        ByteArrayOutputStream bos = null;
        ObjectOutputStream serializer = null;
        try
        {
                bos = new ByteArrayOutputStream();
                serializer = new ObjectOutputStream(bos);
                serializer.writeObject(mBasicCookieStore);
                serializer.flush();
                // Each save replaces the file with a full snapshot of the store; if it fails, the
                // error is only printed and the call returns normally.
                cryptoManager.saveFile(bos.toByteArray(), COOKIE_FILE);
                
                serializer.close();
                
        }
        catch(Exception e)
        {
                e.printStackTrace();
        }
        finally
        {
        		if(serializer!=null)
        			try { serializer.close(); } catch (Exception e) { e.printStackTrace(); }
        		
                if(bos!=null)
                    try {
                            bos.close();
                    } catch (IOException e) {
                            e.printStackTrace();
                    }
        }
	}

	@Override
	public boolean useCookieStore() {
		return true;
	}
	
	@Override
	public String getDataDirPath() {
		return ""; 
	}

	@Override
	public RequestFilePolicies getExistingFilePolicy() {
		return RequestFilePolicies.OVERRIDE;
	}
	
	public void setKeepInMemory(boolean keepInMemory) {
		this.keepInMemory = keepInMemory;
	}
	
	@Override
	public boolean keepDataInMemory() {
		return this.keepInMemory;
	}
}
