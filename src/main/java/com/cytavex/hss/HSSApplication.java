/*
 * Application base that starts the agent only in the process whose name equals the package name.
 * It takes the license bytes from the subclass, or from the application.key asset when the
 * subclass returns null. It then passes them, with the subclass's params and security handler, to
 * HSSAgent.initialize and reports the result through the abstract callbacks.
 */
package com.cytavex.hss;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;

import com.cytavex.hss.handlers.HSSSecurityHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class HSSApplication extends Application {

	private boolean mainProcess = false;

	@Override
	public void onCreate() {
		super.onCreate();

		//only load hss for the main process
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// If the list is null, or no entry matches this pid and package name, mainProcess stays
		// false and initialization is skipped.
		List<RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
		if (runningAppProcesses != null) {
			for (RunningAppProcessInfo next : runningAppProcesses) {
				if (next.pid == android.os.Process.myPid() && next.processName.equals(this.getPackageName())) {
					mainProcess = true;
					break;
				}
			}
		}
		if(mainProcess) {
			//get from api or asset file
			byte[] license=getLicense();
			// The asset is read in 128-byte chunks until read returns 0 or -1. If opening or
			// reading fails, the exception is ignored and license stays null, so initialize then
			// returns false.
			if(license==null)
			{				
				InputStream fis = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[128];
				try {
					fis = getAssets().open("application.key");
					while (true) {
						int len = fis.read(buffer);
						if (len <= 0) {
							break;
						}
						baos.write(buffer, 0, len);
					}
					license = baos.toByteArray();

				} catch (Exception e) {

				}
				finally{
					try {
						if (fis != null)
							fis.close();
					} catch (Exception e) {

					}
					try {
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();						
					}
				}
			}

			//load it...
			if (HSSAgent.initialize(this, getHSSParams(), getHSSSecurityHandler(), license)) {
				onHSSInitialized();
			} else {
				onHSSInitializeFailed(HSSAgent.getInitializeFailedReason());
			}
		}
	}

	public abstract HSSParams getHSSParams();

	public abstract HSSSecurityHandler getHSSSecurityHandler();

	public void hintOnListeningToDownloads(boolean listening){};


	public abstract byte[] getLicense();

	public abstract void onHSSInitialized();


	public abstract void onHSSInitializeFailed(int hssFailedReason);

	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
