/*
 * One instance, created on first use, whose setIsDebugEnabled and logEvent (an event name plus a
 * Bundle) have empty bodies.
 */
package com.alvelix.plugin.customize.facebook;

import android.os.Bundle;

public class FBEventMgr {
    private static FBEventMgr instance = null;

    public static FBEventMgr getInstance(){
        if(null == instance){
            instance = new FBEventMgr();
        }
        return instance;
    }

    public void setIsDebugEnabled(){

    }

    public void logEvent(String eventName, Bundle data){

    }
}
