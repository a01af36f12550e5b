/*
 * Static helpers that put hex UUID text into dashed groups, convert between bytes and uppercase
 * hex, read a bounded prefix of a file, and list candidate external storage directories.
 * getPossibleSaveLocations first asks the Context for getExternalFilesDirs through reflection.
 * Only if that yields nothing does it add the single external files dir, the SECONDARY_STORAGE
 * paths and a fat mount found by findFatMountPoint. Exceptions are swallowed, so callers see null
 * or a shorter list rather than an error.
 */
package com.cytavex.hss.utils;

import android.content.Context;
import android.os.Environment;

import com.cytavex.hss.HSSLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class HSSUtils {
	/**
	 * convert an UUID text based to form 8-4-4-4-12
	 * @param uuid
	 * @return uuid under 00000000-0000-0000-0000-000000000000 form
	 */
	public static String formatUUID(String uuid) {
		if(uuid == null)
			return null;
		// Dashes are stripped before the length check, so a 36-character dashed UUID becomes 32
		// characters and is regrouped in uppercase; characters past the 32nd are dropped.
		uuid = uuid.replace("-", "").toUpperCase();
		if(uuid.length() < 32)
			return null;
		return String.format("%s-%s-%s-%s-%s",
				uuid.substring(0, 8),
				uuid.substring(8, 12),
				uuid.substring(12, 16),
				uuid.substring(16, 20),
				uuid.substring(20, 32));
	}
	
	/**
	 * convert an EUUID text based to form 8-4-4-4-12-8
	 * @param euuid
	 * @return euuid under 00000000-0000-0000-0000-000000000000-00000000 form
	 */
	public static String formatEUUID(String euuid) {
		if(euuid == null)
			return null;
		euuid = euuid.replace("-", "").toUpperCase();
		// Same rule with 40 characters: the last group takes characters 32 to 39, and anything
		// beyond is ignored.
		if(euuid.length() < 40)
			return null;
		return String.format("%s-%s-%s-%s-%s-%s",
				euuid.substring(0, 8),
				euuid.substring(8, 12),
				euuid.substring(12, 16),
				euuid.substring(16, 20),
				euuid.substring(20, 32),
				euuid.substring(32, 40));
	}

	
	/**
	 * return an HexString from given bytes
	 * @param bytes
	 */
	public static String getHexString(byte[] bytes){
		if(bytes == null)
			return "";
	    final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking turns the signed byte into 0..255, so -1 becomes 255 and yields "FF";
	        // without it v >>> 4 would be negative and index out of the table.
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

	/**
	 * parse an hexString and return a bytes array
	 * @param hexString
	 */
	public static byte[] parseHexString(String hexString) {
		if(hexString == null)
			return null;
		hexString = hexString.replace("-", "");
		if(hexString.length() % 2 != 0)
			return null;
		byte[] bytes = new byte[hexString.length()/2];
		for(int i=0;i<hexString.length();i+=2) {
				// Each pair becomes high nibble shifted by 4 plus low nibble, e.g. "A3" gives (10
				// << 4) + 3 = 163, stored as byte -93.
				bytes[i/2] = (byte)((Character.digit(hexString.charAt(i), 16) << 4)+ Character.digit(hexString.charAt(i+1), 16));
		}
		
		return bytes;
	}
	
	/**
	 * read at most limitSize bytes from the file at path. Return null on error
	 * 
	 * @param path
	 * @param limitSize
	 */
	public static byte[] getDataAtPath(String path, int limitSize)
	{
		ByteArrayOutputStream baos = null;
		FileInputStream fis = null;
		byte[] data = null;
		try
		{
			// limitSize is also the initial capacity, so a negative value throws here, is caught,
			// and the method returns null.
			baos = new ByteArrayOutputStream(limitSize);
			fis = new FileInputStream(path);
	        byte[] buffer = new byte[1024];
	        int size = 0;
	        // Each read requests at most the remaining quota, so the total never exceeds
	        // limitSize; e.g. 2500 reads 1024, 1024, then 452. The loop also ends at end of file,
	        // when read returns -1.
	        while(limitSize>0 && (size = fis.read(buffer, 0, Math.min(1024, limitSize))) > 0){
	            baos.write(buffer, 0, size);
	            limitSize -= size;
	        }
			data = baos.toByteArray();
		}
		catch(Exception e)
		{ }
		finally{
	        try {
	        	if(fis!=null)
	        		fis.close();
	        	if(baos!=null)
		        	baos.close();
	        } catch (Exception e) {
	        }
		}
		return data;
	}

	public static List<String> getPossibleSaveLocations(Context pContext, String pSubFolder) {

		Class<?> contextClass = pContext.getClass();
		List<String> outList = new ArrayList<String>();

		try {
			// Looking the method up by name means its absence only throws here, leaving the list
			// empty so the fallbacks below run.
			Method getExternalFilesDirs = contextClass.getMethod("getExternalFilesDirs", new Class[]{String.class});
			File[] results = (File[]) getExternalFilesDirs.invoke(pContext, new Object[]{pSubFolder});
			if(results != null) {
				for(File current : results) {
					outList.add(current.getAbsolutePath());
				}
			}
		} catch (Exception e) {
		}
		// The fallbacks run only when the plural lookup produced no directory.
		if(outList.size() == 0) {
			try {
				Method getExternalFilesDir = contextClass.getMethod("getExternalFilesDir", new Class[]{String.class});
				File result = (File) getExternalFilesDir.invoke(pContext, new Object[]{pSubFolder});
				if(result != null) {
					outList.add(result.getAbsolutePath());
					HSSLog.d("HSSUtils", "added regular SD, probably internal: " + result.getAbsolutePath());
				}
			} catch (Exception e) {
			}
			try {
				String secondaryStorages = System.getenv("SECONDARY_STORAGE");
				if(secondaryStorages != null) {
					// The variable is a colon-separated list of mount roots; each gets the
					// app-specific path appended without checking that it exists.
					String[] sds = secondaryStorages.split(":");
					for(String current  : sds) {
						HSSLog.d("HSSUtils", "adding external storage: " + current);
						outList.add(current + "/Android/data/" +
								pContext.getPackageName() + "/files/" + (pSubFolder != null ? pSubFolder : ""));
					}
				}
			} catch (Exception e) {
				
			}
			String fatMountPoint = findFatMountPoint();
			HSSLog.d("HSSUtils", "trying to find other mount points from mount");
			if(fatMountPoint != null) {
				boolean good = true;
				// The mount point is skipped when any collected path already starts with it, a
				// plain prefix test.
				for(String s : outList) {
					if(s.startsWith(fatMountPoint)) {
						// test failed, already in
						good = false;
						break;
					}
				}
				if(good) {
					HSSLog.d("HSSUtils", "found mount point: " + fatMountPoint);
					outList.add(fatMountPoint + "/Android/data/" +
								pContext.getPackageName() + "/files/" + (pSubFolder != null ? pSubFolder : ""));
				}
			}
		}
		
		return outList;
	}


	/**
	 * parse /proc/mounts and return fat mount point if possible
	 */
	private static String findFatMountPoint() {
		String outMountPoint = null;
		String externalMountPoint = Environment.getExternalStorageDirectory().getPath();
		String line;
		try { 
			FileReader file = new FileReader(new File("/proc/mounts"));
			BufferedReader input = new BufferedReader(file);
			while((line = input.readLine()) != null){
				// Lines naming secure or asec mounts, or read-only ones via "ro,", are skipped
				// before the fat test.
				if(line.contains("secure") || line.contains("asec") || line.contains("ro,")) { 
					continue;
				}
				if(line.contains("fat")){
					// In /proc/mounts the second whitespace-separated column is the mount point;
					// the first fat mount other than primary external storage wins.
					String columns[] = line.split("\\s");
					if(columns.length >= 2) {
						if(!columns[1].equals(externalMountPoint)){
							outMountPoint = columns[1];
							break;
						}
					}
				}
			}
			file.close();
			input.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any read failure yields null, so the caller adds no mount-point entry.
			outMountPoint = null;
		}
		return outMountPoint;
	}

}
