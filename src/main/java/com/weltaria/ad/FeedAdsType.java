package com.weltaria.ad;

/**
 * The "type" of a native ad's content: DATA_VIEW is an ad whose "parent_view" the game places as it is.
 */
public class FeedAdsType {
    /**
     * The only type defined here; compare it with the content's "type" entry.
     */
    public static final int DATA_VIEW = 1;
}
