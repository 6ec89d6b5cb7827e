/*
 * Splash callback for the game; it can report only a failure.
 */
package com.ads.listener;

public interface SplashAdListener {
    void onReceiveAdFailed(String error);
}
