/*
 * Sends one analytics event to several services and then evaluates Adjust rules. postEvent merges
 * user data into the event and forwards all fields to the FineAds tracker when a track key is
 * configured. It also sends the event to Facebook and Firebase with event_id as the name, adding
 * Firebase level and virtual-currency calls for a few event names. After each event, autoPostEvent
 * checks the Adjust list from OPSInfo against user conditions, so condition-based Adjust events
 * follow whatever event just arrived.
 */
package com.alvelix.plugin.server;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alvelix.plugin.customize.adjust.AdjustMgr;
import com.alvelix.plugin.customize.facebook.FBEventMgr;
import com.alvelix.plugin.customize.fineAds.FineAdsMgr;
import com.alvelix.plugin.customize.firebase.FirebaseMgr;
import com.alvelix.plugin.operation.OPSInfo;
import com.alvelix.plugin.userData.UserData;
import com.alvelix.plugin.utility.DebugUtils;
import com.alvelix.plugin.utility.ParseUtils;
import com.alvelix.plugin.utility.Utility;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsMgr {
    private static AnalyticsMgr instance = null;

    public static AnalyticsMgr getInstance() {
        if (instance == null) {
            instance = new AnalyticsMgr();
        }
        return instance;
    }

    /**
     * Each entry needs CONDITION and TOKEN. A missing one throws, and the shared catch then skips
     * every later entry, while a blank value skips only that entry.
     */
    public void autoPostEvent() {
        try {
            JSONArray array = OPSInfo.getInstance().getAdjustList();
            // 解析 Adjust 事件
            for (int i = 0; i < array.length(); i++) {
                String condition = array.getJSONObject(i).getString("CONDITION");
                String token = array.getJSONObject(i).getString("TOKEN");
                String once = array.getJSONObject(i).optString("ONCE");
                if (ParseUtils.isBlankString(token) || ParseUtils.isBlankString(condition)) {
                    continue;
                }
                // ONCE set to "yes" in any case marks a one-time event, and a boolean stored under
                // the token key stops a second send. Other entries are tracked on every call while
                // their condition holds.
                if (!ParseUtils.isBlankString(once) && once.equalsIgnoreCase("YES")) {
                    // 只发送一次
                    boolean hasPost = UserData.getInstance().getSharedPreferences().getBoolean(token, false);
                    if (!hasPost && UserData.getInstance().getUserConditionStatus(condition)) {
                        AdjustMgr.getInstance().trackEvent(token);
                        UserData.getInstance().getSharedPreferences().edit().putBoolean(token, true).apply();
                    }
                } else {
                    // 多次发送
                    if (UserData.getInstance().getUserConditionStatus(condition)) {
                        AdjustMgr.getInstance().trackEvent(token);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * The Adjust check sits after the try block, so autoPostEvent runs even when the event string
     * is not valid JSON or a send step throws.
     */
    public void postEvent(String event) {
        try {
            // Event合并内容
            JSONObject data = UserData.getInstance().insertUserData(new JSONObject(event));
            String releaseMode = "release mode";
            DebugUtils.getInstance().Log("TGameEvent", data.toString());
            Log.i("focus", releaseMode);

            // 发送追踪数据
            String trackKey = Utility.getInfoString("PRODUCT_YF_TRACK");
            if (!ParseUtils.isBlankString(trackKey)) {
                // Every field is copied as text for the FineAds tracker, which is only called when
                // PRODUCT_YF_TRACK is set.
                ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>(data.length());
                Iterator<String> it = data.keys();
                while (it.hasNext()) {
                    String temp_key = it.next();
                    if (temp_key != null) {
                        map.put(temp_key, data.get(temp_key).toString());
                    }
                }
                FineAdsMgr.getInstance().trackEvent(trackKey, map);
            }

            //分析是否需要通知Firebase
            String eventString = "";
            Bundle bundle = new Bundle();
            Iterator<String> it = data.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = data.get(key).toString();
                if (key != null) {
                    if (key.equalsIgnoreCase("event_id")) {
                        eventString = value;
                    } else {
                        // Values that parse as integers go in as ints and the rest as strings, so
                        // "5" becomes 5 while "1.5" stays "1.5"; event_id is held back as the
                        // event name.
                        try {
                            bundle.putInt(key, Integer.parseInt(value));
                        } catch (Exception exception) {
                            bundle.putString(key, value);
                        }
                    }
                }
            }
            // Without an event_id nothing is sent to Facebook or Firebase.
            if (!TextUtils.isEmpty(eventString)) {
                // 发送Facebook
                FBEventMgr.getInstance().logEvent(eventString, bundle);
                //Firebase发送Event
                FirebaseMgr.getInstance().postEvent(eventString, bundle);
                //特殊事件
                //lvComplete
                if (eventString.equals("lvComplete")) {
                    // These events must carry lv, or type and value, or getString throws and the
                    // exception is swallowed after the Facebook and Firebase sends.
                    String level = data.getString("lv");
                    FirebaseMgr.getInstance().eventLevelUp(level);
                }
                if (eventString.equals("resGet")) {
                    String item_name = data.getString("type");
                    String amount = data.getString("value");
                    FirebaseMgr.getInstance().eventEarnVirtualCurrency(item_name, amount);
                }
                if (eventString.equals("resUse")) {
                    String item_name = data.getString("type");
                    String amount = data.getString("value");
                    FirebaseMgr.getInstance().eventSpendVirtualCurrency(item_name, amount);
                }
            }
        } catch (Exception e) {

        }
        // 发送Adjust
        autoPostEvent();
    }
}
