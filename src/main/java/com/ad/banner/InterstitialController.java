/*
 * Keeps one interstitial adapter per configured platform id and chooses which loaded one to show.
 * The constructor and load() stop adapters whose platform has left the config, then build the
 * missing ones by reflection and start their loads. Adapters report back through the
 * AdCoreListener callbacks, and each load success files the adapter in loadedAdapters under its
 * priority value. show() picks from that map by priority group and lowest show share, and arms a
 * timeout that onShowAd cancels. It then retries failed loads, and it reloads first any adapter
 * that asks for it when orientation changed between load and show.
 */
package com.ad.banner;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;

import com.ads.config.AdCallback;
import com.ads.config.InterstitialConfig;
import com.ads.listener.AdCoreListener;
import com.ads.listener.InterstitialAdListener;
import com.ads.utils.AdLogger;
import com.ads.manager.AdsManager;
import com.ixlebex.ad.AdAdapter;
import com.ixlebex.ad.BaseInterstitialAdapter;
import com.weltaria.common.BaseActivityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;

/**
 * Every adapter it builds gets this controller as its AdCoreListener, so all adapter events arrive
 * at the callback methods below.
 */
public class InterstitialController extends AdRotationController implements AdCoreListener {

    /**
     * Passed to every adapter constructor and read by setOrientation; close() sets it to null.
     */
    Context                                         context;
    InterstitialAdListener                          listener;
    /**
     * The adapter most recently handed startShowAd; lifecycle, back-press and activity-result
     * calls are forwarded to it, and TimeShowRunnable reads it when it fires.
     */
    BaseInterstitialAdapter                         currentAdapter;

    /**
     * Adapters whose load succeeded and that have not yet been shown, in ascending priority value,
     * so the first key is tried first. The hundreds part of a key is its priority group and a
     * remainder of 0 marks the group's lead platform. A second adapter with an equal priority
     * value replaces the first.
     */
    TreeMap<Double, BaseInterstitialAdapter>        loadedAdapters        = new TreeMap<Double, BaseInterstitialAdapter>();
    /**
     * Every live adapter, loaded or not, one per platform id; it stops a second adapter being
     * built for the same platform and tells startShowInter whether an adapter is still current.
     */
    HashMap<Integer, BaseInterstitialAdapter>       adaptersByPlatId      = new HashMap<Integer, BaseInterstitialAdapter>();

    /**
     * Milliseconds passed to postDelayed before TimeShowRunnable runs, unless onShowAd removes it
     * first.
     */
    private int                                     SHOW_TIME             = 2000;
    /**
     * The no-argument Handler posts to the looper of the thread that built the controller.
     */
    private Handler                                 mHandler;

    public InterstitialController(InterstitialConfig homeConfig, Context context, InterstitialAdListener listenerHome) {
        this.config                     = homeConfig;
        this.context                    = context;
        this.listener                   = listenerHome;
        // Class table under the "inters" key, used by findAdapterClass in the base class.
        this.adapters                   = AdsManager.getInstance().getAdapterClass().get("inters");
        // Loading starts here, and mHandler is only assigned on the next line after this returns.
        startIntersRequestAd();
        mHandler = new Handler();
    }

    /**
     * Re-syncs the adapters with the current config; adapters that already exist are kept as they
     * are, and failed loads are retried only through show().
     */
    public void load() {
        startIntersRequestAd();
    }

