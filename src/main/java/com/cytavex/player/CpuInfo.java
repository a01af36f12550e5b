package com.cytavex.player;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * What /proc/cpuinfo says of the device's processor: its name, its number of cores, and the
 * hardware (the system on chip) where the kernel names it. Empty where the file cannot be read.
 */
public class CpuInfo {

	private String mName = "";
	private String mHardware = "";
	private int mCores = 0;

	public CpuInfo() {
		// A file that cannot be read leaves an empty name, no hardware and 0 cores.
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					int colon = line.indexOf(':');
					// Blank lines between cores and lines without a key are skipped.
					if (colon < 0) {
						continue;
					}
					String key = line.substring(0, colon).trim();
					String value = line.substring(colon + 1).trim();
					// one "processor" entry per core
					if (key.equals("processor")) {
						mCores++;
					} else if (mName.length() == 0 && (key.equals("model name") || key.equals("Processor") || key.equals("cpu model"))) {
						mName = value;
					} else if (key.equals("Hardware")) {
						mHardware = value;
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * @return for example "ARMv7 Processor rev 0 (v7l) x4 Qualcomm MSM 8974"
	 */
	@Override
	public String toString() {
		// With nothing read, this gives " x0".
		return mName + " x" + mCores + (mHardware.length() > 0 ? " " + mHardware : "");
	}
}
