package com.weltaria.common.utils;

import android.content.Context;

/**
 * Google's advertising id; Play services are not in this build, so the id is empty.
 */
public class AdvertisingId {

    public static class Info {
        public String getId() {
            return "";
        }
    }

    /**
     * A new Info on every call, and getId is always "".
     */
    public static Info getInfo(Context context) {
        return new Info();
    }
}
