/*
 * Runs a native zone through the rotation base class, building each platform's adapter by
 * reflection and passing the first fill's ads to the current listener. A failed adapter is
 * detached and finished, and a failure reported by the rotation as a whole goes to the listener.
 */
package com.ad.banner;

import android.content.Context;

import com.ads.config.AdCallback;
import com.ads.config.NativeAdConfig;
import com.ads.listener.NativeAdListener;
import com.ads.manager.AdsManager;
import com.ads.utils.AdLogger;
import com.ixlebex.ad.AdAdapter;
import com.ixlebex.ad.BaseTemplateAd;
import com.ixlebex.ad.NativeAdWrapper;
import com.ixlebex.listener.NativeAdParam;

import java.util.List;

/**
 * A native zone's platforms in rotation: the first that fills delivers its ads.
 */
public class NativeController extends AdRotationController implements NativeAdParam {

    Context context;
    NativeAdListener listener;

    public NativeController(NativeAdConfig config, Context context) {
        this.config = config;
        this.context = context;
        // The adapter classes registered under the "native" key in AdsManager.
        this.adapters = AdsManager.getInstance().getAdapterClass().get("native");
    }

    public void requestAds(int width, NativeAdListener listener) {
        // Each request replaces the listener, so results go to the latest caller.
        this.listener = listener;
        startRequestAd(width);
    }

    @Override
    protected AdAdapter newDAUAdsdapter(Class<?> adapterClass, AdCallback adPlatConfig) {
        try {
            // The adapter class needs a public (Context, NativeAdConfig, AdCallback,
            // NativeAdParam) constructor, and this controller is passed as the param so its
            // callbacks come back here; any failure, including the cast, is printed and gives
            // null.
            return (BaseTemplateAd) adapterClass
                    .getConstructor(Context.class, NativeAdConfig.class, AdCallback.class, NativeAdParam.class)
                    .newInstance(context, config, adPlatConfig, this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void notifyReceiveAdFailed(String msg) {
        listener.onReceiveNativeAdFailed(msg);
    }

    @Override
    public void onReceiveAdSuccess(BaseTemplateAd adapter, List<NativeAdWrapper> nativeAds) {
        AdLogger.LogDByDebug("NativeController onReceiveAdSuccess platId : " + adapter.getClass().getSimpleName());
        listener.onReceiveNativeAdSuccess(nativeAds);
    }

    @Override
    public void onReceiveAdFailed(BaseTemplateAd adapter, String error) {
        // The listener is detached before finish so the dropped adapter reports nothing further.
        adapter.setReaAdListener(null);
        adapter.finish();
    }
}
