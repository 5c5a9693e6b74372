// Stand-in for the Zeus platform SDK: it keeps the activity given to init, answers this machine's
// clock as the standard time and finishes the kept activity on exit; the rest does nothing.
package com.zeus.core.api;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.zeus.core.api.base.OnRewardCallback;
import com.zeus.user.api.OnRealNameCertificationListener;

public class ZeusPlatform {
    private static final ZeusPlatform instance = new ZeusPlatform();
    private Activity activity;

    public static ZeusPlatform getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public long getStandardTime() {
        return System.currentTimeMillis();
    }

    public void exitGame() {
        if (activity != null) {
            activity.finish();
        }
    }

    public void showPrivacyPolicy(Activity activity) {
    }

    public void realNameCertification(OnRealNameCertificationListener listener) {
    }

    public String getCustomParam() {
        return "";
    }

    public String getChannelName() {
        return "";
    }

    public void gotoMarket(OnRewardCallback callback) {
    }

    public void share(String text, OnRewardCallback callback) {
    }

    public static class Lifecycle {
        public static void onStart() {
        }

        public static void onResume() {
        }

        public static void onPause() {
        }

        public static void onStop() {
        }

        public static void onRestart() {
        }

        public static void onDestroy() {
        }

        public static void onNewIntent(Intent intent) {
        }

        public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        public static void onConfigurationChanged(Configuration newConfig) {
        }
    }
}
