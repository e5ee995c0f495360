/*
 * Computes the MD5 digest of a string's default-charset bytes and returns it as lowercase hex, or
 * an empty string if the digest cannot be computed.
 */
package com.mellelor.lib;

import java.security.MessageDigest;

public abstract class LibMD5 {

    private static String toHex(byte[] bytes) {
        StringBuilder md5 = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Writes the high nibble first, then the low one, so byte 0xAB gives "ab". Masking
            // with 0x0F removes the sign extension of negative bytes, so each byte yields exactly
            // two characters.
            int ch = (bytes[i] >>> 4) & 0x0F;
            for (int j = 0; j < 2; j++) {
                md5.append((char) (ch >= 0 && ch <= 9 ? '0' + ch : 'a' + ch - 10));
                ch = bytes[i] & 0x0F;
            }
        }
        return md5.toString();
    }

    public static String md5(String what) {
        String string = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(what.getBytes());
            string = toHex(messageDigest.digest());
        } catch (Exception ignored) {

        }
        return string;
    }
}