    /**
     * Records the current orientation as the load orientation, then works on a copy of the config
     * list. With a null config the list stays empty, so every tracked adapter is stopped and none
     * is built.
     */
    private void startIntersRequestAd(){
        setOrientation();
        List<AdCallback> mAdPlatDistribConfig = new ArrayList<AdCallback>();
        if (config != null) {
            mAdPlatDistribConfig         = Collections.synchronizedList(new ArrayList<AdCallback>(config.adPlatDistribConfigs));
        }
        stopOldPlatAdapter(mAdPlatDistribConfig);
        BaseInterstitialAdapter interstitialAdapter;
        for (int index = 0; index < mAdPlatDistribConfig.size(); index ++ ) {
            AdCallback adPlatDistribConfig = mAdPlatDistribConfig.get(index);
            Class<?> adpaterClass = findAdapterClass(adPlatDistribConfig.platId,true);
            AdLogger.LogDByDebug("startIntersRequestAd 111 platId : " + adPlatDistribConfig.platId);
            AdLogger.LogDByDebug("startIntersRequestAd adpaterClass : " + adpaterClass);
            // Skips platforms with no adapter class and platforms that already have a live
            // adapter.
            if (adpaterClass != null && !adaptersByPlatId.containsKey(adPlatDistribConfig.platId)) {
                AdPlatAdapter adapterContainer    = new AdPlatAdapter(adpaterClass, adPlatDistribConfig);
                // A null result is not registered, so the next load() tries that platform again.
                interstitialAdapter     = (BaseInterstitialAdapter) newDAUAdsdapter(adapterContainer.adapterClass, adapterContainer.adPlatConfig);
                if (interstitialAdapter != null) {
                    // The adapter enters loadedAdapters only later, when it calls
                    // onReceiveAdSuccess.
                    interstitialAdapter.startloadInter();
                    adaptersByPlatId.put(adPlatDistribConfig.platId, interstitialAdapter);
                }
            }
        }
        AdLogger.LogDByDebug("startIntersRequestAd mPlatIdIntersAdapters : " + adaptersByPlatId);
    }

