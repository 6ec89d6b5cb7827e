/* Stand-in for Xiaomi's Mimo ad SDK (not served by any registry). */
package com.miui.zeus.mimo.sdk.ad;

import android.view.View;

public interface IAdWorker {
    void load(String placementId);

    void loadAndShow(String placementId);

    View updateAdView(View convertView, int index);

    void recycle();
}
