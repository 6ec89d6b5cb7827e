package com.ad.adapter;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform ids served through DBT's own API adapters. No API adapter is in this build, so the tables are empty.
 */
public class AdPlatIds {
    /**
     * Both tables stay empty, so both getters return null for every platId.
     */
    private static final Map<Integer, String> DBT_API_IDS = new HashMap<>();
    private static final Map<Integer, String> DBT_VIDEO_INTERS_API_IDS = new HashMap<>();

    public static String getDbtApiIds(int platId) {
        return DBT_API_IDS.get(platId);
    }

    public static String getDbtVideoIntersApiIds(int platId) {
        return DBT_VIDEO_INTERS_API_IDS.get(platId);
    }
}
