/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns 32 lower-case hex digits; encode makes
 * the same call.
 */
package com.dratadex.drz.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hex MD5 of a UTF-8 string.
 */
public class MD5 {

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            // Masking to 0..255 first keeps a byte of -1 as "ff" rather than "ffffffff".
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String s) {
        return md5(s);
    }
}
