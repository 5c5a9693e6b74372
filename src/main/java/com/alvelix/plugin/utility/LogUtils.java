/*
 * Prints info-level log lines under a fixed "Focus" tag per topic, but only while Utility.isDebug
 * reports debug for the plugin manager.
 */
package com.alvelix.plugin.utility;

import android.util.Log;

import com.alvelix.plugin.PluginMgr;

/**
 * 日志管理类
 */

public class LogUtils {

    private static LogUtils instance = null;

    public static LogUtils getInstance(){
        if(instance==null){
            instance = new LogUtils();
        }
        return instance;
    }

    /**
     * Each public method passes its own title as the tag, so the output can be filtered by topic.
     */
    private void Log(String paramString,String logString){
        boolean isDebug = Utility.isDebug(PluginMgr.getInstance());
        if (!isDebug){
            return;
        }
        Log.i(paramString,logString);
    }

    public void Log_Firebase( String logString){
        String logTitle = "Focus - Firebase ----";
        Log(logTitle,logString);
    }

    public void Log_Ads( String logString){
        String logTitle = "Focus - Ads ----";
        Log(logTitle,logString);

    }

    public void Log_Time( String logString){
        String logTitle = "Focus - Time ----";
        Log(logTitle,logString);
    }

    public void Log_Promotion( String logString){
        String logTitle = "Focus - Promotion ----";
        Log(logTitle,logString);
    }


}
