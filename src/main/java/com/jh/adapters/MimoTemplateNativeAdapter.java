/*
 * Loads a Mimo template ad and hands it to the native-ad framework as a view. startRequestAd needs
 * an initialised SDK. On the UI thread it then creates an outer RelativeLayout, an intercept view
 * for the SDK to render into, and an ad worker that loads and shows in one step. When the listener
 * reports a load, the intercept view is wrapped in the outer layout, with a small white cover in
 * the top-right corner, and passed to the caller in a content map. A click turns on touch
 * interception, and onFinishClearCache recycles the worker and drops the views.
 */
package com.jh.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.jh.config.DAUAdPlatDistribConfig;
import com.jh.config.DAUNativeConfig;
import com.jh.listenser.DAUNativeCoreListener;
import com.jh.utils.DAULogger;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.weltaria.ad.FeedAdsType;
import com.xiaomi.ad.common.pojo.AdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MimoTemplateNativeAdapter extends DAUNativeAdapter {

   public static final int ADPLAT_ID = 696;

   private IAdWorker mTemplateAdWorker;

   private RelativeLayout nativeContainer;   //广告页
   /**
    * The SDK renders into this view; after the first click, its intercept flag blocks further
    * touches to the ad.
    */
   private MimoNativeInterceptView adContainer;

   public MimoTemplateNativeAdapter(Context ctx, DAUNativeConfig adsConfig, DAUAdPlatDistribConfig platConfig, DAUNativeCoreListener listener) {
      super(ctx, adsConfig, platConfig, listener);
   }

   @Override
   public boolean startRequestAd(int index) {
      // adIdVals must hold "appId,adId"; fewer than two parts or an empty part refuses the
      // request.
      String[] split = adPlatConfig.adIdVals.split(",");
      if (split.length < 2) {
         return false;
      }
      final String appId = split[0];
      final String adId = split[1];
      log("广告开始 appid : " + appId + " pid : " + adId);
      if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(adId)) {
         return false;
      }
      if (ctx == null || ((Activity) ctx).isFinishing()) {
         return false;
      }

      // An uninitialised SDK fails this request right away but starts init, so a later request can
      // go ahead once the init callback has set the flag.
      if (!MimoSdkManager.getInstance().isInit()) {
         log("SDK初始化失败");
         MimoSdkManager.getInstance().initMimoSdk(ctx, appId);
         return false;
      }

      ((Activity) ctx).runOnUiThread(new Runnable() {
         @Override
         public void run() {
            try {
               // Both containers are rebuilt on every request; the worker renders into
               // adContainer, and loadAndShow loads and displays in one call, so there is no
               // separate show step.
               nativeContainer = new RelativeLayout(ctx);
               adContainer = new MimoNativeInterceptView(ctx);
               mTemplateAdWorker = AdWorkerFactory.getAdWorker(ctx, adContainer, listener, AdType.AD_TEMPLATE);
               mTemplateAdWorker.loadAndShow(adId);
            } catch (Exception e) {
               String msg = e.getMessage();
               log("请求广告失败 error :" + msg);
               notifyRequestAdFail(msg);
            }
         }
      });

      // True only means the load was dispatched; onAdLoaded or onAdFailed reports the result.
      return true;
   }

   @Override
   public void onFinishClearCache() {
      try {
         if (mTemplateAdWorker != null) {
            // Recycling has its own try, so a failure there still lets the views below be cleared.
            try {
               mTemplateAdWorker.recycle();
            } catch (Exception e) {
               e.printStackTrace();
            }
            mTemplateAdWorker = null;
         }
         log("onFinishClearCache adContainer : " + adContainer);
         if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
         }
         if (nativeContainer != null) {
            nativeContainer.removeAllViews();
            nativeContainer = null;
         }
         if (listener != null) {
            listener = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
         log("onFinishClearCache e :" + e.getMessage());
      }
   }

   @Override
   public void requestTimeOut() {
      log(" requestTimeOut");
      finish();
   }

   private MimoAdListener listener = new MimoAdListener() {
      @Override
      public void onAdPresent() {
         log("onAdPresent");
         notifyShowAd();
      }

      @Override
      public void onAdDismissed() {
         log("onAdDismissed");
      }

      @Override
      public void onAdFailed(String s) {
         // Callbacks that arrive after a timeout or once the activity is finishing are ignored.
         if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing())
            return;
         log("onAdFailed ： " + s);
         notifyRequestAdFail(s);
      }


      @Override
      public void onAdLoaded(int i) {
         if (isTimeOut || ctx == null || ((Activity) ctx).isFinishing()) {
            return;
         }
         try {
            // A count of 0 means nothing was loaded, and it is reported as a failure.
            if (i == 0) {
               log(" ad is null request failed");
               notifyRequestAdFail(" request failed");
               return;
            }
            log(" 请求成功  refs.size() : " + i);
            List<DAUNativeAdsInfo> nativeAdsInfos = new ArrayList<>();
            DAUNativeAdsInfo adsInfo = new DAUNativeAdsInfo(new DAUNativeAdsInfo.DAUNativeAdsInfoListener() {
               @Override
               public void onShowNativeAd(View view) {
                  log("DAUNativeAdsInfoListener onShowNativeAd : ");
               }

               @Override
               public void onClickNativeAd(View view) {
                  log("DAUNativeAdsInfoListener onClickNativeAd : ");
               }

               @Override
               public void onRemoveNativeAd(View view) {
               }
            });


            // adContainer joins nativeContainer only now, after a successful load, and fills it.
            nativeContainer.addView(adContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            View cover = new View(ctx);
            cover.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {

               }
            });
            cover.setBackgroundColor(Color.parseColor("#FFFFFF"));
            // An 80×80 px white view at the top-right corner; its empty click listener makes it
            // consume taps on that corner of the ad.
            RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(80, 80);
            coverParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            nativeContainer.addView(cover, coverParams);
            // The host reads the view to display from "parent_view", with DATA_VIEW as its type
            // and name and company labels alongside.
            HashMap<String, Object> contentMap = new HashMap<>();
            contentMap.put("ration_name", "小米");
            contentMap.put("company", "mimo");
            contentMap.put("parent_view", nativeContainer);
            contentMap.put("type", FeedAdsType.DATA_VIEW);

            adsInfo.setContent(contentMap);
            nativeAdsInfos.add(adsInfo);
            notifyRequestAdSuccess(nativeAdsInfos);


         } catch (Exception e) {
            // Any failure while building the views is reported as a request failure instead.
            e.printStackTrace();
            notifyRequestAdFail("展示广告失败:" + e.getLocalizedMessage());
         }

         log("onAdLoaded");
      }

      @Override
      public void onAdClick() {
         log("onAdClick");
         notifyClickAd();
         // From now on the intercept view takes every touch itself, so the ad's inner views get no
         // further taps.
         adContainer.setIntercept(true);
      }

      @Override
      public void onStimulateSuccess() {
         log("onStimulateSuccess");
      }
   };

   /**
    * 打印日志
    */
   private void log(String log) {
      String tag = adPlatConfig.platId + "------Mimo TemplateNative ";
      DAULogger.LogDByDebug(tag + log);
   }
}
