/*
 * URL-encodes text as UTF-8 for query strings; null becomes an empty string, and an encoding
 * failure returns the input unchanged.
 */
package com.ads.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {

    public static String toURLEncoded(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
