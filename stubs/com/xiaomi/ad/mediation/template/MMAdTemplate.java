/* Stand-in for Xiaomi's mediation ad SDK (not served by any registry): loads template ads into the config's container. */
package com.xiaomi.ad.mediation.template;

import android.content.Context;

import com.xiaomi.ad.common.BlankAdView;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

import java.util.Collections;
import java.util.List;

/**
 * Load answers with a one-element list whose ad is bound to config.templateContainer, read only
 * when the answer arrives, or LOAD_FAILED.
 */
public class MMAdTemplate {

    public interface TemplateAdListener {
        void onTemplateAdLoaded(List<MMTemplateAd> ads);

        void onTemplateAdLoadError(MMAdError error);
    }

    private final Context context;

    public MMAdTemplate(Context context, String placementId) {
        this.context = context;
    }

    public void onCreate() {
    }

    public void load(MMAdConfig config, TemplateAdListener listener) {
        BlankAdView.load(context, new BlankAdView.Answer() {
            @Override
            public void loaded() {
                listener.onTemplateAdLoaded(Collections.singletonList(new MMTemplateAd(config.templateContainer)));
            }

            @Override
            public void failed(String error) {
                listener.onTemplateAdLoadError(new MMAdError(MMAdError.LOAD_FAILED, error));
            }
        });
    }
}
