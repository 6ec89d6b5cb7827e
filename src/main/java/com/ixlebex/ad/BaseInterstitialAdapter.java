/*
 * Base for interstitial adapters that runs one request per load, tracks whether the current
 * request is pending, succeeded or failed, and forwards SDK events to the core listener while
 * reporting and counting them. startloadInter checks the per-platform request cap through
 * AdNumManager, calls the subclass's startRequestAd and arms a timeout on the handler.
 * notifyRequestAdSuccess or notifyRequestAdFail cancels that timeout, and notifyCloseAd resets the
 * state and loads the next ad. stopLoad blocks later loads and drops pending handler work.
 */
package com.ixlebex.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.ads.config.AdCallback;
import com.ads.config.InterstitialConfig;
import com.ads.listener.AdCoreListener;
import com.ads.utils.AdLogger;
import com.ads.utils.AdNumManager;
import com.app.adconfig.ConfigLoader;

/**********************************************
 *@功能描述 插屏广告子类需要继承此类
 *********************************************/
public abstract class BaseInterstitialAdapter extends AdAdapter {

    protected AdCoreListener coreListener;

    public static int STATE_START = 0;
    public static int STATE_SUCCESS = 1;
    public static int STATE_FAIL = 2;

    /**
     * Set to STATE_START while a request is pending or after a close, STATE_SUCCESS after a load
     * and STATE_FAIL after a failure or timeout; isLoadFaile reads it.
     */
    protected int mInterState = STATE_START;// 0 开始， 1 成功，2 失败，

    /**
     * Set on each successful load and cleared at the first show, so each loaded ad is reported as
     * shown at most once.
     */
    private boolean canReportShow = false;//标记是否可以上报展示,防止多次展示上报
    /**
     * Milliseconds from adzConfig.reqOutTime seconds, truncated; for example 2.5 becomes 2500.
     */
    private int mReqOutTime;// 请求超时时间
    private Handler mHandler;
    private double mReqInter = 5d; //重试间隔时间，默认5S
    private double mRetryTimes = 5d; //重试次数，默认5次
    private boolean mStopLoad = false;


    public BaseInterstitialAdapter(Context ctx, InterstitialConfig adzConfig, AdCallback adPlatConfig, AdCoreListener coreListener){
        this.ctx = ctx;
        this.adzConfig = adzConfig;
        this.adPlatConfig = adPlatConfig;
        this.coreListener = coreListener;
        // new Handler() binds to the constructing thread's looper, so the timeout runs on that
        // thread; constructing on a thread without a looper throws.
        mHandler = new Handler();
        mReqOutTime = new Double(adzConfig.reqOutTime * 1000).intValue();
        AdLogger.LogDByDebug("DAUInterstitialAdapter mReqOutTime : "+ mReqOutTime);

        // Only positive config values replace the defaults.
        if(adPlatConfig.retryTimes > 0){
            mRetryTimes = adPlatConfig.retryTimes;
        }

        if(adPlatConfig.reqInter > 0){
            mReqInter = adPlatConfig.reqInter;
        }
        mStopLoad = false;
    }

    public int getAdPlatId() {
        return adPlatConfig.platId;
    }

    public double getAdPriorityPercent() {
        // Sort key of (priority + percent) * 100 plus platId / 1e6 as a small tie-breaker; for
        // example priority 2, percent 0.3 and platId 640 give about 230.00064.
        return ((adPlatConfig.priority + adPlatConfig.percent) * 100  + adPlatConfig.platId / 1e6);
    }
    public int getAdPriority() {
        return adPlatConfig.priority;
    }
    public double getAdPercent() {
        return adPlatConfig.percent;
    }

    @Override
    public boolean handle(int reason) {
        return false;
    }

    /**
     * 插屏独有：获取插屏倒计时时间
     * @return
     */
    public double getCountDown() {
        // A negative countdown falls back to 5 seconds; zero is kept.
        double countDown = ((InterstitialConfig)adzConfig).countDown;
        if (countDown < 0) {
            countDown = 5d;
        }
        return countDown;
    }


    public abstract boolean isLoaded();

    public boolean reLoadByConfigChang() {
        return false;
    }



    public abstract boolean startRequestAd();

    /**
     * The stop flag is checked first, so nothing is requested after stopLoad. The state is reset
     * before the cap check, so a capped request leaves STATE_START rather than a stale failure.
     */
    public void startloadInter(){
        AdLogger.LogDByDebug("DAUInterstitialAdapter startloadInter");
        if(mStopLoad){
            return;
        }
        mInterState = STATE_START;
        if(!canRequstAd()){
            return;
        }
        boolean isStart = startRequestAd();
        if(isStart){
            // startRequestAd may already have reported success or failure synchronously; the
            // timeout is armed only while the request is still pending.
            if(mInterState == STATE_START){
                // 启动广告请求超时倒计时
                mHandler.postDelayed(TimeDownRunnable, mReqOutTime);
            }
            reportRequestAd();
            setNumCount(0);
        }
    }

