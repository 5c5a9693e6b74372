// Stand-in for the Zeus ad SDK: a rewarded video is always ready, and showing a rewarded video or
// an interstitial video reports ON_REWARD for VIDEO or INTERSTITIAL_VIDEO to the listener; banners
// do nothing.
package com.zeus.sdk.ad;

import android.app.Activity;
import android.view.MotionEvent;

import com.zeus.sdk.ad.base.AdCallbackType;
import com.zeus.sdk.ad.base.AdType;
import com.zeus.sdk.ad.base.IAdCallbackListener;

public class AresAdSdk {
    private static final AresAdSdk instance = new AresAdSdk();
    private IAdCallbackListener listener;

    public static AresAdSdk getInstance() {
        return instance;
    }

    public void setAdCallbackListener(IAdCallbackListener listener) {
        this.listener = listener;
    }

    public void setCurrentActivity(Activity activity) {
    }

    public AdType hasRewardAd(Activity activity, String adPosition) {
        return AdType.VIDEO;
    }

    public void showRewardAd(Activity activity, String adPosition) {
        report(AdType.VIDEO, adPosition);
    }

    public void showInterstitialVideoAd(Activity activity, String adPosition) {
        report(AdType.INTERSTITIAL_VIDEO, adPosition);
    }

    public void showBannerAd(Activity activity, int gravity, String adPosition) {
    }

    public void closeAd(AdType adType) {
    }

    public void dispatchTouchEvent(MotionEvent event) {
    }

    private void report(AdType adType, String adPosition) {
        if (listener != null) {
            listener.onAdCallback(adType, AdCallbackType.ON_REWARD, adPosition);
        }
    }
}
