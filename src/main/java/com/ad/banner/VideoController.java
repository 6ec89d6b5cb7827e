/*
 * Keeps one video adapter per configured platform id and chooses which loaded one to show. The
 * constructor and load() stop adapters whose platform has left the config, then build missing ones
 * by reflection and start their loads. A load success files the adapter in loadedAdapters by
 * priority value, and show() picks by priority group and lowest show share. Adapter events arrive
 * through the VideoListener callbacks and are forwarded to the app's VideoAdListener. There is no
 * orientation check, and show() neither reports requests nor retries failed loads; the caller must
 * invoke reportVideoRequest and reportVideoBack.
 */
package com.ad.banner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.ads.config.AdCallback;
import com.ads.config.VideoConfig;
import com.ads.listener.VideoAdListener;
import com.ad.listener.VideoListener;
import com.ads.utils.AdLogger;
import com.ads.manager.AdsManager;
import com.ixlebex.ad.AdAdapter;
import com.ixlebex.ad.VideoAdapter;
import com.weltaria.common.BaseActivityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;

public class VideoController extends AdRotationController implements VideoListener {

	VideoAdListener		  listener;
	Context		 		  context;
	/**
	 * The adapter most recently handed startShowAd; lifecycle calls and TimeShowRunnable use it.
	 */
	VideoAdapter   		  currentAdapter;

	/**
	 * Loaded, not yet shown adapters in ascending priority value; the hundreds part of a key is
	 * the group, and equal values overwrite each other.
	 */
	TreeMap<Double, VideoAdapter>   		loadedAdapters        = new TreeMap<Double, VideoAdapter>();
	/**
	 * Every live adapter, one per platform id, whether loaded or not.
	 */
	HashMap<Integer, VideoAdapter> 	        adaptersByPlatId      = new HashMap<Integer, VideoAdapter>();

	private int                             SHOW_TIME             = 2000;
	private Handler                         mHandler;

	public VideoController (VideoConfig config, Context context, VideoAdListener listener) {
		this.config          		= config;
		this.context             	= context;
		this.listener            	= listener;
		// Class table under the "video" key, used by findAdapterClass.
		this.adapters            	= AdsManager.getInstance().getAdapterClass().get("video");
        // Loading starts before mHandler is assigned on the next line.
        startVideoRequestAd();
        mHandler = new Handler();
	}

	public void load() {
		startVideoRequestAd();
	}
    
    /**
     * With a null config the list stays empty, so every tracked adapter is stopped and none is
     * built.
     */
    public void startVideoRequestAd() {
		List<AdCallback> mAdPlatDistribConfig = new ArrayList<AdCallback>();
		if (config != null) {
			mAdPlatDistribConfig 		= Collections.synchronizedList(new ArrayList<AdCallback>(config.adPlatDistribConfigs));
		}
		stopOldPlatAdapter(mAdPlatDistribConfig);
		VideoAdapter videoAdapter;
		for (int index = 0; index < mAdPlatDistribConfig.size(); index ++ ) {
			AdCallback adPlatDistribConfig 		= mAdPlatDistribConfig.get(index);			
			AdLogger.LogDByDebug("startVideoRequestAd adPlatDistribConfig.platId : "+ adPlatDistribConfig.platId);
			// A platform with no adapter class is logged and skipped.
			Class<?> adpaterClass     			= findAdapterClass(adPlatDistribConfig.platId);
			if (adpaterClass == null) {
				AdLogger.LogDByDebug("startVideoRequestAd 无此适配器 ");
				continue;
			}

			// An existing adapter is left untouched, so a platform whose load failed is not
			// reloaded by this call.
			if (!adaptersByPlatId.containsKey(adPlatDistribConfig.platId)) {
				AdPlatAdapter adapterContainer       = new AdPlatAdapter(adpaterClass, adPlatDistribConfig);
				videoAdapter      = (VideoAdapter) newDAUAdsdapter(adapterContainer.adapterClass, adapterContainer.adPlatConfig);
				if (videoAdapter != null) {
					videoAdapter.startloadVideo();
					// It reaches loadedAdapters only through onVideoAdLoaded.
					adaptersByPlatId.put(adPlatDistribConfig.platId, videoAdapter);
				}
			}
		}
		AdLogger.LogDByDebug("startVideoRequestAd mPlatIdVideoAdapters : " + adaptersByPlatId);
	}

