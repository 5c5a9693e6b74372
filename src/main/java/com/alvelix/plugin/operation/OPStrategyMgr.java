/*
 * Turns operation strategies from OPSInfo into JSON messages for the game and handles what happens
 * when they are shown or clicked: guide purchases, rewarded videos and interstitials.
 * getNodeStrategy hands out a strategy tagged with its node, and the game passes that same JSON
 * back to nodeStrategyShow or nodeStrategyClick. A guide click starts a purchase and keeps the
 * message in UserData while it runs. On success the message is reused in iapDone to update
 * promotion state, ownership flags, purchase counts and amounts. Results go back through
 * EventSystem codes 258, 1286 and 1281, and the steps post analytics events through postOPSEvent.
 */
package com.alvelix.plugin.operation;

import android.text.TextUtils;

import com.alvelix.plugin.PluginMgr;
import com.alvelix.plugin.customize.fineAds.FineAdsMgr;
import com.alvelix.plugin.customize.iap.IAPUtils;
import com.alvelix.plugin.server.AnalyticsMgr;
import com.alvelix.plugin.system.EventSystem;
import com.alvelix.plugin.userData.UserData;
import com.alvelix.plugin.utility.LogUtils;
import com.alvelix.plugin.utility.ParseUtils;
import com.alvelix.plugin.utility.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OPStrategyMgr {
    private static OPStrategyMgr instance = null;

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static OPStrategyMgr getInstance() {
        if (instance == null) {
            instance = new OPStrategyMgr();
        }
        return instance;
    }

    private Map<String, OPSBase> _dic_opsModel;
    /**
     * Node last given to setFocusNode. It starts empty, so postFocusEvent sends nothing until a
     * non-blank node is set.
     */
    private String _focusNode;

    public OPStrategyMgr() {
        _dic_opsModel = new HashMap<String, OPSBase>();
        _focusNode = "";
    }

    /**
     * Returns the node's strategy as a JSON string with NODE and PLAYTIMES added. It returns ""
     * for a blank node or when any step throws, including a strategy that cannot be read.
     */
    public String getNodeStrategy(String node) {
        if (ParseUtils.isBlankString(node)) {
            return "";
        }
        try {
            JSONObject jsonObject = OPSInfo.getInstance().getStrategy(node);
            jsonObject.put("NODE", node);
            // The play count is cut to an int before being turned into text, so a stored 12.0 is
            // sent as "12".
            jsonObject.put("PLAYTIMES", "" + (int) UserData.getInstance().getUserDataNumber("USER_I_TIMES_PLAY"));
            return jsonObject.toString();
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * Completes a guide purchase from the strategy message captured at click time. The message
     * needs NODE, and nothing is done unless it carries OPGUIDE. Any exception silently stops the
     * remaining steps, so an error in an early step leaves later counters and events untouched.
     */
    public void iapDone(String iapMsg) {
        try {
            JSONObject jsonObject = new JSONObject(iapMsg);
            String node = jsonObject.getString("NODE");
            if (jsonObject.has("OPGUIDE")) {
                JSONObject itemObject = jsonObject.getJSONObject("OPGUIDE");
                String item = itemObject.getString("ITEM");
                String opsID = itemObject.getString("ID");

                // TAG is optional: a missing or JSON null tag becomes "" and skips the tag update.
                String strTag = itemObject.isNull("TAG") ? "" : itemObject.getString("TAG");
                if (!ParseUtils.isBlankString(strTag)) {
                    Map<String, String> map = ParseUtils.parseParams(strTag);
                    UserData.getInstance().updateOPSTag(map.get("ACTION_BUY"));
                }

                // 促销
                updatePromotionByStatus(itemObject);

                // 根据购买项目更新用户身份
                if (item.contains("removeAdsStatus=1")) {
                    // Only the first matching marker is applied, so an item holding both the
                    // remove-ads marker and a subscription marker sets only the remove-ads flag.
                    UserData.getInstance().updateUserData().putInt("USER_I_STATUS_REMOVEADS", 1).apply();
                } else if (item.contains("subStatus=1")) {
                    UserData.getInstance().updateUserData().putInt("USER_I_STATUS_SUB", 1).apply();
                } else if (item.contains("subStatus=2")) {
                    UserData.getInstance().updateUserData().putInt("USER_I_STATUS_SUB", 2).apply();
                } else if (item.contains("subStatus=3")) {
                    UserData.getInstance().updateUserData().putInt("USER_I_STATUS_SUB", 3).apply();
                }

                // ！！！一次购买需要更新的数据：OPS路线数据 + 用户数据
                UserData.getInstance().updateUserIapTimes(opsID);
                // A price that does not parse counts as 0.
                UserData.getInstance().updateUserDataAmount("USER_F_AMOUNT_IAP", ParseUtils.parseFloat(itemObject.getString("PRICE"), 0.0F));
                postOPSEvent("OPS_CLICK_SUC", "GUIDE", opsID, node);
                // 返回结果
                EventSystem.getInstance().onReceiveEvent(258, "{\"ITEM\":\"" + item + "\"}");

                // removeADS
                if (!UserData.getInstance().getCanShowAds()) {
                    // Checked after the status writes above; the banner is hidden only when user
                    // data reports that ads may not be shown.
                    FineAdsMgr.getInstance().hideBanner(PluginMgr.getInstance());
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Restores earlier purchases and maps each returned state to an item through OPSInfo, skipping
     * states with no item. Status flags use the same first-match order as iapDone. Code 258 is
     * always sent, with the items joined by commas (for example "a,b"), or with an empty ITEM when
     * none matched.
     */
    public void iapRestore() {
        IAPUtils.getInstance().restore(new IAPUtils.OnRestore() {
            @Override
            public void OnComplete(ArrayList<String> strings) {
                String str = "";
                for (String state : strings) {
                    String item = OPSInfo.getInstance().getIAPItem(state);
                    if (!ParseUtils.isBlankString(item)) {
                        if (item.contains("removeAdsStatus=1")) {
                            UserData.getInstance().updateUserData().putInt("USER_I_STATUS_REMOVEADS", 1).apply();
                        } else if (item.contains("subStatus=1")) {
                            UserData.getInstance().updateUserData().putInt("USER_I_STATUS_SUB", 1).apply();
                        } else if (item.contains("subStatus=2")) {
                            UserData.getInstance().updateUserData().putInt("USER_I_STATUS_SUB", 2).apply();
                        } else if (item.contains("subStatus=3")) {
                            UserData.getInstance().updateUserData().putInt("USER_I_STATUS_SUB", 3).apply();
                        }
                        str = TextUtils.isEmpty(str) ? item : (str + "," + item);
                    }
                }

                if (!UserData.getInstance().getCanShowAds()) {
                    FineAdsMgr.getInstance().hideBanner(PluginMgr.getInstance());
                }

                EventSystem.getInstance().onReceiveEvent(258, "{\"ITEM\":\"" + str + "\"}");
            }
        });
    }

    /**
     * Passes the raw strategy configuration to OPSInfo; later strategy lookups read from there.
     */
    public void init(String strategy) {
        OPSInfo.getInstance().init(strategy);
    }

    /**
     * Handles a click on a strategy message. The video and guide parts are checked independently,
     * so a message carrying both starts both. They share one try block, so an exception in the
     * video part, such as a missing ID, skips the guide part.
     */
    public void nodeStrategyClick(final String strategyMsg) {
        try {
            JSONObject jsonObject = new JSONObject(strategyMsg);
            final String node = jsonObject.getString("NODE");

            // 操作点击
            if (jsonObject.has("OPRATE")) {
            }

            // 视频点击
            if (jsonObject.has("OPVIDEO")) {
                final JSONObject video = jsonObject.getJSONObject("OPVIDEO");
                final String opsID = video.getString("ID");
                // The click is posted before the video is shown, and no video is requested when
                // ITEM is blank.
                postOPSEvent("OPS_CLICK", "VIDEO", opsID, node);
                final String items = video.getString("ITEM");
                if (!ParseUtils.isBlankString(items)) {
                    FineAdsMgr.getInstance().showVideo(node, new FineAdsMgr.OnAdListener() {
                        @Override
                        public void OnComplete(Boolean isComplete) {
                            if (isComplete) {
                                // 更新用户数据
                                UserData.getInstance().updateUserDataTimes("USER_I_TIMES_VIDEO");
                                try {
                                    // A missing OPS_INDEX is ignored so the success event and the
                                    // reward result are still sent.
                                    OPSInfo.getInstance().updateStrategyHit(video.getInt("OPS_INDEX"));
                                } catch (Exception ex) {
                                    ;
                                }
                                postOPSEvent("OPS_CLICK_SUC", "VIDEO", opsID, node);
                                EventSystem.getInstance().onReceiveEvent(1286, "{\"ITEM\":\"" + items + "\"}");
                            } else {
                                // An unfinished video reports code 1286 with an empty payload that
                                // carries no item.
                                EventSystem.getInstance().onReceiveEvent(1286, "");
                            }
                        }
                    });
                }
            }

            // 引导点击
            if (jsonObject.has("OPGUIDE")) {
                JSONObject itemObject = jsonObject.getJSONObject("OPGUIDE");
                final String item = itemObject.getString("ITEM");
                String opsID = itemObject.getString("ID");
                // The purchase id is looked up from TYPE, PRICE and ITEM. A blank id or item still
                // posts the click but starts no purchase.
                final String iapid = OPSInfo.getInstance().getIAPID(itemObject.getString("TYPE"), itemObject.getString("PRICE"), item);
                postOPSEvent("OPS_CLICK", "GUIDE", opsID, node);
                if (!ParseUtils.isBlankString(iapid) && !ParseUtils.isBlankString(item)) {
                    // Keeps the whole message in user data while the purchase runs; the callback
                    // clears it whatever the result.
                    UserData.getInstance().updateIapTempData(strategyMsg);
                    IAPUtils.getInstance().buyItem(PluginMgr.getInstance(), iapid, new IAPUtils.OnIAPAction() {
                        @Override
                        public void OnComplete(Boolean isComplete) {
                            UserData.getInstance().updateIapTempData("");
                            if (isComplete) {
                                // Success reuses the original message so iapDone sees the same
                                // NODE and OPGUIDE data as the click.
                                iapDone(strategyMsg);
                            } else {
                                EventSystem.getInstance().onReceiveEvent(258, "");
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {

        }
    }


    // 更新数据，冷却
    public void nodeStrategyShow(String strategyMsg) {
        // Handles a strategy message being displayed. At most one of guide, video and interstitial
        // is acted on, in that order of priority, and isWork tracks whether one has run yet.
        try {
            JSONObject jsonObject = new JSONObject(strategyMsg);
            String node = jsonObject.getString("NODE");
            boolean isWork = true;
            // 操作
            if (jsonObject.has("OPRATE")) {
                // When OPRATE is present it must carry STYLE and ID. A missing one throws and ends
                // the whole method before any show is handled.
                JSONObject rate = jsonObject.getJSONObject("OPRATE");
                String style = rate.getString("STYLE");
                String opID = rate.getString("ID");
                if (!ParseUtils.isBlankString(style)) {
                    if (style.equals("IN_GAME")) {
                        //特殊逻辑
                    }
                }
            }
            if (isWork && jsonObject.has("OPGUIDE")) {
                JSONObject guide = jsonObject.getJSONObject("OPGUIDE");
                postOPSEvent("OPS_SHOW", "GUIDE", guide.getString("ID"), node);
                // 更新数据
                OPSInfo.getInstance().updateStrategyHit(guide.getInt("OPS_INDEX"));
                isWork = false;
            }
            if (isWork && jsonObject.has("OPVIDEO")) {
                JSONObject video = jsonObject.getJSONObject("OPVIDEO");
                postOPSEvent("OPS_SHOW", "VIDEO", video.getString("ID"), node);
                isWork = false;
            }
            // Interstitials run only when user data allows ads. Code 1281 first reports "show",
            // then "success" or "cancel".
            if (isWork && jsonObject.has("OPNGS") && UserData.getInstance().getCanShowAds()) {
                final JSONObject ngs = jsonObject.getJSONObject("OPNGS");
                EventSystem.getInstance().onReceiveEvent(1281, "show");
                LogUtils.getInstance().Log_Ads(" 插屏 --------- 开始展示 ");
                FineAdsMgr.getInstance().showInterstitial(node, new FineAdsMgr.OnAdListener() {
                    @Override
                    public void OnComplete(Boolean isComplete) {
                        LogUtils.getInstance().Log_Ads(" 插屏 --------- 结果 isComplete = " + isComplete);
                        // The interstitial count and hit are updated whether or not the ad
                        // completed.
                        UserData.getInstance().updateUserDataTimes("USER_I_TIMES_NGS");
                        try {
                            OPSInfo.getInstance().updateStrategyHit(ngs.getInt("OPS_INDEX"));
                        } catch (Exception ex) {
                            ;
                        }
                        postOPSEvent("OPS_SHOW", "NGS", "", node);
                        EventSystem.getInstance().onReceiveEvent(1281, isComplete ? "success" : "cancel");
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Posts a GAME_EXIT analytics event for the current focus node. It attaches the stored
     * USER_S_EVENT_ID, or "" when none is stored.
     */
    public void postFocusEvent() {
        if (ParseUtils.isBlankString(_focusNode)) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event_id", "GAME_EXIT");
            jsonObject.put("node", _focusNode);
            jsonObject.put("text_2", UserData.getInstance().getSharedPreferences().getString("USER_S_EVENT_ID", ""));
            AnalyticsMgr.getInstance().postEvent(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one operation analytics event with the given event, type, id and node; any failure is
     * dropped without notice.
     */
    public void postOPSEvent(String event, String ops_type, String ops_id, String node) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event_id", event);
            jsonObject.put("ops_type", ops_type);
            jsonObject.put("ops_id", ops_id);
            jsonObject.put("node", node);
            AnalyticsMgr.getInstance().postEvent(jsonObject.toString());
        } catch (Exception ex) {

        }
    }

    // 设置当前节点
    public void setFocusNode(String node) {
        // A blank node is ignored so the previous focus node stays.
        if (ParseUtils.isBlankString(node)) {
            return;
        }
        _focusNode = node;
    }

    // 购买或刷新后,更新促销状态
    public void updatePromotionByStatus(JSONObject obj) {
        // Writes a "buy" status for a promotion keyed by ID, using the network time as a number.
        // Weekly promotions keep their stored ACTIVE_TIME. Others get an ACTIVE_TIME of now minus
        // 10 and, with TIME_LOOP set, a CD_TIME of now plus TIME_LOOP: time "1000" and TIME_LOOP
        // "3600" give 990 and 4600. A missing ID or LOOP_TYPE is logged and nothing is stored. A
        // NumberFormatException is not caught here and reaches the caller.
        try {
            String time = TimeUtils.getInstance().getNetworkTime();
            String id = obj.getString("ID");
            String cd_time = obj.isNull("TIME_LOOP") ? "" : obj.getString("TIME_LOOP");
            String loop_type = obj.getString("LOOP_TYPE");
            JSONObject newData = new JSONObject();
            newData.put("ID", id);
            newData.put("STATUS", "buy");
            // CD_TIME stays 0 for weekly promotions and for those without TIME_LOOP.
            newData.put("CD_TIME", 0);
            if (loop_type.equals("Weekly")) {
                // 周活动状态不能变
                JSONObject jsonObject = UserData.getInstance().getPromotionStatusByID(id);
                if (jsonObject != null && !jsonObject.isNull("ACTIVE_TIME")) {
                    newData.put("ACTIVE_TIME", jsonObject.getLong("ACTIVE_TIME"));
                } else {
                    newData.put("ACTIVE_TIME", (Long.parseLong(time) - 10));
                }
            } else {
                newData.put("ACTIVE_TIME", (Long.parseLong(time) - 10));
                if (!ParseUtils.isBlankString(cd_time)) {
                    newData.put("CD_TIME", (Long.parseLong(time) + Long.parseLong(cd_time)));
                }
            }
            UserData.getInstance().updatePromotionStatus(id, newData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
