/*
 * Stores and loads offline licenses through CryptoManager, keyed by "wdv:" plus the Base64 content
 * id. An entry is an 8-byte big-endian expiration time followed by the license bytes. save writes
 * this layout and load reads it back.
 */
package com.cytavex.hss;

import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.Base64;

final class WidevineOfflineManager {

    public static byte[] load(byte[] cid) {
        byte[] ret = null;
        try {
            byte[] entry = CryptoManager.getInstance().loadFile("wdv:"+Base64.encodeBytes(cid), false);
            // An entry of 8 bytes or fewer is treated as absent, so a license saved with zero
            // length loads as null.
            if (entry != null && entry.length > 8) {
                //8 first bytes are the expiration as long value
                long expiration = 0;
                for (int i = 0; i < 8; i++)
                    expiration = ((expiration << 8) | ((long)entry[i]&0xFF));
                // An expiration of 0 or less means the license never expires. Otherwise the
                // license is returned only while the current epoch millisecond time is below it.
                if (expiration > 0 && expiration <= System.currentTimeMillis()) {
                    //session expired
                } else {
                    byte[] license = new byte[entry.length - 8];
                    System.arraycopy(entry, 8, license, 0, license.length);
                    ret = license;
                }
            }
        } catch (Exception e) { }
        // The result is null when the entry is missing, too short or expired, or when any
        // exception occurs.
        return ret;
    }

    public static void save(byte[] cid, byte[] license, long expiration) {
        try {
            CryptoManager cryptoMgr = CryptoManager.getInstance();
            String sSessionId = Base64.encodeBytes(cid);
            byte[] entry = new byte[8 + license.length];
            for (int i = 0; i < 8; i++)
                entry[7 - i] = (byte)((expiration >> (8*i)) & 0xFF);
            System.arraycopy(license, 0, entry, 8, license.length);
            cryptoMgr.saveFile(entry, "wdv:"+sSessionId);
        } catch (Exception e) { }
    }
}
