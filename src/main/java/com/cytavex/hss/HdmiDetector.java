/*
 * Decides whether a device's HDMI or TV-out link is in use by probing several device-specific
 * mechanisms: reflected platform classes, hidden system properties and sysfs switch files. The
 * private constructor runs the probes once and records in hdmiType which mechanism answered. It
 * keeps any reflected class and instance in outputClass and outputInstance. getInstance hands out
 * one shared detector, so the probing happens only on first use. isHdmiConnected calls four
 * private queries, each switching on hdmiType, and reports a link when either the
 * enabled-and-attached pair or the active-and-cable pair holds.
 */
package com.cytavex.hss;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class HdmiDetector implements ServiceConnection {
	private static HdmiDetector instance = null;

	/**
	 * -1 means no probe succeeded; every query then falls through to its final false.
	 */
	private int hdmiType = -1;

	/**
	 * Reflected output class and its no-arg instance, set only by the class-loading probes; the
	 * property and file probes leave them as they were.
	 */
	private Class outputClass = null;
	private Class fallbackClass = null;

	private Object outputInstance = null;

	// constants
	private static final int TYPE_LG = 0;
	private static final int TYPE_SONY = 1;
	private static final int TYPE_MOTOROLA = 2;
	private static final int TYPE_ARCHOS = 3;
	private static final int TYPE_HTC = 4;
	private static final int TYPE_GOOGLE = 5;
	private static final int TYPE_TVOUT = 6;
	
	/**
	 * Runs every probe in sequence without stopping at the first hit, and each success overwrites
	 * hdmiType, so the last matching probe wins. For example, if the sysfs hdmi state file exists
	 * and the archos.tvOutState property is non-empty, the type ends up TYPE_ARCHOS because that
	 * probe runs last.
	 */
	private HdmiDetector() {

		// A failing Class.forName or newInstance, such as an absent class or no public no-arg
		// constructor, lands in the catch and leaves hdmiType unchanged.
		try {
			outputClass = Class.forName("android.hardware.TvOut");
			outputInstance = outputClass.newInstance();
			hdmiType = TYPE_LG;
		} catch (Exception e) {
			// no lg tvout
		}
		
		try {
			outputClass = Class.forName("android.hardware.TvoutSystem");
			outputInstance = outputClass.newInstance();
			hdmiType = TYPE_TVOUT;
		} catch (Exception e) {
			// no tvout
		}
		
		try {
			outputClass = Class.forName("android.media.HDMINative");
			outputInstance = outputClass.newInstance();
			hdmiType = TYPE_HTC;
		} catch (Exception e) {
			// no htc output class
		}
		
		try {
			// SystemProperties is a hidden platform class, so its static get(String) is reached by
			// reflection and invoked with a null receiver; a null or empty value is turned into an
			// exception so the catch skips the assignment.
			Class classe = Class.forName("android.os.SystemProperties");
			Method meth = classe.getMethod("get", Class.forName("java.lang.String"));
			String result = (String)meth.invoke(null, "service.hdmi.changestate");
			if (result == null || result.length() == 0) {
				// not sony erricson, exception thrown to be caught later
				throw new Exception("not sony ericsson");
			}
			hdmiType = TYPE_SONY;
		} catch (Exception e) {
			// no sony ericsson
		}
		try {
			Class classe = Class.forName("android.os.SystemProperties");
			Method meth = classe.getMethod("get", Class.forName("java.lang.String"));
			String result = (String)meth.invoke(null, "sys.HdmiAttached");
			if (result == null || result.length() == 0) {
				// not motorola, exception thrown to be caught later
				throw new Exception("not motorola");
			}
			hdmiType = TYPE_MOTOROLA;
		} catch (Exception e) {
			// no motorola
		}

		// generic hdmi switch state file
		try {
			// Only the file's existence is checked here; its contents are read later by
			// isOutputActive.
			File f = new File("/sys/class/switch/hdmi/state");
			if(f.exists() == false) {
				throw new Exception();
			}
			hdmiType = TYPE_GOOGLE;
		}
		catch (Exception e) { }

		// archos
		try {
			Class classe = Class.forName("android.os.SystemProperties");
			Method meth = classe.getMethod("get", Class.forName("java.lang.String"));
			String result = (String)meth.invoke(null, "archos.tvOutState");
			if (result == null || result.length() == 0) {
				// not archos
				throw new Exception("not archos");
			}
			hdmiType = TYPE_ARCHOS;
		} catch (Exception e) {
			// no archos
		}
	}

	/**
	 * The first call builds the detector; later calls return the same object and therefore the
	 * same probe result.
	 */
	public static HdmiDetector getInstance() {
		if(instance == null)
			instance = new HdmiDetector();
		return instance;
	}

	/**
	 * Reflected Boolean results are unboxed on return, so a null or wrongly typed result, like any
	 * reflective failure, is caught by the outer catch and yields false.
	 */
	private boolean isOutputActive() {
		try {
			if(hdmiType == TYPE_LG) {
				// LG
				Boolean result = (Boolean) outputClass.getMethod("isHdmiEnabled").invoke(outputInstance);
				return result;
			}
			else if(hdmiType == TYPE_TVOUT) {
				// TvoutSystem
				Boolean result = (Boolean) outputClass.getMethod("TvoutGetStatus").invoke(outputInstance);
				return result;
			}
			else if(hdmiType == TYPE_HTC) {
				// HTC
				Integer ret = (Integer) outputClass.getMethod("nativeIsHdmiEnabled").invoke(outputInstance);
				// The native call returns an int flag; any non-zero value, 1 or -1 alike, counts
				// as enabled.
				return (ret != 0);
			}
			else if(hdmiType == TYPE_MOTOROLA) {
				// Motorola
				boolean hdmiConnected = false;
				try {
					Class classe = Class.forName("android.os.SystemProperties");
					Method meth = classe.getMethod("get", Class.forName("java.lang.String"));
					String hdmiConnectedString = (String)meth.invoke(null, "sys.HdmiAttached");
					// The trimmed value must be exactly 1, so "1 " passes but "true" does not.
					hdmiConnected = (hdmiConnectedString != null && hdmiConnectedString.trim().equals("1"));
				} catch (Exception e) {
				}
				
				// Motorola: also parse /sys/class/switch/extdock/state where '1' means HDMI connected
				boolean extDock = false;
				FileReader fr = null;
				try {
					fr = new FileReader("/sys/class/switch/extdock/state");
					char[] tampon = new char[64];
					int size = fr.read(tampon, 0, 64);
					// Only the first of up to 64 characters read is inspected, so both "1\n" and
					// "10" count as docked.
					if(size > 0 && tampon[0] == '1') {
						extDock = true;
					}
					fr.close();
				} catch (Exception e2) {
					if(fr != null) {
						try {
							fr.close();
						}
						catch(Exception e) { }
					}
				}
				// Either signal is enough: a property of 0 with a dock file of 1 still reports
				// active.
				return (hdmiConnected || extDock);
			}
			
			else if(hdmiType == TYPE_GOOGLE) {
				// '1' in /sys/class/switch/hdmi/state means HDMI connected
				boolean hdmiState = false;
				FileReader fr = null; 
				try {
					fr = new FileReader("/sys/class/switch/hdmi/state");
					char[] tampon = new char[64]; 
					int size = fr.read(tampon, 0, 64);
					// An empty file, where read returns -1, gives false instead of failing.
					hdmiState = (size > 0 && tampon[0] == '1');
				}
				catch (Exception e2) {
				}
				finally {
					// Closing in finally covers both the normal and the exception path.
					if(fr != null) {
						try {
							fr.close();
						}
						catch(Exception e) { }
					}
				}
				return hdmiState;
			}
			else if(hdmiType == TYPE_SONY) {
				// silly reflection for sony
				try {
					Class classe = Class.forName("android.os.SystemProperties");
					Method meth = classe.getMethod("get", Class.forName("java.lang.String"));
					// Any non-empty value was enough to select this type at construction, but only
					// the exact trimmed value HDMI_IN_USE reads as active.
					String result = (String)meth.invoke(null, "service.hdmi.changestate");
					if(result != null)
						return (result.trim().equals("HDMI_IN_USE"));
					else
						return false;
				}
				catch (Exception e2) {
					return false;
				}
			}
			else if(hdmiType == TYPE_ARCHOS) {
				// archos
				try {
					Class classe = Class.forName("android.os.SystemProperties");
					Method meth = classe.getMethod("get", Class.forName("java.lang.String"));
					// As above, selection needed any non-empty value, while activity needs the
					// trimmed value to equal connected.
					String result = (String)meth.invoke(null, "archos.tvOutState");
					if(result != null)
						return (result.trim().equals("connected"));
					else
						return false;
				}
				catch (Exception e2) {
					return false;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Only TYPE_LG can answer true; for every other type this returns false, so the first pair in
	 * isHdmiConnected never holds for them.
	 */
	private boolean isDeviceEnabled()	{
		if(outputInstance == null)
			return false;
		
		try	{
			if(hdmiType == TYPE_LG) {
				Boolean result = (Boolean) outputClass.getMethod("isEnabled").invoke(outputInstance);
				return result;
			}
			else {
				return false;
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}

		return false;
	}

	/**
	 * Same shape as isDeviceEnabled but queries the TV-out cable method; again only TYPE_LG can
	 * return true.
	 */
	private boolean isTvoutCableAttached()	{
		if(outputInstance == null)
			return false;

		try	{
			if(hdmiType == TYPE_LG) {
				Boolean result = (Boolean) outputClass.getMethod("isTvoutCableConnected").invoke(outputInstance);
				return result;
			}
			else {
				return false;
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}

		return false;
	}

	/**
	 * Only the class-backed types actually query a cable. The property and file types return true
	 * unconditionally, so for them isHdmiConnected reduces to isOutputActive.
	 */
	private boolean isCableConnected() {
		try	{
			if(hdmiType == TYPE_LG) {
				Boolean result = (Boolean) outputClass.getMethod("isHdmiCableConnected").invoke(outputInstance);
				return result;
			}
			else if(hdmiType == TYPE_TVOUT) {
				// TvoutSystem
				Boolean o = (Boolean) outputClass.getMethod("TvoutGetCableStatus").invoke(outputInstance);
				return o;
			}
			else if(hdmiType == TYPE_HTC) {
				// HTC
				Integer r = (Integer) outputClass.getMethod("nativeCheckCableConnection").invoke(outputInstance);
				return (r != 0);
			}
			else if(hdmiType == TYPE_MOTOROLA || hdmiType == TYPE_SONY || hdmiType == TYPE_GOOGLE) {
				// whatever to do for now then just return true !
				return true;
			}
			else if(hdmiType == TYPE_ARCHOS) {
				// just return true !
				return true;
			}
			else {
				return false;
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		return false;
	}

	/**
	 * All four queries run on every call, each repeating its reflective lookups or file reads.
	 * Worked case for TYPE_GOOGLE with the state file starting with 1: enabled and attached are
	 * false, active and cable are true, so the second pair returns true. With the file starting
	 * with 0, both pairs fail.
	 */
	public final boolean isHdmiConnected() {
		boolean isDeviceEnabled = isDeviceEnabled();
		boolean isTvoutCableAttached = isTvoutCableAttached();
		boolean isOutputActive = isOutputActive();
		boolean isCableConnected = isCableConnected();

		if((isDeviceEnabled && isTvoutCableAttached) || (isOutputActive && isCableConnected))
			return true;
		else
			return false;
	}
	
	/**
	 * Both callbacks are empty, so binding a service with this connection changes no detection
	 * state.
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) { }
	
	
	@Override
	public final void onServiceDisconnected(ComponentName name) { }

}
