/*
 * Turns text into URL-safe Base64 without padding or line breaks and back again, always through
 * UTF-8 bytes, and makes an uppercase hex MD5 signature of a string.
 */
package com.weltaria.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DataEncoder {
    /**
     * One flag set serves both directions, so decode reads what encode writes: '-' and '_' in
     * place of '+' and '/', and no trailing '='.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    public static String decode(String text) {
        return new String(Base64.decode(text, FLAGS), StandardCharsets.UTF_8);
    }

    /** MD5 of the text, in hex */
    public static String getSign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02X prints each signed byte as two uppercase hex digits, so -1 prints as FF and
                // the 16-byte digest gives 32 characters.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
