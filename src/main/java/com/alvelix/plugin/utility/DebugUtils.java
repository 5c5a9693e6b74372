/*
 * Decides whether debug behaviour is on, either because the app is built debuggable or because the
 * online parameter "_config" carries a debug value of 1 or more. The result gates debug logging
 * and the Facebook event manager's debug switch. The check runs again on each Log call, so a
 * change in the online value applies to later log lines.
 */
package com.alvelix.plugin.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.alvelix.plugin.context.DexApplication;
import com.alvelix.plugin.customize.facebook.FBEventMgr;
import com.alvelix.plugin.customize.fineAds.FineAdsMgr;

import java.util.Map;

public class DebugUtils {
    private static DebugUtils instance = null;
    public static final String TAG_EVENT = "TGameEvent";
    public static final String TAG_STRATEGY = "TW_STRATEGY";
    public static final String TAG_CALL = "TW_NODE_CALL";
    public static final String TAG_DEVELOP = "TW_DEVELOP";
    public static final String TAG_INFO = "TW_INFO";

    public static DebugUtils getInstance() {
        if (instance == null)
            instance = new DebugUtils();
        return instance;
    }


    private boolean isDebugMode(Context context){
        // Because of the short-circuit, the online parameter is read only when the app is not
        // debuggable.
        return isDebugSign(context)||isDebugOnlineEXE();
    }

    private boolean isDebugOnlineEXE(){
        String config_str = FineAdsMgr.getInstance().getOnlineParam("_config");
        Map<String, String> config_map = ParseUtils.parseParams(config_str);
        String debug_str = config_map.get("debug");
        // A missing or non-numeric debug entry parses to 0. For example, "{debug=1}" turns debug
        // on and "{debug=0}" leaves it off.
        return ParseUtils.parseInt(debug_str) >=1;
    }


    // Checks the debuggable flag of the application
    private boolean isDebugSign(Context context) {
        try {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void Log(String paramString, String logString) {
        if (isDebugMode(DexApplication.instance)) {
            Log.d(paramString, logString);
        }
    }


    public void init(Context context) {
        if (isDebugMode(context)) {
            FBEventMgr.getInstance().setIsDebugEnabled();
        }
    }
}
