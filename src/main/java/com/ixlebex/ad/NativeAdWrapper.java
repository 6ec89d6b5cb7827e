package com.ixlebex.ad;

import android.view.View;

import java.util.Map;

/**
 * One native ad as the game gets it: its content ("type", "parent_view", ...) and the calls that tell the adapter
 * the game showed, clicked or removed it.
 */
public class NativeAdWrapper {

    public interface NativeAdListener {
        void onShowNativeAd(View adView);

        void onClickNativeAd(View adView);

        void onRemoveNativeAd(View adView);
    }

    private final NativeAdListener listener;
    private Map<String, Object> content;

    /**
     * listener must not be null, because every on* call forwards to it unchecked.
     */
    public NativeAdWrapper(NativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Null until setContent. The map is handed out as is, so edits by the caller change this
     * wrapper's content.
     */
    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }

    public void onShow(View adView) {
        listener.onShowNativeAd(adView);
    }

    public void onClick(View adView) {
        listener.onClickNativeAd(adView);
    }

    public void onRemove(View adView) {
        listener.onRemoveNativeAd(adView);
    }
}
