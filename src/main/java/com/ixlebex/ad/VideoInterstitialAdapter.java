/*
 * Base for video interstitial adapters that reload themselves. A failed request is retried after a
 * delay, a close schedules an immediate reload, and a request with no result within DELAY_TIME is
 * restarted. It keeps its own handler, state and listener fields, which shadow those of
 * BaseInterstitialAdapter, and overrides the methods that use them, so these overrides do not use
 * the parent's timeout or once-per-load show guard. With a network, retries are counted up to
 * mRetryTimes; offline, the count resets and reloads continue every minute.
 */
package com.ixlebex.ad;

import android.app.Activity;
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
import com.weltaria.common.net.NetHelper;

/**********************************************
 *@功能描述 多视频插屏父类
 *********************************************/
public abstract class VideoInterstitialAdapter extends BaseInterstitialAdapter {

    /**
     * Shadows the parent's field; the constructor sets both copies, the parent's through super.
     */
    protected AdCoreListener coreListener;

    public static int STATE_START = 0;
    public static int STATE_SUCCESS = 1;
    public static int STATE_FAIL = 2;

    /**
     * Kept apart from the parent's mInterState; the overridden isLoadFaile reads this one.
     */
    protected int mVideoInterState = STATE_START;// 0 开始， 1 成功，2 失败，

    private Handler mHandler;
    /**
     * Milliseconds before a pending request is restarted: 60 s by default, or getDelayBackTime() *
     * 1000 when that is nonzero, so a return of 30 gives 30000.
     */
    private int DELAY_TIME = 60 * 1000;//请求超时后重新加载的延迟，默认1分钟
    private double mReqInter = 5d; //重试间隔时间，默认5S
    private double mRetryTimes = 3d; //重试次数，默认3次


    public VideoInterstitialAdapter(Context ctx, InterstitialConfig adzConfig, AdCallback adPlatConfig, AdCoreListener coreListener) {
        super(ctx,adzConfig,adPlatConfig,coreListener);
        this.ctx = ctx;
        this.adzConfig = adzConfig;
        this.adPlatConfig = adPlatConfig;
        this.coreListener = coreListener;
        mHandler = new Handler();
        if (adPlatConfig.retryTimes > 0) {
            mRetryTimes = adPlatConfig.retryTimes;
        }

        if (adPlatConfig.reqInter > 0) {
            mReqInter = adPlatConfig.reqInter;
        }
        // getDelayBackTime is called from the constructor, so a subclass override runs before that
        // subclass's own fields are initialized and should not depend on them.
        if (getDelayBackTime() != 0) {
            DELAY_TIME = getDelayBackTime() * 1000;
        }
    }

    @Override
    public int getAdPlatId() {
        return adPlatConfig.platId;
    }

    @Override
    public double getAdPriorityPercent() {
        return ((adPlatConfig.priority + adPlatConfig.percent) * 100 + adPlatConfig.platId / 1e6);
    }

    @Override
    public int getAdPriority() {
        return adPlatConfig.priority;
    }

    @Override
    public double getAdPercent() {
        return adPlatConfig.percent;
    }

    @Override
    public abstract boolean isLoaded();

    @Override
    public abstract boolean startRequestAd();

    @Override
    public void startloadInter() {
        AdLogger.LogDByDebug("DAUVideoIntersAdapter startloadInter");
        // State is reset before the cap check, so a capped request leaves STATE_START.
        mVideoInterState = STATE_START;
        if (!canRequstAd()) {
            return;
        }
        boolean isStart = startRequestAd();
        if (isStart) {
            if (mVideoInterState == STATE_START) {
                // 启动广告请求超时倒计时
                mHandler.postDelayed(TimeDownRunnable, DELAY_TIME);
            }
            reportRequestAd();
            setNumCount(0);
        }
    }

    private boolean canRequstAd() {
        return AdNumManager.getInstance().canReqMaxNum(adPlatConfig, ConfigLoader.ADS_TYPE_INTERS);
    }

    private void setNumCount(int adType) {
        if ((adType == 2) || ((adPlatConfig.timesLimit != null) && !TextUtils.equals(adPlatConfig.timesLimit, "0,0,0,0"))) {
            String key = "1_" + adPlatConfig.platId + "_" + adType;
            AdNumManager.getInstance().setNumCount(key);
        }
    }


