package com.ads.listener;

public interface NativeAdListener {
    void onReceiveNativeAdFailed(String error);
}
