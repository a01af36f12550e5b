/*
 * Exercises CUtils, Generator and Base64: file encryption with and without a caller's IV, RSA
 * round trips, keys derived from the context and a params map, hex digests, and Base64 encoding
 * and decoding. Files are written only under the Robolectric application's files folder.
 */
package com.cytavex.tools.security.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.cytavex.tools.data.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] data = "a private file, longer than one AES block".getBytes();

    @Test
    public void filesDecryptOnlyWithTheirKeyAndIv() {
        String path = new File(context.getFilesDir(), "f").getPath();
        // 32 random bytes used as the key for every write below.
        byte[] key = Generator.generateSecretKeyBytes(32);

        // no iv: a random one is kept in the file, so two writes differ
        assertTrue(CUtils.encodeBytesToFileNative(key, null, data, path));
        // Digest of the first write, kept to show that the second write gives different bytes.
        String first = CUtils.md5OfFile(path);
        assertArrayEquals(data, CUtils.decodeFileNative(key, null, path));
        assertTrue(CUtils.encodeBytesToFileNative(key, null, data, path));
        assertFalse(first.equals(CUtils.md5OfFile(path)));
        // A fresh random key must not give back the plain text, whether decode then returns null
        // or other bytes.
        assertFalse(Arrays.equals(data, CUtils.decodeFileNative(Generator.generateSecretKeyBytes(32), null, path)));

        // the iv given, as for the slices the server encrypts
        byte[] iv = Generator.generateSecretKeyBytes(16);
        assertTrue(CUtils.encodeBytesToFileNative(key, iv, data, path));
        // With the IV passed, decodeFileToBytes reads the same file that encodeBytesToFileNative
        // wrote.
        assertArrayEquals(data, CUtils.decodeFileToBytes(key, iv, path));
        // A missing file gives null rather than an exception.
        assertNull(CUtils.decodeFileNative(key, iv, path + "-missing"));
    }

    @Test
    public void bytesRoundTripThroughRsa() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();

        // One block of RSA with PKCS1 padding, encrypted with the public key and decrypted with
        // the private one.
        byte[] encoded = CUtils.encodeBytes("RSA", "ECB", "PKCS1Padding", pair.getPublic(), null, data);

        assertArrayEquals(data, CUtils.decodeBytes("RSA", "ECB", "PKCS1Padding", pair.getPrivate(), null, encoded));
    }

    @Test
    public void keysComeBackFromTheContextAndKeyPart() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Without a klmno entry in params, generateSecondKey returns null.
        assertNull(Generator.generateSecondKey(context, params));
        // 128 random hex characters as the key part.
        params.put("klmno", Generator.getRandomHexString(128));

        byte[] first = Generator.generateFirstKey(context);
        byte[] second = Generator.generateSecondKey(context, params);

        assertEquals(32, first.length);
        // The first key depends only on the context, so two calls give the same 32 bytes.
        assertArrayEquals(first, Generator.generateFirstKey(context));
        // Same context and same klmno value give the same second key.
        assertArrayEquals(second, Generator.generateSecondKey(context, params));
        params.put("klmno", Generator.getRandomHexString(128));
        // A new klmno value changes the second key.
        assertFalse(Arrays.equals(second, Generator.generateSecondKey(context, params)));
        // getRandomHexString(n) returns n lower-case hex digits.
        assertTrue(Generator.getRandomHexString(32).matches("[0-9a-f]{32}"));
    }

    @Test
    public void hashesAreLowerCaseHex() throws Exception {
        File file = new File(context.getFilesDir(), "lib");
        FileUtils.saveFile(file.getPath(), "abc".getBytes());

        // The digest of the file and that of the same bytes in memory must match as lower-case
        // hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CUtils.md5OfFile(file.getPath()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CUtils.hash("abc".getBytes(), "MD5"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CUtils.hash("abc", "UTF-8", "SHA-1"));
        // sha1HashRaw returns the raw digest; BigInteger with signum 1 turns it into hex, which
        // drops leading zero digits, and this digest has none to drop.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new BigInteger(1, CUtils.sha1HashRaw("abc")).toString(16));
        // A missing file gives null.
        assertNull(CUtils.md5OfFile(file.getPath() + "-missing"));
    }

    @Test
    public void base64RoundTrips() throws Exception {
        byte[] bytes = Generator.generateSecretKeyBytes(100);

        String encoded = Base64.encodeBytes(bytes);

        // No line breaks even for 100 bytes, which encode to 136 characters.
        assertFalse(encoded.contains("\n"));
        assertArrayEquals(bytes, Base64.decode(encoded));
        // The newline inside the input is skipped when decoding.
        assertArrayEquals("abc".getBytes(), Base64.decode("YW\nJj".getBytes()));
        try {
            // A trailing '=' after a complete four-character group is rejected with an
            // IOException.
            Base64.decode("YWJj=");
            fail("bad padding decoded");
        } catch (IOException e) {
        }
    }
}
