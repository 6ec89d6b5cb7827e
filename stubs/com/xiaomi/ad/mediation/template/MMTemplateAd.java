/*
 * Stand-in for Xiaomi's mediation ad SDK (not served by any registry): a loaded template ad. showAd renders it into
 * the container once and, given a listener, answers onAdShow; a click answers onAdClicked, the close control
 * onAdDismissed. showAd(null) renders without answering.
 */
package com.xiaomi.ad.mediation.template;

import android.view.ViewGroup;

import com.xiaomi.ad.common.BlankAdView;
import com.xiaomi.ad.mediation.MMAdError;

public class MMTemplateAd {

    public interface TemplateAdInteractionListener {
        void onAdLoaded();

        void onAdRenderFailed();

        void onError(MMAdError error);

        void onAdShow();

        void onAdClicked();

        void onAdDismissed();
    }

    private final ViewGroup container;
    private TemplateAdInteractionListener listener;
    private BlankAdView view;

    MMTemplateAd(ViewGroup container) {
        this.container = container;
    }

    public void showAd(TemplateAdInteractionListener listener) {
        this.listener = listener;
        if (view == null) {
            view = new BlankAdView(container.getContext(), () -> {
                if (this.listener != null) {
                    this.listener.onAdClicked();
                }
            }, () -> {
                if (this.listener != null) {
                    this.listener.onAdDismissed();
                }
            });
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (listener != null) {
            listener.onAdShow();
        }
    }
}
