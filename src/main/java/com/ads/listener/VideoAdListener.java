/*
 * Rewarded video callbacks for the game, from load through reward to close.
 */
package com.ads.listener;

public interface VideoAdListener {
    void onVideoAdLoaded();

    void onVideoAdFailedToLoad(String error);

    void onVideoStarted();

    void onVideoCompleted();

    void onVideoRewarded(String rewardName);

    void onVideoAdClosed();
}
