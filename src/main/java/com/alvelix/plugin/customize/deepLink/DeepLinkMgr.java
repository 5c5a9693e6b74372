/*
 * Exposes a shared instance, created on the first getInstance call, with entry points for
 * deep-link intents, task and cdkey records by user id, gift tasks and sharing from an Activity.
 * Every method body here is empty, so each call returns with no effect.
 */
package com.alvelix.plugin.customize.deepLink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class DeepLinkMgr {
    private static DeepLinkMgr instance = null;
    private final String URL = "https://api.example/test/";
    private final String OPEN_DOWN = "https://files.example/game/app.html?";

    /**
     * Callback type taken by connectAWS, carrying a success flag and a string result.
     */
    private interface OnListener{
        void OnComplete(Boolean success, String jsonString);
    }

    private void connectAWS(final String methodName, String jsonString, final OnListener listener) {
    }

    /**
     * Public, so other instances can exist beside the shared one.
     */
    public DeepLinkMgr(){

    }

    public static DeepLinkMgr getInstance(){
        if(null == instance){
            instance = new DeepLinkMgr();
        }
        return instance;
    }

    public void onCreate(Activity context) {
    }

    public void onNewIntent(Intent intent){
    }

    public void updateTask(String cdkey, String status) {
    }

    public void getTaskInfo(String userId) {

    }

    public void getTaskCPTUser(String userId) {

    }

    public void updateCDKeyStatus(String cdkey, String userId) {
    }

    public void createGiftTask(final String userId) {
    }

    public void openDeepLink(Uri uri) {
    }

    public void share(Activity context, String cdkey, String giftTitle, String giftMsg) {
    }

    public void shareSession(Activity context, String giftTitle, String giftMsg) {
    }
}
