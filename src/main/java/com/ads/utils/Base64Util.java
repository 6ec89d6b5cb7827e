package com.ads.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Util {

    /** The constants are stored reversed: reverse, then Base64-decode. */
    public static String getBase64Decode(String value) {
        // Reverse first, because the stored text is the Base64 string backwards.
        String reversed = new StringBuilder(value).reverse().toString();
        // Invalid Base64 throws IllegalArgumentException to the caller, and the bytes are read as
        // UTF-8.
        return new String(Base64.decode(reversed, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
