/*
 * Connects the game to the Zeus platform, ad and analytics SDKs through one shared instance.
 * onCreate initializes ZeusPlatform, and the Activity lifecycle methods forward to
 * ZeusPlatform.Lifecycle. onResume also hands the activity to the ad SDK and installs the callback
 * that turns ad events into results. showVideo and showInterstitial each park a one-shot
 * OnAdListener in a field that only this callback reports to and clears. trackEvent maps keyed
 * level events to analytics calls, and getUTCTime reads the platform's standard time on a new
 * thread.
 */
package com.alvelix.plugin.customize.fineAds;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;

import com.alvelix.plugin.PluginMgr;
import com.zeus.analytics.api.ZeusAnalytics;
import com.zeus.config.api.ZeusRemoteConfig;
import com.zeus.core.api.ZeusPlatform;
import com.zeus.core.api.base.OnRewardCallback;
import com.zeus.sdk.ad.AresAdSdk;
import com.zeus.sdk.ad.base.AdCallbackType;
import com.zeus.sdk.ad.base.AdType;
import com.zeus.sdk.ad.base.IAdCallbackListener;
import com.zeus.user.api.OnRealNameCertificationListener;

import java.util.concurrent.ConcurrentHashMap;

public class FineAdsMgr {
    private static FineAdsMgr instance = null;

    /**
     * Pending interstitial result; a second showInterstitial before the callback replaces the
     * first listener, which then never hears back.
     */
    private OnAdListener ngsListener = null;
    /**
     * Pending rewarded-video result from showVideo, replaced the same way.
     */
    private OnAdListener videoListener = null;

    public interface OnAdListener {
        /**
         * Receives true on ON_REWARD and false on ERROR_AD or ON_REWARD_FAILED.
         */
        void OnComplete(Boolean success);
    }

    private OnTimeListener timeListener = null;

    public interface OnTimeListener {
        void OnTime(String utcTime, String localTime);
    }

    /**
     * Calls ZeusPlatform's privacy policy, real-name certification, custom parameter, channel
     * name, rating and share methods with empty callbacks, discarding returned values.
     */
    private void Test() {
        ZeusPlatform.getInstance().showPrivacyPolicy(PluginMgr.getInstance());

        //如果媒体不使用zeussdk内置实名制，可以主动查询
        ZeusPlatform.getInstance().realNameCertification(new OnRealNameCertificationListener() {
            /**
             * 实名制认证成功回调
             * @param times
             */
            @Override
            public void onCertificationSuccess(int times) {
            }

            /**
             * 实名制认证失败回调
             */
            @Override
            public void onCertificationFailed() {
            }
        });

        ZeusPlatform.getInstance().getCustomParam();
        ZeusPlatform.getInstance().getChannelName();
        //评价
        ZeusPlatform.getInstance().gotoMarket(new OnRewardCallback() {
            @Override
            public void onReward(String rewardMsg) {
                //评价后回调
            }
        });
        //分享
        ZeusPlatform.getInstance().share("分享的内容", new OnRewardCallback() {
            @Override
            public void onReward(String rewardMsg) {

            }
        });
    }

    public static FineAdsMgr getInstance() {
        if (null == instance) {
            instance = new FineAdsMgr();
        }
        return instance;
    }

    /**
     * Acts only when dic holds event_id, which is removed from the caller's map so the remaining
     * pairs become the event's parameters. For {event_id=lvStart, lv=3} this sends
     * customEvent("lvStart", {lv=3}), onUserLv(3) and onLevelStart("3", "sc_home"). dic must be
     * non-null.
     */
    public void trackEvent(String eventName, ConcurrentHashMap<String, String> dic) {

        if (dic.containsKey("event_id")) {
            String eventId = dic.get("event_id");
            dic.remove("event_id");
            ZeusAnalytics.getInstance().customEvent(eventId, dic);
            // Defaults to "1" when lv is absent and is passed unchanged to each level call.
            String levelId = dic.containsKey("lv") ? dic.get("lv") : "1";
            Log.i("Focus", " 云步sdk 打点 ID = " + eventId + " levelId = " + levelId);
            if (eventId.equals("lvStart")) {
                // A non-numeric lv such as "3a" makes parseInt throw out of trackEvent after the
                // custom event has been sent and before any level call.
                int stage = Integer.parseInt(dic.containsKey("lv") ? dic.get("lv") : "1");
                ZeusAnalytics.getInstance().onUserLv(stage);
                ZeusAnalytics.getInstance().onLevelStart(levelId, "sc_home");
            }
            // A restart is logged as a level start with the restart source and no user level
            // update.
            if (eventId.equals("lvRestart")) {


                ZeusAnalytics.getInstance().onLevelStart(levelId, "sc_restart");
            }
            if (eventId.equals("lvQuit")) {
                ZeusAnalytics.getInstance().onLevelGiveUp(levelId);
            }
            if (eventId.equals("lvFailed")) {
                ZeusAnalytics.getInstance().onLevelFailed(levelId);
            }
            if (eventId.equals("lvComplete")) {
                ZeusAnalytics.getInstance().onUnlockLevel(levelId);
            }
        }

    }

    public void showPrivacyPolicy(Activity activity) {
        //显示隐私协议
        ZeusPlatform.getInstance().showPrivacyPolicy(activity);
    }
    /**
     * True only for a VIDEO or INTERSTITIAL_VIDEO reward ad at that position, queried with
     * PluginMgr's instance. Any other type, including null, gives false.
     */
    public boolean hasVideo(String adPosition) {
        AdType adType = AresAdSdk.getInstance().hasRewardAd(PluginMgr.getInstance(), adPosition);
        if (adType == AdType.VIDEO || adType == AdType.INTERSTITIAL_VIDEO) {
            return true;
        }
        return false;
    }