    /**
     * For each tracked adapter it does a linear scan of the new list for its platform id. For
     * example, with tracked ids {1, 5} and configured ids {1, 7}, adapter 5 is stopped and removed
     * from both maps, and startIntersRequestAd then builds 7.
     */
    private void stopOldPlatAdapter(List<AdCallback> mAdPlatDistribConfig) {
        AdLogger.LogDByDebug("stopOldPlatAdapter inter mLoadAdapters 111: " + loadedAdapters);
        Iterator<Entry<Integer, BaseInterstitialAdapter>> iterator = adaptersByPlatId.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Integer, BaseInterstitialAdapter> entry   = iterator.next();
            int platId                                      = entry.getKey();
            boolean isExist                                 = false;
            for (int index = 0; index < mAdPlatDistribConfig.size(); index ++ ) {
                if(platId == mAdPlatDistribConfig.get(index).platId){
                    isExist = true;
                    break;
                }
            }
            if(isExist == false){
                AdLogger.LogDByDebug("stopOldPlatAdapter inter platid : " + platId);
                BaseInterstitialAdapter adapter = entry.getValue();
                adapter.stopLoad();
                // Removing through the iterator keeps the entrySet iteration valid while the map
                // shrinks.
                iterator.remove();
                loadedAdapters.remove(adapter.getAdPriorityPercent());
            }
        }
        AdLogger.LogDByDebug("stopOldPlatAdapter inter mLoadAdapters 222: " + loadedAdapters);
    }

    /**
     * Restarts only the adapters whose isLoadFaile() is true; adapters still loading or already
     * loaded are left alone.
     */
    private void requestIntersAd(){
        Iterator<Entry<Integer, BaseInterstitialAdapter>> mIterator         = adaptersByPlatId.entrySet().iterator();
        while (mIterator.hasNext()) {
            Entry<Integer, BaseInterstitialAdapter> entry                   = mIterator.next();
            BaseInterstitialAdapter adapter                                 = entry.getValue();
            AdLogger.LogDByDebug("requestIntersAd adpater load fail : " + adapter.isLoadFaile());
            if (adapter.isLoadFaile()){
                adapter.startloadInter();
            }
        }
    }

    public boolean isLoaded() {
        return loadedAdapters.size() > 0;
    }

    /**
     * Counts a request on every call with a config, even when nothing is loaded. After the show
     * attempt it restarts failed loads and resets both orientations, so the next needReload check
     * compares against the orientation at this call.
     */
    public void show() {
        if(config   == null){
            return;
        }
        reportIntersRequest();
        if(isLoaded()){
            startShow();
        }
        requestIntersAd();
        setOrientation();
    }
    
    private void startShow(){
        List<Double> keys      = new ArrayList(loadedAdapters.keySet());
        AdLogger.LogDByDebug("startShow show keys : " + keys);
        if (keys.size() < 1) {
            return;
        }

        // Example: first key 200.0 gives group 2 with remainder 0, so that adapter is shown at
        // once. First key 201.0 gives group 2 with remainder 1, so the other group-2 keys are
        // gathered below.
        double sequence         = keys.get(0);
        int sequenceInt         = (int) (sequence/100);
        boolean isFirstPlat     = (int)(sequence%100) == 0? true:false;

        if(isFirstPlat || keys.size() == 1){
            startShowInter(loadedAdapters.get(sequence));
        }else{
            // Collect the loaded adapters in the lowest priority group and show the one with the lowest show percent
            List<BaseInterstitialAdapter> playAdapter   = new ArrayList<BaseInterstitialAdapter>();
            playAdapter.add(loadedAdapters.get(sequence));
            for (int index=1; index < keys.size(); index++) {
                // Keys are ascending, so the first key outside the group ends it; keys [201.0,
                // 203.0, 305.0] give the candidates 201.0 and 203.0.
                int sequenceIntCur = (int) (keys.get(index) / 100);
                if (sequenceIntCur != sequenceInt) {
                    break;
                }else{
                    playAdapter.add(loadedAdapters.get(keys.get(index)));
                }
            }

            BaseInterstitialAdapter showInterAdapter     = playAdapter.get(0);
            AdLogger.LogDByDebug("0 showPercent : " + showInterAdapter.getShowNumPercent());
            if (playAdapter.size() > 1){
                for (int index=1; index < playAdapter.size(); index++) {
                    AdLogger.LogDByDebug(index + " showPercent : " + playAdapter.get(index).getShowNumPercent());
                    // Strict less-than keeps the earlier key when show shares tie.
                    if(playAdapter.get(index).getShowNumPercent() < showInterAdapter.getShowNumPercent()){
                        showInterAdapter     = playAdapter.get(index);
                    }
                }
            }

            AdLogger.LogDByDebug("showInterAdapter : " + showInterAdapter.getAdPlatId());
            startShowInter(showInterAdapter);
        }
    }

    /**
     * Either skips the adapter and tries the next candidate, or shows it and removes it from the
     * loaded pool.
     */
    private void startShowInter(BaseInterstitialAdapter adapter){
        // An adapter that stopOldPlatAdapter has dropped is discarded without being shown.
        if(!adaptersByPlatId.containsKey(adapter.getAdPlatId())){
            showNextInter(adapter);
            return;
        }else if(needReload(adapter) || !adapter.isLoaded()){
            AdLogger.LogDByDebug("startShowInter show next video ");
            adapter.startloadInter();
            showNextInter(adapter);
        }else{
            currentAdapter = adapter;
            // The timeout is posted before startShowAd, so an onShowAd fired from inside
            // startShowAd can still remove it.
            mHandler.postDelayed(TimeShowRunnable, SHOW_TIME);
            adapter.startShowAd();
            if(loadedAdapters.containsValue(adapter)){
                loadedAdapters.remove(adapter.getAdPriorityPercent());
            }
            AdLogger.LogDByDebug("startShowInter mLoadAdapters sizi: " + loadedAdapters.size());
            // The listener hears of an empty pool right after a successful show start; the ad
            // being shown is not affected.
            if(loadedAdapters.size() < 1){
                notifyReceiveAdFailed("插屏全部播放完");
            }
        }
    }

    /**
     * Removes the rejected adapter's entry and calls startShow again, so each pass shrinks the
     * map. Once it is empty, the failure is reported instead.
     */
    private void showNextInter(BaseInterstitialAdapter adapter){
        if(loadedAdapters.containsValue(adapter)){
            loadedAdapters.remove(adapter.getAdPriorityPercent());
        }
        AdLogger.LogDByDebug("startShowInter mLoadAdapters sizi: " + loadedAdapters.size());
        if(loadedAdapters.size() < 1){
            notifyReceiveAdFailed("插屏全部播放完");
        }else{
            startShow();
        }
    }

    private void reportIntersRequest() {
        AdLogger.LogDByDebug("DAUInterstitialController reportIntersRequest");
        super.reportPlatformRequest();
    }

    /**
     * Called from onShowAd, so a report goes out for each ad that actually appears.
     */
    private void reportIntersBack() {
        AdLogger.LogDByDebug("DAUInterstitialController reportIntersBack");
        if (config   == null) {
            return;
        }
        super.reportPlatformBack();
    }

    @Override
    protected AdAdapter newDAUAdsdapter(Class<?> adapterClass, AdCallback adPlatConfig) {
        BaseInterstitialAdapter mDAUInterstitialAdapter = null;

        try {
            mDAUInterstitialAdapter = (BaseInterstitialAdapter) adapterClass
                    .getConstructor(new Class[] { Context.class, InterstitialConfig.class, AdCallback.class, AdCoreListener.class })
                    .newInstance(new Object[] { context, config, adPlatConfig, this });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDAUInterstitialAdapter;
    }

    /**
     * Clears only the context. After this, setOrientation keeps the last recorded orientations,
     * and adapters built later get a null context.
     */
    public void close() {
        context = null;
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

    /**
     * Returns the shown adapter's answer, or false when nothing has been shown.
     */
    public boolean onBackPressed() {
        if(currentAdapter != null){
            return currentAdapter.onBackPressed();
        }
        return false;
    }

    @Override
    public void onReceiveAdSuccess(BaseInterstitialAdapter adapter) {
        // Duplicate priority values overwrite each other. The app listener is told on each adapter
        // success, so it can hear this several times per load round.
        loadedAdapters.put(adapter.getAdPriorityPercent(), adapter);
        AdLogger.LogDByDebug("onReceiveAdSuccess mLoadAdapters : " + loadedAdapters);
        listener.onReceiveAdSuccess();
    }

    @Override
    public void onReceiveAdFailed(BaseInterstitialAdapter adapter, String cause) {
    }

    @Override
    public void onShowAd(BaseInterstitialAdapter adapter) {
        // Cancels the pending timeout for the ad that just appeared.
        if (mHandler != null) {
            mHandler.removeCallbacks(TimeShowRunnable);
        }
        reportIntersBack();
        listener.onShowAd();
    }

    @Override
    public void onClickAd(BaseInterstitialAdapter adapter) {
        listener.onClickAd();
    }

    @Override
    public void onCloseAd(BaseInterstitialAdapter adapter) {
        listener.onCloseAd();
    }

    @Override
    protected void notifyReceiveAdFailed(String cause) {
        listener.onReceiveAdFailed(cause);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(currentAdapter != null){
            currentAdapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Fires when the ad has not reported being shown within SHOW_TIME
    private Runnable TimeShowRunnable                 = new Runnable() {

        // Runs on mHandler's looper SHOW_TIME ms after startShowInter posted it. It reads
        // currentAdapter at that moment, calls onShowDelay, logs an "InsertTimeOut" event tagged
        // with the platform id, and passes event code 4 to the adapter.
        @Override
        public void run() {
            AdLogger.LogDByDebug("TimeShowRunnable " + "mShowIntersAdapter.getAdPlatId() " + currentAdapter.getAdPlatId());
            if(currentAdapter != null){
                currentAdapter.onShowDelay();
            }
            BaseActivityHelper.onEvent("InsertTimeOut", String.valueOf(currentAdapter.getAdPlatId()));
            currentAdapter.adsOnNewEvent(4);
        }
    };

    /**
     * Both start as portrait until setOrientation reads the context's configuration.
     */
    private int mLoadOrientation = Configuration.ORIENTATION_PORTRAIT;
    private int mShowOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Changes only the show orientation, so a later mismatch with the load orientation makes
     * needReload true for adapters that opt in.
     */
    public void onConfigChanged(int newConfig){
        mShowOrientation = newConfig;
        AdLogger.LogDByDebug("onConfigChanged mShowOrientation : " + mShowOrientation);
    }

    private void setOrientation(){
        // With a null context both values keep their previous setting.
        if(context != null && context.getResources()!= null){
            Configuration config    = context.getResources().getConfiguration();
            mLoadOrientation        = config.orientation;
            mShowOrientation        = config.orientation;
        }
        AdLogger.LogDByDebug("setOrientation mLoadOrientation : " + mLoadOrientation);
    }

    /**
     * True only when the adapter's reLoadByConfigChang() is true and the orientations differ;
     * loaded in portrait and shown after onConfigChanged reports landscape gives true.
     */
    private boolean needReload(BaseInterstitialAdapter adapter){
        AdLogger.LogDByDebug("needReload adapter : " + adapter.reLoadByConfigChang());
        if(adapter.reLoadByConfigChang()){
            if(mShowOrientation != mLoadOrientation){
                return true;
            }
        }
        return false;
    }
}
