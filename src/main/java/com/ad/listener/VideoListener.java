/*
 * Callbacks from a video adapter for load, failure, start, completion, reward and close, each
 * passing the adapter that raised it.
 */
package com.ad.listener;

import com.ixlebex.ad.VideoAdapter;

public interface VideoListener {
    void onVideoAdLoaded(VideoAdapter adapter);

    void onVideoAdFailedToLoad(VideoAdapter adapter, String error);

    void onVideoStarted(VideoAdapter adapter);

    void onVideoCompleted(VideoAdapter adapter);

    void onVideoRewarded(VideoAdapter adapter, String rewardName);

    void onVideoAdClosed(VideoAdapter adapter);
}
