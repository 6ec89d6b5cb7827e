/*
 * Part of the stand-ins for Xiaomi's ad SDKs (com.miui.zeus.mimo.sdk, com.xiaomi.ad.mediation; no registry serves
 * them): the plain view an ad shows (a solid colour), with its close control (a word on a darker colour), and the
 * load every ad kind makes. A load answers on the main looper after LOAD_MS: the ad, or an error while the device
 * has no network.
 */
package com.xiaomi.ad.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BlankAdView extends FrameLayout {
    public static final long LOAD_MS = 200;
    public static final String AD = "mimo ad";
    public static final String CLOSE = "mimo close";

    public interface Answer {
        void loaded();

        void failed(String error);
    }

    /** A click on the ad runs onClick; the close control takes the view away and runs onClose. */
    public BlankAdView(Context context, Runnable onClick, Runnable onClose) {
        super(context);
        View ad = new View(context);
        ad.setContentDescription(AD);
        ad.setBackgroundColor(Color.rgb(0x90, 0xCA, 0xF9));
        ad.setOnClickListener(v -> onClick.run());
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView close = new TextView(context);
        close.setContentDescription(CLOSE);
        close.setText("关闭");
        close.setTextColor(Color.WHITE);
        close.setPadding(16, 8, 16, 8);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.BLACK));
        states.addState(new int[0], new ColorDrawable(Color.rgb(0x0D, 0x47, 0xA1)));
        close.setBackground(states);
        close.setOnClickListener(v -> {
            remove();
            onClose.run();
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    public void remove() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public void showOver(Activity activity) {
        activity.addContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void load(Context context, Answer answer) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();
            if (network != null && network.isConnected()) {
                answer.loaded();
            } else {
                answer.failed("network unavailable");
            }
        }, LOAD_MS);
    }
}