    /**
     * Reports true for any position without asking the SDK.
     */
    public boolean hasInterstitial(String adPosition) {
        return true;
    }

    public boolean getCheckCtrl() {
        return false;
    }

    /**
     * Only the latest listener is kept. Calling with a, then b, starts two threads; the first to
     * finish calls b and clears the field, and the other finds null, so a never fires. A null
     * listener clears any pending one and starts no thread.
     */
    public void getUTCTime(OnTimeListener l) {
        timeListener = l;
        if (timeListener == null) {
            return;
        }
        // OnTime runs on this new thread, not on the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long millis = ZeusPlatform.getInstance().getStandardTime();
                if (timeListener != null) {
                    // Both arguments carry milliseconds, which the listener stores as seconds.
                    // Clearing the field makes the listener fire at most once.
                    timeListener.OnTime(millis + "", millis + "");
                    timeListener = null;
                }

            }
        }).start();
    }

    public void showExit(Activity activity) {
        Log.i("Focus", " 云步sdk 展示退出广告 = ");
        ZeusPlatform.getInstance().exitGame();
    }

    /**
     * Shows at the bottom under the fixed "home" position for every key.
     */
    public void showBanner(Activity activity, String key) {
        AresAdSdk.getInstance().showBannerAd(activity, Gravity.BOTTOM, "home");
    }

    public void hideBanner(Activity activity) {
        AresAdSdk.getInstance().closeAd(AdType.BANNER);
    }

    /**
     * Stores l before asking the SDK, so the callback finds it whenever it arrives. The ad is
     * shown through PluginMgr's instance.
     */
    public void showInterstitial(String key, OnAdListener l) {
        ngsListener = l;
        Log.i("Focus", " 云步sdk showInterstitialVideoAd key = " + key);
        AresAdSdk.getInstance().showInterstitialVideoAd(PluginMgr.getInstance(), key);
    }

    /**
     * Same order as showInterstitial, using the rewarded-ad call.
     */
    public void showVideo(String key, OnAdListener l) {
        videoListener = l;
        Log.i("Focus", " 云步sdk showRewardAd key = " + key);
        AresAdSdk.getInstance().showRewardAd(PluginMgr.getInstance(), key);
    }

    public String getOnlineParam(String key) {
        return ZeusRemoteConfig.getInstance().getString(key);
    }

    public void setHomeShowInterstitial(){

    }

    public void onCreate(Activity context) {
        ZeusPlatform.getInstance().init(context);
    }

    public void dispatchTouchEvent(MotionEvent event) {
        AresAdSdk.getInstance().dispatchTouchEvent(event);
    }

    /**
     * This and the lifecycle methods below pass their Activity event to ZeusPlatform.Lifecycle
     * unchanged.
     */
    public void onStart() {
        ZeusPlatform.Lifecycle.onStart();
    }

    public void onResume(Activity activity) {
        ZeusPlatform.Lifecycle.onResume();
        AresAdSdk.getInstance().setCurrentActivity(activity);
        // Installed on every resume, replacing the previous listener; it reads and clears the
        // fields that showVideo and showInterstitial fill.
        AresAdSdk.getInstance().setAdCallbackListener(new IAdCallbackListener() {
            @Override
            public void onAdCallback(AdType adType, AdCallbackType adCallbackType, String msg) {
                Log.d("TAG", "onAdCallback: adType=" + adType + ",adCallbackType=" + adCallbackType + ",eventType=" + msg);
                // VIDEO callbacks, and INTERSTITIAL_VIDEO ones while a video is pending, resolve the
                // video listener; INTERSTITIAL and other INTERSTITIAL_VIDEO callbacks resolve the
                // interstitial listener; other types, such as BANNER, resolve neither.
                boolean isVideo = adType == AdType.VIDEO || (adType == AdType.INTERSTITIAL_VIDEO && videoListener != null);
                boolean isInterstitial = !isVideo && (adType == AdType.INTERSTITIAL || adType == AdType.INTERSTITIAL_VIDEO);
                // Rewards resolve true and clear the field, so a repeated callback is ignored.
                // With a video pending, an INTERSTITIAL_VIDEO reward goes to the video listener
                // and any interstitial listener stays pending.
                if(adCallbackType == AdCallbackType.ON_REWARD){
                    if(isVideo){
                        if (videoListener != null) {
                            videoListener.OnComplete(true);
                            videoListener = null;
                        }
                    }else if(isInterstitial){
                        if (ngsListener != null) {
                            ngsListener.OnComplete(true);
                            ngsListener = null;
                        }
                    }
                }else if(adCallbackType == AdCallbackType.ERROR_AD || adCallbackType == AdCallbackType.ON_REWARD_FAILED){
                    if (isVideo && videoListener != null) {
                        videoListener.OnComplete(false);
                        videoListener = null;
                    }
                    if (isInterstitial && ngsListener != null) {
                        ngsListener.OnComplete(false);
                        ngsListener = null;
                    }
                }
            }
        });
    }

    public void onPause(Activity activity) {
        ZeusPlatform.Lifecycle.onPause();
    }

    public void onStop() {
        ZeusPlatform.Lifecycle.onStop();
    }

    public void onRestart() {
        ZeusPlatform.Lifecycle.onRestart();
    }

    public void onDestroy(Activity activity) {
        ZeusPlatform.Lifecycle.onDestroy();
    }

    public void onNewIntent(Intent intent) {
        ZeusPlatform.Lifecycle.onNewIntent(intent);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ZeusPlatform.Lifecycle.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ZeusPlatform.Lifecycle.onActivityResult(requestCode, resultCode, data);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        ZeusPlatform.Lifecycle.onConfigurationChanged(newConfig);
    }
}