	/**
	 * Stops and forgets each tracked adapter whose platform id is absent from the new list, and
	 * also drops its loaded entry by priority value.
	 */
	private void stopOldPlatAdapter(List<AdCallback> mAdPlatDistribConfig) {
		AdLogger.LogDByDebug("stopOldPlatAdapter mVideoLoadAdapters 111: " + loadedAdapters);
		Iterator<Entry<Integer, VideoAdapter>> iterator = adaptersByPlatId.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer,VideoAdapter> entry       = iterator.next();
            int platId                              = entry.getKey();
			boolean isExist 						= false;
			for (int index = 0; index < mAdPlatDistribConfig.size(); index ++ ) {
				if(platId == mAdPlatDistribConfig.get(index).platId){
					isExist = true;
					break;
				}
			}
			if(isExist == false){
				AdLogger.LogDByDebug("stopOldPlatAdapter video platid : " + platId);
				VideoAdapter adapter = entry.getValue();
				adapter.stopLoad();
				// Removing through the iterator keeps the iteration valid.
				iterator.remove();
				loadedAdapters.remove(adapter.getAdPriorityPercent());
			}
        }
		AdLogger.LogDByDebug("stopOldPlatAdapter mVideoLoadAdapters 222: " + loadedAdapters);
	}
	
	@Override
    protected AdAdapter newDAUAdsdapter(Class<?> adapterClass, AdCallback adPlatConfig) {
        VideoAdapter mVideoAdapter  				= null;
        try {
        	mVideoAdapter = (VideoAdapter) adapterClass.getConstructor(new Class[] { 
        			Context.class, 
        			VideoConfig.class,
                    AdCallback.class, 
                    VideoListener.class }).newInstance(context, config, adPlatConfig, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mVideoAdapter;
    }

	@Override
	protected void notifyReceiveAdFailed(String cause) {
		listener.onVideoAdFailedToLoad(cause);
	}

	@Override
	public void onVideoAdLoaded(VideoAdapter adapter) {
		AdLogger.LogDByDebug("adapter.getAdPriorityPercent() " + adapter.getAdPriorityPercent());
		// The app listener hears of each adapter's success, possibly several times per load round.
		loadedAdapters.put(adapter.getAdPriorityPercent(), adapter);
		listener.onVideoAdLoaded();
	}

	@Override
	public void onVideoAdFailedToLoad(VideoAdapter adapter, String cause) {
	}

	@Override
	public void onVideoStarted(VideoAdapter adapter) {
		// Cancels the pending timeout once the video starts.
		if (mHandler != null) {
			mHandler.removeCallbacks(TimeShowRunnable);
		}
		listener.onVideoStarted();
	}

	@Override
	public void onVideoCompleted(VideoAdapter adapter) {
		listener.onVideoCompleted();
	}

	@Override
	public void onVideoAdClosed(VideoAdapter adapter) {
		listener.onVideoAdClosed();
	}

	@Override
	public void onVideoRewarded(VideoAdapter adapter, String cause) {
		listener.onVideoRewarded(cause);
	}

	public boolean isLoaded() {
		return (loadedAdapters != null && loadedAdapters.size() > 0);
	}

	/**
	 * Public and not called from show(), so the caller decides when a request is counted; it is
	 * skipped with a null config.
	 */
	public void reportVideoRequest() {
		AdLogger.LogDByDebug("DAUVideoController reportVideoRequest");
		if (config   == null) {
			return;
		}
		super.reportPlatformRequest();
	}

	public void reportVideoBack() {
		AdLogger.LogDByDebug("DAUVideoController reportVideoBack");
		if (config   == null) {
			return;
		}
		super.reportPlatformBack();
	}

	/**
	 * An empty pool returns without telling the listener. Example: keys [301.0, 302.0, 410.0] give
	 * group 3 with remainder 1, so 301.0 and 302.0 compete and the lower show share wins.
	 */
	public void show() {
		VideoAdapter videoAdapter;
		List<Double> keys      						= new ArrayList(loadedAdapters.keySet());
		AdLogger.LogDByDebug("DAUVideoController show keys : " + keys);
		if (keys.size() < 1) {
			return;
		}

		double sequence         				 	= keys.get(0);
		int sequenceInt         					= (int) (sequence/100);
		boolean isFirstPlat     					= (int)(sequence%100) == 0? true:false;

		if(isFirstPlat || keys.size() == 1){
			videoAdapter 							= loadedAdapters.get(sequence);
			startShowVideo(videoAdapter);
		}else{
			// Collect the loaded adapters in the lowest priority group and show the one with the lowest show percent
			List<VideoAdapter> playAdapter = new ArrayList<VideoAdapter>();
			playAdapter.add(loadedAdapters.get(sequence));
			for (int index=1; index < keys.size(); index++) {
				// Keys are ascending, so the first key in another group ends the candidates.
				int sequenceIntCur = (int) (keys.get(index) / 100);
				if (sequenceIntCur != sequenceInt) {
					break;
				}else{
					playAdapter.add(loadedAdapters.get(keys.get(index)));
				}
			}

			VideoAdapter dauVideoAdapter     = playAdapter.get(0);
			AdLogger.LogDByDebug("0 showPercent : " + dauVideoAdapter.getShowNumPercent());
			if (playAdapter.size() > 1){
				for (int index=1; index < playAdapter.size(); index++) {
					AdLogger.LogDByDebug(index + " showPercent : " + playAdapter.get(index).getShowNumPercent());
					// Strict less-than keeps the earlier key when show shares tie.
					if(playAdapter.get(index).getShowNumPercent() < dauVideoAdapter.getShowNumPercent()){
						dauVideoAdapter     = playAdapter.get(index);
					}
				}
			}
			AdLogger.LogDByDebug("show dauVideoAdapter : " + dauVideoAdapter.getAdPlatId());
			startShowVideo(dauVideoAdapter);
		}
	}

	private void startShowVideo(VideoAdapter adapter) {
		// An adapter no longer tracked is dropped and the next candidate is tried.
		if(!adaptersByPlatId.containsKey(adapter.getAdPlatId())){
			showNextVideo(adapter);
			return;
		}else if(!adapter.isLoaded()){
			AdLogger.LogDByDebug("startShowVideo show next video ");
			adapter.startloadVideo();
			showNextVideo(adapter);
		}else {
			currentAdapter = adapter;
			// Posted before startShowAd, so an onVideoStarted fired from inside startShowAd can
			// still cancel it.
			mHandler.postDelayed(TimeShowRunnable, SHOW_TIME);
			adapter.startShowAd();
			if(loadedAdapters.containsValue(adapter)){
				loadedAdapters.remove(adapter.getAdPriorityPercent());
			}
			AdLogger.LogDByDebug("startShowVideo mVideoLoadAdapters sizi : " + loadedAdapters.size());
			// Emptying the pool right after a successful start still reports a load failure with a
			// fixed message.
			if(loadedAdapters.size() < 1){
				listener.onVideoAdFailedToLoad("视频全部播放完");
			}
		}
	}

	/**
	 * Drops the rejected entry and calls show() again, so each pass shrinks the map until a
	 * candidate is shown or the pool is empty.
	 */
	private void showNextVideo(VideoAdapter adapter){
		if(loadedAdapters.containsValue(adapter)){
			loadedAdapters.remove(adapter.getAdPriorityPercent());
		}
		AdLogger.LogDByDebug("startShowVideo mVideoLoadAdapters sizi : " + loadedAdapters.size());
		if(loadedAdapters.size() < 1){
			listener.onVideoAdFailedToLoad("视频全部播放完");
		}else{
			show();
		}
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(currentAdapter != null){
			currentAdapter.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void resume() {
		if(currentAdapter != null){
			currentAdapter.onResume();
		}
	}

	public void pause() {
		if(currentAdapter != null){
			currentAdapter.onPause();
		}
	}

	public void close() {
	}

	/**
	 * The adapter's return value is not passed on.
	 */
	public void onBackPressed() {
		if(currentAdapter != null){
			currentAdapter.onBackPressed();
		}
	}

	// Fires when the video has not reported starting within SHOW_TIME
	private Runnable TimeShowRunnable                 = new Runnable() {

		// Runs SHOW_TIME ms after startShowVideo unless onVideoStarted removed it. It logs a
		// "VideoTimeOut" event with the platform id of currentAdapter and passes event code 4 to
		// that adapter.
		@Override
		public void run() {
			int platId = currentAdapter.getAdPlatId();
			AdLogger.LogDByDebug("TimeShowRunnable " + "platId " + platId);
			BaseActivityHelper.onEvent("VideoTimeOut", String.valueOf(platId));
			currentAdapter.adsOnNewEvent(4);
		}
	};
}
