/*
 * Runs one banner ad slot: show builds a fresh RelativeLayout, and the inherited rotation
 * instantiates adapter classes from the AdsManager "banner" list through newDAUAdsdapter, passing
 * this object as their listener. Adapter callbacks come back through the AdListener methods; the
 * adapter that reports onShowAd becomes the current one and the previous one is finished. Events
 * are forwarded to the caller's BannerAdListener. pause and resume stop and restart the rotation
 * scheduler, close tears down the adapter, scheduler and container, and adView stays null until
 * show creates it.
 */
package com.ad.banner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ixlebex.ad.AdAdapter;
import com.ad.adapter.BannerAdapter;
import com.ads.config.AdCallback;
import com.ads.config.BannerConfig;
import com.ad.listener.AdListener;
import com.ads.listener.BannerAdListener;
import com.ads.manager.AdsManager;
import com.ads.utils.AdLogger;
import com.weltaria.common.ConfigHelper;
import com.weltaria.common.utils.CommonUtil;

import java.lang.reflect.Constructor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BannerAd extends AdRotationController implements AdListener{
	
	static final int BANNER_HEIGHT = 50;
	Context context;
	BannerAdListener adListener;
	RelativeLayout adView;
	public RelativeLayout getAdView() {
		return adView;
	}

	boolean initialized = false;

	public BannerAd(BannerConfig config, Context context, BannerAdListener adListener) {
		this.config = config;
		this.context = context;
		this.adListener = adListener;
		// The adapter class list is read once here; the container is not created until show.
		adapters = AdsManager.getInstance().getAdapterClass().get("banner");
	}
	
	public void show(){
		
		// close always nulls adView, so a new RelativeLayout is built on every show and callers
		// must fetch getAdView again, because the old container was detached from its parent.
		close();
		if(adView == null){
			adView = new RelativeLayout(context);			
		}				
		adView.setVisibility(View.VISIBLE);
		startRequestAd();
	}
	
	public void show(boolean isHighMemory){
		
		// Same sequence as show(), but it first passes the high-memory flag to the rotation
		// controller.
		setHighMemorySDK(isHighMemory);
		close();
		if(adView == null){
			adView = new RelativeLayout(context);			
		}				
		adView.setVisibility(View.VISIBLE);
		startRequestAd();
	}
	
	
	public void startRequestAd() {
		super.startRequestAd(0);
	}
	
	@Override
	protected AdAdapter newDAUAdsdapter(Class<?> cls, AdCallback adCallback) {
		
		AdAdapter mAdapter = null;
		
		try {
			// Each adapter class must expose a public constructor with exactly these five
			// parameter types. Any failure, including a cast error when the class is not a
			// BannerAdapter, prints the stack trace and returns null.
			Constructor<?> ctor = cls .getConstructor(ViewGroup.class, Context.class, BannerConfig.class, AdCallback.class, AdListener.class);

			mAdapter = (BannerAdapter)ctor.newInstance(adView, context, config, adCallback, this);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mAdapter;
	}
	
	public void resume() {
		// restart the rotation only if it was stopped by pause()
		if((adapter == null || ((BannerAdapter)adapter).getBannerRefreshTime() <= 600000) && scheduler != null && scheduler.isShutdown()){
			scheduler = null;
			scheduler = Executors.newScheduledThreadPool(1);
			if(rotationTask != null) rotationTask = null;
			rotationTask = new RotationTask();
			scheduler.schedule(rotationTask, 5000, TimeUnit.MILLISECONDS);
		}		
		
		// The adapter's own lifecycle is forwarded whether or not the rotation restarted.
		if(adapter != null) ((BannerAdapter)adapter).onResume();
	}

	public void pause() {
		
		if((adapter == null || ((BannerAdapter)adapter).getBannerRefreshTime() <= 600000) && scheduler != null)
			scheduler.shutdownNow();
		
		if(adapter != null) ((BannerAdapter)adapter).onPause();
	}
	
	public void close(){
		
		if(adapter != null){
			// The listener is detached before finish, so the finishing adapter's later callbacks
			// no longer reach this controller.
			adapter.setReaAdListener(null);
			adapter.finish();
			adapter = null;
		}
		
		if(scheduler != null){
			scheduler.shutdownNow();
			scheduler = null;
		}
		
		if(rotationTask != null) rotationTask = null;	
		
		if(adView != null){
			adView.removeAllViews();
			ViewGroup viewGroup = (ViewGroup)adView.getParent();
			if(viewGroup != null) viewGroup.removeView(adView);
			adView = null;
		}		
	}
	
	public void destroy(){
		
		close();		
		// onShowAd checks context, so a show callback arriving after destroy is ignored.
		context = null;

	}

	public boolean onBackPressed() {
		boolean result = false;
		
		if(adapter != null){
			// Returns false when no adapter is currently shown.
			result = adapter.onBackPressed(); 
		}
		
		return result;
	}

	@Override
	public void onReceiveAdSuccess(BannerAdapter bannerAdapter) {
		adListener.onReceiveAdSuccess();
	}

	@Override
	public void onReceiveAdFailed(BannerAdapter bannerAdapter, String errorMsg) {
		// Only this adapter is discarded and the caller is not told; overall failure reaches the
		// caller through notifyReceiveAdFailed.
		if(bannerAdapter != null) {
			bannerAdapter.setReaAdListener(null);
			bannerAdapter.finish();
		}
	}

	
	public void setTestPreference(Context context, String key, int value){		
		
		// Test values live in the private "TEST_BANNER" file; commit writes synchronously, and
		// getTestPreference returns 0 for an absent key.
		SharedPreferences sharedPreferences = context.getSharedPreferences("TEST_BANNER", Context.MODE_PRIVATE);
		
		sharedPreferences.edit().putInt(key, value).commit();
		
	}
	
	public int getTestPreference(Context context, String key){
			
		SharedPreferences sharedPreferences = context.getSharedPreferences("TEST_BANNER", Context.MODE_PRIVATE);
		
		return sharedPreferences.getInt(key, 0);
	}

	@Override
	public void onShowAd(BannerAdapter bannerAdapter) {
		
		if (adView != null && context != null) {
			//judge and show banner close button
			if (bannerAdapter != null && bannerAdapter.showCloseBtn && ((BannerConfig)config).closeBtn==1 && ConfigHelper.getBoolean("ShowBannerCloseButton", false)) {				
				Button btnClose = getCloseButton(context, adView);
				adView.addView(btnClose);							
			}
			
			AdLogger.LogDByDebug("onShowAd------this.adapter : " + this.adapter);
			// Only the newest shown adapter is kept alive; the one it replaces is detached and
			// finished.
			if(this.adapter != null){
				this.adapter.setReaAdListener(null);
				this.adapter.finish();
				this.adapter = null;
			}
			this.adapter = bannerAdapter;					
			adListener.onShowAd();			
		}
	}

	@Override
	public void onClickAd(BannerAdapter bannerAdapter) {
		adListener.onClickAd();
	}

	@Override
	public void onCloseAd(BannerAdapter bannerAdapter) {
		adListener.onCloseAd();
	}
	
	@Override
	protected void notifyReceiveAdFailed(String errorMsg) {
		adListener.onReceiveAdFailed(errorMsg);
	}
	
	private int getBannerCloseTime(){
		
		if(adapter != null){
			return ((BannerAdapter)adapter).getBannerCloseTime();
		}
		
		// Without an adapter, the config value is scaled by 1000, e.g. 2.5 becomes 2500.
		return (new Double(((BannerConfig)config).banCloseTime * 1000.0)).intValue();
	}
	
	private View.OnClickListener closeBtnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			AdLogger.LogDByDebug("closeBtnClick------onClick : ");
			
			if(adView != null){
		        adView.setVisibility(View.GONE);	
		        //pause
		        pause();
		        
		        int closeTime = getBannerCloseTime();
		        // Short delays are replaced: 2500 becomes 60000, while 20000 is kept.
		        if (closeTime < 15000) closeTime = 60000;
		        
		        AdLogger.LogDByDebug("closeBtnClick------closeTime " + closeTime);
		        // The no-argument Handler uses the click's thread, so the delayed resume and the
		        // visibility change run on the UI thread.
		        Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    	//resume
                    	resume();  
                    	// close may have nulled adView during the delay; resume then finds no
                    	// scheduler and only the visibility step is skipped.
                    	AdLogger.LogDByDebug("closeBtnClick------onClick adView : " + adView );
                    	if(adView != null) adView.setVisibility(View.VISIBLE);	
                    }
                }, closeTime);
			}
			// The caller is notified even when there was no container to hide.
			adListener.onCloseAd();
		}
	};

	private Button getCloseButton(Context context, View relativeView) {
		// 增加广告关闭按钮
		int closeBtnImgID = getResourcesID(context, "drawable", "ic_ad_close");
		Drawable d = context.getResources().getDrawable(closeBtnImgID);
		Button btnClose = new Button(context);
		btnClose.setBackgroundDrawable(d);
		btnClose.setPadding(0, 0, 0, 0);
		btnClose.setText("关闭");
		btnClose.setTextSize(8);
		btnClose.setTextColor(Color.WHITE);
		
		btnClose.setOnClickListener(closeBtnClick);

		float closeBtnSize = 20;

		// The 20 dp size is converted to pixels for both width and height.
		int closeBtnWidth = CommonUtil.dip2px(context, closeBtnSize); // 根据需要设定按钮大小
		int closeBtnHeight = CommonUtil.dip2px(context, closeBtnSize);
		
		RelativeLayout.LayoutParams btnparams = new RelativeLayout.LayoutParams(closeBtnWidth, closeBtnHeight);
		
		int nViewID = relativeView.getId();
		
		// -1 means the view has no id, as with the container built in show, so the button goes to
		// the parent's top-right corner; otherwise it aligns with the view's top-right.
		if(nViewID == -1){
			btnparams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			btnparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		} else {
			btnparams.addRule(RelativeLayout.ALIGN_TOP, nViewID);
			btnparams.addRule(RelativeLayout.ALIGN_RIGHT, nViewID);
		}
		// 设定右边界和广告内容要紧挨着
		btnparams.setMargins(0, 0, 0, 0);

		btnClose.setLayoutParams(btnparams);

		return btnClose;

	}

	private int getResourcesID(Context context, String type, String name) {
		ApplicationInfo applicationinfo = context.getApplicationInfo();
		int resId = context.getResources().getIdentifier(name, type, applicationinfo.packageName);
		return resId;
	}

}
