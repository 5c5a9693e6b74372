/*
 * Holds one lazily created shared instance whose analytics, messaging and remote-config methods
 * all have empty bodies, so each call returns at once with no effect and hands nothing back to the
 * caller.
 */
package com.alvelix.plugin.customize.firebase;

import android.content.Context;
import android.os.Bundle;

public class FirebaseMgr {
    public void eventLevelUp(String param){}
    public void eventSpendVirtualCurrency(String itemName,String amount){}
    public void eventEarnVirtualCurrency(String virtualCurrencyName, String value){}
    public void postEvent(String eventName,Bundle bundle){}
    public void getUserToken(){}
    public void registerForRemoteNotifications(){}
    public void initRemoteConfig(){}
    public void getRemoteConfig(String key, int tag){}
    public void onCreate(Context context){}


    private static FirebaseMgr instance = null;
    /**
     * The instance is created on the first call and the same object is returned on every later
     * call.
     */
    public static FirebaseMgr getInstance(){
        if(instance == null){
            instance = new FirebaseMgr();
        }
        return instance;
    }
}
