/*
 * Loads a JSON configuration into a lazily created singleton and answers queries against it: which
 * flow strategies apply to a node, which store promotion to offer, product ID and item lookups,
 * and how many videos a node may still show. The online parameter is preferred over the local
 * JSON, except in debug mode. init must run first, because every other method reads the
 * dic_opsInfo and list_opsModel state it builds. The four flow lists become one ordered model list
 * that shares a single running index, so a model's INDEX equals its list position.
 * updateStrategyHit, partner links and the OPS_INDEX handed to callers all rely on that.
 */
package com.alvelix.plugin.operation;

import com.alvelix.plugin.PluginMgr;
import com.alvelix.plugin.customize.fineAds.FineAdsMgr;
import com.alvelix.plugin.userData.UserData;
import com.alvelix.plugin.utility.LogUtils;
import com.alvelix.plugin.utility.ParseUtils;
import com.alvelix.plugin.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OPSInfo {

    /**
     * Top-level keys of the four flow arrays. getStrategy reuses them as the keys of the object it
     * returns.
     */
    public static final String S_OP_RATE = "OPRATE";
    public static final String S_OP_GUIDE = "OPGUIDE";
    public static final String S_OP_VIDEO = "OPVIDEO";
    public static final String S_OP_NGS = "OPNGS";

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static OPSInfo instance = null;
    /**
     * Parsed configuration. init assigns it, and every lookup below reads it.
     */
    public JSONObject dic_opsInfo;
    /**
     * Flow models in the order rate, guide, video, NGS. A model's position here equals its INDEX.
     */
    private List<OPSBase> list_opsModel;

    /**
     * Keys of the configuration arrays that only this class reads.
     */
    private final String S_IAP_LIST = "IAPLIST";
    private final String S_ADJUST_LIST = "ADJUSTLIST";
    private final String S_STORE_LIST = "STORELIST";
    public final String S_GUIDE_LIST = "GUIDELIST";
    private final String S_VIDEO_LIST = "VIDEOLIST";
    private final String S_RATE_LIST = "RATELIST";

    public OPSInfo() {

    }

    public static OPSInfo getInstance() {
        if (instance == null)
            instance = new OPSInfo();
        return instance;
    }

    /**
     * 根据配置初始化流程策略列表
     *
     * @param json 本地配置；没有在线参数或处于调试模式时使用
     */
    public void init(String json) {
        // Counts only accepted models across all four arrays, so each INDEX matches the list
        // position. Example: if the rate array has three entries and one lacks NODE, the rate
        // models get 0 and 1, and the first guide model gets 2.
        int index = 0;
        // The list is rebuilt on every call, so models from an earlier call and their hit counts
        // are dropped.
        list_opsModel = new ArrayList<OPSBase>();
        try {
            // A blank online value falls back to the local json.
            String config = FineAdsMgr.getInstance().getOnlineParam("_Config_TGO");

            if (ParseUtils.isBlankString(config)) {
                dic_opsInfo = new JSONObject(json);
            } else {
                dic_opsInfo = new JSONObject(config);
            }

            // In a debug build the local json replaces whatever the online parameter supplied.
            if (Utility.isDebug(PluginMgr.getInstance())) {
                dic_opsInfo = new JSONObject(json);
            }

            // getJSONArray throws when the key is absent, and the catch at the end then stops
            // init, keeping only the models added so far.
            JSONArray array_opList = dic_opsInfo.getJSONArray(S_OP_RATE);
            for (int i = 0; i < array_opList.length(); i++) {
                JSONObject dic_model = array_opList.getJSONObject(i);
                // Entries without NODE are skipped and do not consume an index.
                if (dic_model == null || !dic_model.has("NODE")) { continue; }
                OPSBase model = new OPSBase();
                model.initModel(OPSBase.OPSTYPE.OPS_RATE, index, dic_model);
                list_opsModel.add(model);
                index++;
            }

            JSONArray array_opGuide = dic_opsInfo.getJSONArray(S_OP_GUIDE);
            for (int i = 0; i < array_opGuide.length(); i++) {
                JSONObject dic_model = array_opGuide.getJSONObject(i);
                if (dic_model == null || !dic_model.has("NODE")) { continue; }
                OPSBase model = new OPSBase();
                model.initModel(OPSBase.OPSTYPE.OPS_GUIDE, index, dic_model);
                list_opsModel.add(model);
                index++;
            }

            JSONArray array_opVideo = dic_opsInfo.getJSONArray(S_OP_VIDEO);
            for (int i = 0; i < array_opVideo.length(); i++) {
                JSONObject dic_model = array_opVideo.getJSONObject(i);
                if (dic_model == null || !dic_model.has("NODE")) { continue; }
                OPSBase model = new OPSBase();
                model.initModel(OPSBase.OPSTYPE.OPS_VIDEO, index, dic_model);
                list_opsModel.add(model);
                index++;
            }

            JSONArray array_opNgs = dic_opsInfo.getJSONArray(S_OP_NGS);
            for (int i = 0; i < array_opNgs.length(); i++) {
                JSONObject dic_model = array_opNgs.getJSONObject(i);
                if (dic_model == null || !dic_model.has("NODE")) { continue; }
                OPSBase model = new OPSBase();
                model.initModel(OPSBase.OPSTYPE.OPS_NGS, index, dic_model);
                list_opsModel.add(model);
                index++;
            }

            // Must run after all arrays are loaded, because a partner may appear later than the
            // model naming it. GLPART is matched case-insensitively against the NODE of models of
            // the same type. If several match, the last one's INDEX wins. With no match,
            // GLPART_INDEX is left as initModel set it.
            for (OPSBase opsModel : list_opsModel) {
                if (ParseUtils.isBlankString(opsModel.GLPART)) { continue; }
                for (OPSBase opsModelTemp : list_opsModel) {
                    if (opsModel.OPS_TYPE == opsModelTemp.OPS_TYPE && opsModel.GLPART.equalsIgnoreCase(opsModelTemp.NODE)) {
                        opsModel.GLPART_INDEX = opsModelTemp.INDEX;
                    }
                }
            }

        } catch (Exception e) {

        }

    }

    /**
     * 更新策略及其合作策略的命中次数
     *
     * @param index 策略下标
     */
    public void updateStrategyHit(int index) {

        // Indexes outside the list are ignored without error.
        if (index < 0 || index >= list_opsModel.size()) {
            return;
        }

        OPSBase ops = list_opsModel.get(index);
        ops.hit();
        // The partner is counted together with the strategy itself. The size check guards against
        // a partner index past the end of the list.
        if (ops.GLPART_INDEX != -1 && list_opsModel.size() > ops.GLPART_INDEX) {
            OPSBase ops_partner = list_opsModel.get(ops.GLPART_INDEX);
            ops_partner.hit();
        }
    }

    /**
     * 获取当前策略允许显示的商店页面
     */
    public JSONObject getAutoPromotion() {
        // A stored current promotion is returned unchanged. A new one is chosen only when none is
        // stored and user data allows showing one now.
        JSONObject dic_promotion = UserData.getInstance().getCurrentPromotion();

        if (dic_promotion == null && UserData.getInstance().getCanPromotionNow()) {

            // The user's total IAP amount drives the choice: zero favours icebreak offers,
            // otherwise promotions priced near the amount are kept.
            double value = UserData.getInstance().getUserDataNumber("USER_F_AMOUNT_IAP");

            try {
                JSONArray storeListArray = dic_opsInfo.getJSONArray(S_STORE_LIST);
                List<JSONObject> promotionList = new ArrayList<JSONObject>();
                List<JSONObject> icebreakList = new ArrayList<JSONObject>();

                // Only entries of type icebreak or promotion are collected. A missing TYPE throws
                // and ends the selection through the catch below.
                for (int i = 0; i < storeListArray.length(); i++) {
                    JSONObject store = storeListArray.getJSONObject(i);
                    String s_type = store.getString("TYPE");
                    if (ParseUtils.isBlankString(s_type)) { continue; }
                    if (s_type.equals("icebreak")) {
                        // An unparseable MAXTIME defaults to 10000. An icebreak stays eligible
                        // while it has been shown fewer times than this.
                        int maxTime = ParseUtils.parseInt(store.getString("MAXTIME"), 10000);
                        int times = UserData.getInstance().getPromotionShowTimes(store.getString("ID"));
                        if (times < maxTime)
                            icebreakList.add(store);

                    } else if (s_type.equals("promotion")) {
                        // The first three promotions are kept regardless of price.
                        if (promotionList.size() < 3) {
                            promotionList.add(store);
                        } else {
                            // 列表已满时，用价格与消费金额差值更小的商品替换
                            float price = ParseUtils.parseFloat(store.getString("PRICE"), 0);
                            // diff is signed, so items priced below the spent amount count as
                            // closer. Example: amount 5 and kept prices 10, 20, 30 give diffs 5,
                            // 15, 25. A new item priced 12 (diff 7) fails against 10 and then
                            // replaces 20, the first kept item with a larger diff, not necessarily
                            // the largest. Breaking right after the removal stops the for-each
                            // loop from iterating the modified list.
                            double diff = (double) price - value;
                            boolean isSwap = false;
                            for (JSONObject promotion : promotionList) {
                                float keptPrice = ParseUtils.parseFloat(promotion.getString("PRICE"), 0);
                                if (diff < (double) keptPrice - value) {
                                    promotionList.remove(promotion);
                                    isSwap = true;
                                    break;
                                }
                            }

                            if (isSwap) {
                                promotionList.add(store);
                            }


                        }
                    }
                }


                // Both branches pick a random candidate index between 0 and size minus 1.
                // Icebreaks are used only when the amount is exactly zero and at least one
                // icebreak is eligible.
                if (value == 0 && icebreakList.size() > 0) {
                    dic_promotion = icebreakList.get(ParseUtils.getRandom(0, icebreakList.size() - 1));
                } else if (promotionList.size() > 0) {
                    dic_promotion = promotionList.get(ParseUtils.getRandom(0, promotionList.size() - 1));
                }

                // STYLE may hold several styles separated by "/". One of them is picked at random
                // and written back as the STYLE value.
                if (dic_promotion != null && dic_promotion.length() > 0) {
                    String styles = dic_promotion.getString("STYLE");
                    if (!ParseUtils.isBlankString(styles)) {
                        String[] array = styles.split("/");
                        if (array.length > 0) {
                            styles = array[ParseUtils.getRandom(0, array.length - 1)];
                        }
                        dic_promotion.put("STYLE", styles);
                    }
                } else {
                    // With no candidate, this returns the still null or empty promotion.
                    return dic_promotion;
                }

                // The choice is stored as current only when it has TIME, a copy whose TIME is the
                // end timestamp. Without TIME, the next call chooses again.
                if (dic_promotion.has("TIME")) {
                    // TIME is a duration added to the current timestamp, defaulting to 3600 when
                    // unparseable. Example: now 1000 and TIME "600" give 1600.
                    long s_Time = Utility.getNowTimeTimestamp() + ParseUtils.parseInt(dic_promotion.getString("TIME"), 3600);

                    dic_promotion = new JSONObject(dic_promotion.toString()).put("TIME", s_Time);
                    UserData.getInstance().setCurrentPromotion(dic_promotion);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return dic_promotion;
    }

    /**
     * 从IAP Type List中获取IAPID
     */
    public String getIAPID(String type, String price, String adsString) {
        try {
            // Returns ANDROID for the first entry whose TYPE and PRICE equal the arguments
            // exactly, in case-sensitive comparison. Any exception or no match yields "".
            JSONArray array_iap = dic_opsInfo.getJSONArray(S_IAP_LIST);

            if (array_iap != null && array_iap.length() > 0) {
                for (int i = 0; i < array_iap.length(); i++) {
                    JSONObject iap = array_iap.getJSONObject(i);
                    String item = null;
                    String iap_type = iap.getString("TYPE");
                    String iap_price = iap.getString("PRICE");

                    // ITEM is optional. Without it, item stays null, so only inApp entries can
                    // match.
                    try {
                        item = iap.getString("ITEM");
                    } catch (Exception e) {

                    }

                    if (!ParseUtils.isBlankString(iap_type) && !ParseUtils.isBlankString(iap_price)) {

                        if (type.equals(iap_type) && price.equals(iap_price)) {
                            if (type.equals("inApp")) {
                                return iap.getString("ANDROID");
                            } else {
                                // For types other than inApp, the entry's ITEM must also occur as
                                // a substring of adsString.
                                if (!ParseUtils.isBlankString(adsString) && item != null && adsString.contains(item)) {
                                    return iap.getString("ANDROID");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        return "";
    }

    /**
     * 根据IAPID去获取对应的item
     */
    public String getIAPItem(String iapID) {
        // Stays "" when iapID is blank, no ANDROID matches, or the matching entry lacks ITEM,
        // because the throw comes before the assignment.
        String iapItem = "";
        try {
            JSONArray array_iap = dic_opsInfo.getJSONArray(S_IAP_LIST);

            if (array_iap != null && array_iap.length() > 0) {
                if (!ParseUtils.isBlankString(iapID)) {
                    for (int i = 0; i < array_iap.length(); i++) {
                        JSONObject iap = array_iap.getJSONObject(i);
                        String android = iap.getString("ANDROID");
                        if (!ParseUtils.isBlankString(android) && android.equals(iapID)) {
                            iapItem = iap.getString("ITEM");
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        return iapItem;
    }

    /**
     * 从IAPList中获取列表
     */
    public JSONObject getIAPList() {
        // If IAPLIST is missing, the exception skips the puts and this object is returned with
        // none of the three keys.
        JSONObject productList = new JSONObject();
        try {
            JSONArray array_iap = dic_opsInfo.getJSONArray(S_IAP_LIST);
            JSONArray list_appList = new JSONArray();
            JSONArray list_appListUnConsume = new JSONArray();
            JSONArray list_subscription = new JSONArray();
            for (int i = 0, leng = array_iap.length(); i < leng; i++) {
                JSONObject dic_iap = array_iap.getJSONObject(i);
                // Entries lacking ANDROID or TYPE are skipped. TYPE is compared
                // case-insensitively, and unknown types are dropped.
                if (dic_iap == null || !dic_iap.has("ANDROID") || !dic_iap.has("TYPE")) {
                    continue;
                }
                String type = dic_iap.getString("TYPE");
                if ("inApp".equalsIgnoreCase(type)) {
                    list_appList.put(dic_iap.getString("ANDROID"));
                } else if ("inAppUnConsume".equalsIgnoreCase(type)) {
                    list_appListUnConsume.put(dic_iap.getString("ANDROID"));
                } else if ("subscription".equalsIgnoreCase(type)) {
                    list_subscription.put(dic_iap.getString("ANDROID"));
                }
            }
            productList.put("inApp", list_appList);
            productList.put("inAppUnConsume", list_appListUnConsume);
            productList.put("subscription", list_subscription);
        } catch (JSONException e) { }
        return productList;
    }

    /**
     * 获取节点对应的流程策略
     */
    public JSONObject getStrategy(String s_node) {
        // Models are walked in list order. For each type, the first model with a matching NODE
        // whose details resolve fills that type's slot. A later model of the same type is used
        // only if an earlier one returned null.
        JSONObject obj_Action = new JSONObject();
        if (ParseUtils.isBlankString(s_node)) {
            return obj_Action;
        }

        try {
            for (OPSBase opsModel : list_opsModel) {
                if (!opsModel.NODE.equalsIgnoreCase(s_node)) { continue; }
                switch (opsModel.OPS_TYPE) {
                    case OPS_RATE:
                        if (!obj_Action.has(S_OP_RATE)) {
                            JSONObject model = getStrategyInfo(opsModel);
                            if (model != null) {
                                obj_Action.put(S_OP_RATE, model);
                            }
                        }
                        break;

                    case OPS_GUIDE:
                        if (!obj_Action.has(S_OP_GUIDE)) {
                            JSONObject model = getStrategyInfo(opsModel);
                            if (model != null) {
                                obj_Action.put(S_OP_GUIDE, model);
                            }
                        }
                        break;

                    case OPS_VIDEO:
                        // Video availability is queried for the node even when the video slot is
                        // already filled.
                        boolean hasVideo = FineAdsMgr.getInstance().hasVideo(s_node);
                        if (!obj_Action.has(S_OP_VIDEO) && hasVideo) {
                            JSONObject model = getStrategyInfo(opsModel);
                            if (model != null) {
                                obj_Action.put(S_OP_VIDEO, model);
                            }
                        }
                        break;

                    case OPS_NGS:
                        // An interstitial needs both ad availability for the node and the user's
                        // permission to show ads.
                        boolean hasNgs = FineAdsMgr.getInstance().hasInterstitial(s_node);
                        boolean canShowAds = UserData.getInstance().getCanShowAds();
                        LogUtils.getInstance().Log_Ads(" 插屏 -------- hasNgs = " + hasNgs + " canShowAds = " + canShowAds);
                        if (!obj_Action.has(S_OP_NGS) && hasNgs && canShowAds) {
                            JSONObject model = getStrategyInfo(opsModel);
                            if (model != null) {
                                obj_Action.put(S_OP_NGS, model);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {

        }
        // Empty when the node is blank, nothing applies, or any exception occurs during the walk.
        return obj_Action;
    }

    /**
     * 获取流程策略的具体内容
     *
     * @param opsModel 策略模型
     */
    private JSONObject getStrategyInfo(OPSBase opsModel) {
        // Stays null when the partner is not ready, the model has no strategy ID, or no list entry
        // matches. getStrategy then leaves that slot empty.
        JSONObject dic_Strategy = null;

        // 判断合作部分是不是都已经准备就绪

        boolean isPartPass = false;
        // GLPART_INDEX of -1 means no partner. Otherwise the partner must also report a non-null
        // strategy ID before this model proceeds.
        if (opsModel.GLPART_INDEX == -1) {
            isPartPass = true;
        } else {
            OPSBase ops_partner = list_opsModel.get(opsModel.GLPART_INDEX);
            String strategyID = ops_partner.getStrategyID();
            if (strategyID != null)
                isPartPass = true;
        }
        LogUtils.getInstance().Log_Ads(" 插屏 -------- isPartPass = " + isPartPass);
        if (isPartPass) {
            // A null strategy ID means this model has nothing to show right now.
            String strategyID = opsModel.getStrategyID();
            if (strategyID != null) {
                switch (opsModel.OPS_TYPE) {

                    case OPS_RATE:
                        try {
                            // The first entry whose ID equals the strategy ID exactly is
                            // deep-copied through toString, so the OPS_INDEX added below does not
                            // change the configuration.
                            JSONArray array_Rate = dic_opsInfo.getJSONArray(S_RATE_LIST);
                            if (array_Rate != null && array_Rate.length() > 0) {
                                for (int i = 0; i < array_Rate.length(); i++) {
                                    JSONObject model = array_Rate.getJSONObject(i);
                                    String id = model.getString("ID");
                                    if (strategyID.equals(id)) {
                                        dic_Strategy = new JSONObject(model.toString());
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                        break;

                    case OPS_GUIDE:
                        try {
                            // The whole guide list is scanned, so the last matching ID wins. The
                            // configuration object itself is returned rather than a copy, so the
                            // puts below are written into that entry.
                            JSONArray array_Guide = dic_opsInfo.getJSONArray(S_GUIDE_LIST);
                            if (array_Guide != null && array_Guide.length() > 0) {
                                for (int i = 0; i < array_Guide.length(); i++) {
                                    try {
                                        JSONObject model = array_Guide.getJSONObject(i);
                                        String id = model.getString("ID");
                                        if (id.equals(strategyID)) {
                                            dic_Strategy = model;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (dic_Strategy != null) {
                            // The user's stored status for this strategy supplies ACTIVE_TIME,
                            // which is exposed as TIME_END when it is not blank.
                            JSONObject dic = UserData.getInstance().getPromotionStatusByID(strategyID);
                            if (dic != null) {
                                try {
                                    if (!ParseUtils.isBlankString(dic.getString("ACTIVE_TIME"))) {
                                        dic_Strategy.put("TIME_END", dic.getString("ACTIVE_TIME"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        break;

                    case OPS_VIDEO:
                        try {
                            // Unlike rate, the ID is matched case-insensitively. The first match
                            // is copied.
                            JSONArray array_Video = dic_opsInfo.getJSONArray(S_VIDEO_LIST);
                            if (array_Video != null && array_Video.length() > 0) {
                                for (int i = 0; i < array_Video.length(); i++) {
                                    JSONObject model = array_Video.getJSONObject(i);
                                    String id = model.getString("ID");
                                    if (strategyID.equalsIgnoreCase(id)) {
                                        dic_Strategy = new JSONObject(model.toString());
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }
                        break;
                    case OPS_NGS:
                        // Interstitials have no detail list, so a fixed ID of NORMAL is returned.
                        dic_Strategy = new JSONObject();
                        try {
                            dic_Strategy.put("ID", "NORMAL");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        if (dic_Strategy != null) {
            try {
                // OPS_INDEX is the model's list position, which callers can pass back to
                // updateStrategyHit.
                dic_Strategy.put("OPS_INDEX", opsModel.INDEX);
            } catch (Exception e) {
            }
        }

        return dic_Strategy;
    }


    /**
     * 判断当前视频位置可显示视频的总数
     */
    public int getVideoRestCount(String nodeName) {
        // Uses the first model of any type whose NODE matches case-insensitively, and 0 when none
        // does. The result is capped by the partner's remaining count. Example: own maxTimes 5 and
        // showTimes 2 give 3, and a partner with 4 and 3 gives 1, so 1 is returned.
        int rest = 0;
        for (OPSBase opsModel : list_opsModel) {
            if (opsModel.NODE.equalsIgnoreCase(nodeName)) {
                rest = opsModel.maxTimes - opsModel.showTimes;
                if (opsModel.GLPART_INDEX != -1 && list_opsModel.size() > opsModel.GLPART_INDEX) {
                    OPSBase opsModelTemp = list_opsModel.get(opsModel.GLPART_INDEX);
                    int partnerRest = opsModelTemp.maxTimes - opsModelTemp.showTimes;
                    if (partnerRest < rest) {
                        rest = partnerRest;
                    }
                }
                break;
            }
        }
        return rest;
    }

    /**
     * 获取配置中的调整列表
     */
    public JSONArray getAdjustList() {
        // A missing ADJUSTLIST yields this empty array. Otherwise the array held inside the
        // configuration is returned.
        JSONArray adjustList = new JSONArray();
        try {
            adjustList = dic_opsInfo.getJSONArray(S_ADJUST_LIST);
        } catch (JSONException e) {
        }
        return adjustList;
    }

}