    @Override
    public Double getShowNumPercent() {
        AdLogger.LogDByDebug("adPlatConfig.percent : " + adPlatConfig.percent);
        double showNum = AdNumManager.getInstance().getNumCount("1_" + adPlatConfig.platId + "_" + 2);
        return showNum / adPlatConfig.percent;
    }

    /**
     * Marks failure, then restarts through startloadInter, which resets the state and arms a fresh
     * timeout. A silent SDK is therefore re-requested every DELAY_TIME without touching
     * retryCount.
     */
    private Runnable TimeDownRunnable = new Runnable() {
        @Override
        public void run() {
            // 超时后标记失败并重新请求广告
            AdLogger.LogDByDebug("TimeDownRunnable run videoInter");
            mVideoInterState = STATE_FAIL;
            startloadInter();
        }
    };

    /**
     * 插屏广告展示
     */
    @Override
    public abstract void startShowAd();


    @Override
    public void finish() {
        // Drops the pending timeout and any scheduled reloads before the cache is cleared.
        mHandler.removeCallbacksAndMessages(null);
        onFinishClearCache();
        coreListener = null;
    }

    @Override
    public abstract void onFinishClearCache();

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    // 广告请求失败
    @Override
    public void notifyRequestAdFail(final String msg) {
        // A failure neither changes the state nor notifies the listener; it only schedules a retry
        // on the UI thread, and no retry happens once the activity is finishing.
        AdLogger.LogD(getClass().getSimpleName() + " notifyRequestAdFail:" + msg);
        mHandler.removeCallbacks(TimeDownRunnable);
        if (ctx != null && !((Activity) ctx).isFinishing()) {
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadVideoForFailed();
                }
            });
        }
    }

    // 广告请求成功
    @Override
    public void notifyRequestAdSuccess() {
        AdLogger.LogD(getClass().getSimpleName() + " notifyRequestAdSuccess");
        mVideoInterState = STATE_SUCCESS;
        mHandler.removeCallbacks(TimeDownRunnable);
        // A success resets the retry counter, so later failures get the full retry allowance
        // again.
        retryCount = 0;
        if (coreListener != null) {
            coreListener.onReceiveAdSuccess(this);
        }
        reportRequestAdScucess();
        setNumCount(1);
    }

    // 广告展示
    @Override
    public void notifyShowAd() {
        AdLogger.LogD(getClass().getSimpleName() + " notifyShowAd");
        // Every show is reported, with no once-per-load guard.
        reportShowAd();
        if (coreListener != null) {
            coreListener.onShowAd(this);
        }
        setNumCount(2);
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
     * 1， 重置广告状态
     * 2 开始请求下一次插屏广告
     */
    @Override
    public void notifyCloseAd() {
        AdLogger.LogD(getClass().getSimpleName() + " notifyCloseAd");
        mVideoInterState = STATE_START;
        if (coreListener != null) {
            coreListener.onCloseAd(this);
        }
        // Posting with zero delay runs the reload after the current callback returns rather than
        // inside it.
        reloadVideoDelay(0);
    }

    /**
     * 子类可覆盖的超时重载延迟（秒），0 表示使用默认值
     *
     * @return
     */
    public int getDelayBackTime() {
        return 0;
    }


    // 失败重试次数
    int retryCount = 0;

    /**
     * 请求失败后延迟重新请求广告，无网络时每分钟重试一次
     */
    protected void reloadVideoForFailed() {
        // Example with mReqInter 5 and mRetryTimes 3 and a network present: failures one to three
        // reload after 5 s, and the fourth makes retryCount 4, which exceeds 3, so the state
        // becomes STATE_FAIL with no reload. Offline, the count resets to 0 and a reload follows
        // after 60 s each time.
        long delayTime;
        if (NetHelper.isNetworkAvailable(ctx)) {
            delayTime = (long) (mReqInter * 1000);
            retryCount++;
        } else {
            delayTime = 60 * 1000;
            retryCount = 0;
        }
        if (retryCount <= mRetryTimes) {
            reloadVideoDelay(delayTime);
        } else {
            mVideoInterState = STATE_FAIL;
        }
    }

    private void reloadVideoDelay(long delay) {
        // Each call posts a separate runnable, so overlapping calls can queue several loads.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startloadInter();
            }
        }, delay);
    }


    @Override
    public boolean isLoadFaile() {
        return (mVideoInterState == STATE_FAIL);
    }

}
