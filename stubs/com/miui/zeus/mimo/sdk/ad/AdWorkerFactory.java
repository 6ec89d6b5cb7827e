/*
 * Stand-in for Xiaomi's Mimo ad SDK (not served by any registry). A banner (loadAndShow) is placed in the container
 * and presented; a news-feed ad (load, then updateAdView) is presented when its view is attached to a window. A
 * rewarded video shows over the Activity and plays: start, then after VIDEO_MS complete and dismiss. A click on an
 * ad answers onAdClick, its close control onAdDismissed; nothing answers after recycle().
 */
package com.miui.zeus.mimo.sdk.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.xiaomi.ad.common.BlankAdView;
import com.xiaomi.ad.common.pojo.AdType;

public class AdWorkerFactory {
    public static final long VIDEO_MS = 1000;

    public static IAdWorker getAdWorker(Context context, ViewGroup container, MimoAdListener listener, AdType type) {
        return new IAdWorker() {
            boolean recycled;

            BlankAdView newView() {
                return new BlankAdView(context, () -> {
                    if (!recycled) {
                        listener.onAdClick();
                    }
                }, () -> {
                    if (!recycled) {
                        listener.onAdDismissed();
                    }
                });
            }

            @Override
            public void load(String placementId) {
                BlankAdView.load(context, new BlankAdView.Answer() {
                    @Override
                    public void loaded() {
                        if (!recycled) {
                            listener.onAdLoaded(1);
                        }
                    }

                    @Override
                    public void failed(String error) {
                        if (!recycled) {
                            listener.onAdFailed(error);
                        }
                    }
                });
            }

            @Override
            public void loadAndShow(String placementId) {
                BlankAdView.load(context, new BlankAdView.Answer() {
                    @Override
                    public void loaded() {
                        if (!recycled) {
                            container.addView(newView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            listener.onAdPresent();
                        }
                    }

                    @Override
                    public void failed(String error) {
                        if (!recycled) {
                            listener.onAdFailed(error);
                        }
                    }
                });
            }

            @Override
            public View updateAdView(View convertView, int index) {
                BlankAdView view = newView();
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        if (!recycled) {
                            listener.onAdPresent();
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                    }
                });
                return view;
            }

            @Override
            public void recycle() {
                recycled = true;
            }
        };
    }

    public static IRewardVideoAdWorker getRewardVideoAdWorker(Context context, String placementId, AdType type) {
        return new IRewardVideoAdWorker() {
            final Handler handler = new Handler(Looper.getMainLooper());
            MimoRewardVideoListener listener;
            boolean loaded;

            @Override
            public void setListener(MimoRewardVideoListener listener) {
                this.listener = listener;
            }

            @Override
            public void load() {
                BlankAdView.load(context, new BlankAdView.Answer() {
                    @Override
                    public void loaded() {
                        loaded = true;
                        if (listener != null) {
                            listener.onAdLoaded(1);
                        }
                    }

                    @Override
                    public void failed(String error) {
                        if (listener != null) {
                            listener.onAdFailed(error);
                        }
                    }
                });
            }

            @Override
            public void show() {
                if (!loaded || listener == null) {
                    return;
                }
                loaded = false;
                MimoRewardVideoListener playing = listener;
                BlankAdView view = new BlankAdView(context, playing::onAdClick, () -> {
                    handler.removeCallbacksAndMessages(null);
                    playing.onAdDismissed();
                });
                view.showOver((Activity) context);
                playing.onAdPresent();
                playing.onVideoStart();
                handler.postDelayed(() -> {
                    playing.onVideoComplete();
                    view.remove();
                    playing.onAdDismissed();
                }, VIDEO_MS);
            }
        };
    }
}