    private boolean canRequstAd(){
        return AdNumManager.getInstance().canReqMaxNum(adPlatConfig, ConfigLoader.ADS_TYPE_INTERS);
    }

    /**
     * Increments the counter "1_<platId>_<type>", where type is 0 for a request, 1 for a load, 2
     * for a show and 3 for a click. Shows are always counted; other types are counted only when
     * timesLimit is non-null and not "0,0,0,0". Example: a show on platform 640 bumps "1_640_2".
     */
    private void setNumCount(int type){
        if((type == 2) || ((adPlatConfig.timesLimit != null) && !TextUtils.equals(adPlatConfig.timesLimit,"0,0,0,0"))){
            String key = "1_" + adPlatConfig.platId + "_" +type;
            AdNumManager.getInstance().setNumCount(key);
        }
    }

    /**
     * Shows counted so far divided by the platform percent; for example 3 shows at percent 0.5
     * give 6.0.
     */
    public Double getShowNumPercent(){
        AdLogger.LogDByDebug("adPlatConfig.percent : "+adPlatConfig.percent);
        double showNum = AdNumManager.getInstance().getNumCount("1_" + adPlatConfig.platId + "_" + 2);
        return showNum / adPlatConfig.percent;
    }

    /**
     * Runs mReqOutTime after a started request that got no result. It marks failure and calls
     * reportTimeOutFail but does not notify the core listener.
     */
    private Runnable TimeDownRunnable = new Runnable() {
        @Override
        public void run() {
            AdLogger.LogDByDebug("TimeDownRunnable run inter");
            mInterState = STATE_FAIL;
            // 请求超时， 停止当前广告请求加载
            reportTimeOutFail();
        }
    };

    public void onShowDelay(){

    }

    /**
     * 插屏广告展示
     */
    public abstract void startShowAd();


    @Override
    public void finish() {
        // The cache is cleared first; once the listener is nulled, later notify calls skip the
        // listener.
        onFinishClearCache();
        coreListener = null;
    }

    public abstract void onFinishClearCache();

    public void onPause() {

    }

    public void onResume() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    // 广告请求失败
    @Override
    public void notifyRequestAdFail(final String msg) {
        mInterState = STATE_FAIL;
        // Cancelling the timeout keeps it from firing later and reporting a timeout for a request
        // that has already failed.
        mHandler.removeCallbacks(TimeDownRunnable);
        AdLogger.LogD(getClass().getSimpleName() + " notifyRequestAdFail:" + msg);
        if(coreListener != null){
            coreListener.onReceiveAdFailed(this, msg);
        }
    }

    // 广告请求成功
    @Override
    public void notifyRequestAdSuccess() {
        mInterState = STATE_SUCCESS;
        mHandler.removeCallbacks(TimeDownRunnable);
        AdLogger.LogD(getClass().getSimpleName() + " notifyRequestAdSuccess");
        if (coreListener != null) {
            coreListener.onReceiveAdSuccess(this);
        }
        reportRequestAdScucess();
        // Permits exactly one show report for this load.
        canReportShow = true;
        setNumCount(1);
    }

    // 广告展示
    @Override
    public void notifyShowAd() {
        AdLogger.LogD(getClass().getSimpleName() + " notifyShowAd");
        // The show is counted before the once-per-load guard, so repeated show callbacks still
        // raise the count used by getShowNumPercent.
        setNumCount(2);
        if (!canReportShow) {
            return;
        }
        canReportShow = false;
        reportShowAd();
        if (coreListener != null) {
            coreListener.onShowAd(this);
        }
    }

    // 广告点击
    @Override
    public void notifyClickAd() {
        AdLogger.LogD(getClass().getSimpleName() + " notifyClickAd");
        reportClickAd();
        if (coreListener != null) {
            coreListener.onClickAd(this);
        }
        setNumCount(3);
    }

    /**
     * 关闭广告，
     *  1， 重置广告状态
     *  2 开始请求下一次插屏广告
     */
    public void notifyCloseAd(){
        mInterState = STATE_START;
        AdLogger.LogD(getClass().getSimpleName() + " notifyCloseAd");
        if (coreListener != null) {
            coreListener.onCloseAd(this);
        }
        // Reloads at once, still subject to the stop flag and the request cap.
        startloadInter();
    }

    public boolean isLoadFaile(){
        return (mInterState == STATE_FAIL);
    }


    public void stopLoad() {
        mStopLoad = true;
        // A null token removes every pending runnable on this handler, including the timeout.
        mHandler.removeCallbacksAndMessages(null);
    }

}
