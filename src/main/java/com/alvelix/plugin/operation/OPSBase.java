/*
 * Decides, per configured promotion node, whether to show a promotion and which item ID to
 * recommend. initModel fills a node from its JSON config and restores the saved show count.
 * getStrategyID then runs the gates and, for OPS_GUIDE, reads the per-ID status records in
 * UserData (active window, cooldown) before a weighted random pick. The caller calls hit when the
 * promotion is actually shown. isActiveState, isCDTime and updatePromotionData all read and
 * rewrite the same UserData status records, so the order in which getStrategyID calls them
 * matters.
 */
package com.alvelix.plugin.operation;

import com.alvelix.plugin.userData.UserData;
import com.alvelix.plugin.utility.LogUtils;
import com.alvelix.plugin.utility.ParseUtils;
import com.alvelix.plugin.utility.TimeUtils;
import com.alvelix.plugin.utility.Utility;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OPSBase {

    // 运营埋点key
    public static final String S_ID                = "ID";
    /**
     * Keys of one status record in UserData; ACTIVE_TIME and CD_TIME are timestamps compared
     * directly with currentTime, and 0 means unset, since both checks require a value above 0.
     */
    public static final String S_ACTIVE_TIME       = "ACTIVE_TIME";
    public static final String S_CD_TIME           = "CD_TIME";
    public static final String S_STATUS            = "STATUS";

    /**
     * Filled by initModel; NODE also keys the saved show count and tags every log line.
     */
    public int INDEX;
    public String NODE;
    public String STRATEGY;
    public String CONDITION;
    public int GLPART_INDEX;
    public String GLPART;
    public int TYPE;

    public int hitGapTimes;		//1 没次都提示， 2= 隔一次提示一次
    public int initTimes;		//初始计数
    public int showTimes;		//显示次数
    public int maxTimes;        //本日最大弹次
    public int cdMillis;        //冷却时间
    /**
     * Reset to 0 by initModel and never saved, so the cooldown only applies within this object's
     * lifetime.
     */
    public long lastShowTime;  	//上次提示时间戳
    /**
     * Only OPS_GUIDE takes the status-aware path in getStrategyID; every other type gets a plain
     * weighted pick.
     */
    public OPSTYPE OPS_TYPE;

    // 运营推广类型
    public enum OPSTYPE {
        OPS_RATE,
        OPS_GUIDE,
        OPS_VIDEO,
        OPS_NGS,
    };

    // 根据ID获取运营条件配置
    private JSONObject getOPSInfo(String tmpID){
        // Scans GUIDELIST in the shared OPSInfo config for the first entry whose ID equals tmpID.
        // It returns null on no match, on an empty list, or when a JSONException occurs, such as a
        // missing list. tmpID must be non-null because equals is called on it.
        try {
            JSONArray tmpArr = OPSInfo.getInstance().dic_opsInfo.getJSONArray("GUIDELIST");
            if (tmpArr != null && tmpArr.length() > 0){
                for(int i=0; i<tmpArr.length(); i++){
                    JSONObject tmpItem = tmpArr.getJSONObject(i);
                    if(tmpID.equals(tmpItem.getString(S_ID))){
                        return tmpItem;
                    }
                }
            }
        }catch (JSONException e) {e.printStackTrace();}
        return null;
    }

    // 判断是否在激活状态中
    private String isActiveState(Map<String, String> dic_gl, Long currentTime){
        // Returns the ID of the first stored record that is listed in dic_gl and whose ACTIVE_TIME
        // is not yet past; that record returns "" instead if its STATUS is "buy". It returns null
        // when no listed record is active. A JSON error on one record is logged and the loop moves
        // on to the next.
        JSONArray gl_status = UserData.getInstance().getPromotionStatus();
        if(gl_status != null && gl_status.length() > 0){
            for(int i=0;i<gl_status.length();i++){
                try {
                    JSONObject tmpItem = gl_status.getJSONObject(i);
                    String tmpID = tmpItem.getString(S_ID);
                    if(dic_gl.containsKey(tmpID)){
                        long activeTime = tmpItem.isNull(S_ACTIVE_TIME) ? 0 : tmpItem.getLong(S_ACTIVE_TIME);
                        long cdTime = tmpItem.isNull(S_CD_TIME) ? 0 : tmpItem.getLong(S_CD_TIME);
                        String status = tmpItem.isNull(S_STATUS) ? "" : tmpItem.getString(S_STATUS);
                        if (activeTime > 0){
                            // 有新的激活标记
                            if(activeTime >= currentTime){
                                // 判断是否已经购买过
                                if(status.equals("buy")){
                                    LogUtils.getInstance().Log_Promotion(" node = " + NODE + ", 激活状态，可已经购买 = " + tmpID);
                                    return "";
                                }
                                LogUtils.getInstance().Log_Promotion(" node = " + NODE + ", 激活状态 = " + tmpID + " time = " + activeTime);
                                return tmpID;
                            }else {
                                LogUtils.getInstance().Log_Promotion(" node = " + NODE + ", 过期了 = " + tmpID);
                                // 更新表的CD时间
                                if(cdTime == 0){
                                    // -1 stands for no TIME_LOOP configured; then nothing is
                                    // written and the record stays expired with CD_TIME 0, so no
                                    // cooldown follows. Otherwise, for example, ACTIVE_TIME 1000
                                    // and TIME_LOOP 500 store CD_TIME 1500, which the isCDTime
                                    // call right after this one then sees.
                                    long saveTime = -1;
                                    JSONObject tmpItem_opsInfo = getOPSInfo(tmpID);
                                    if(tmpItem_opsInfo != null && !tmpItem_opsInfo.isNull("TIME_LOOP")){
                                        saveTime = activeTime + ParseUtils.parseInt(tmpItem_opsInfo.getString("TIME_LOOP"));
                                    }
                                    if(saveTime != -1){
                                        JSONObject tmpPromotion_obj = UserData.getInstance().getPromotionStatusByID(tmpID);
                                        if(tmpPromotion_obj != null){
                                            // 把时间存起来
                                            tmpPromotion_obj.put(S_CD_TIME, saveTime);
                                            UserData.getInstance().updatePromotionStatus(tmpID, tmpPromotion_obj);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.getInstance().Log_Promotion(" 激活报错 ");
                }
            }
        }
        return null;
    }

    // 判断是否进入CD时间
    private Boolean isCDTime(Map<String, String> dic_gl, Long currentTime){
        // Returns true at the first listed record whose CD_TIME is still at or after now, so
        // records after it are not examined on that call. A record without CD_TIME makes getLong
        // throw and is skipped through the catch.
        JSONArray gl_status = UserData.getInstance().getPromotionStatus();
        if(gl_status != null && gl_status.length() > 0){
            for(int i=0;i<gl_status.length();i++){
                try {
                    JSONObject tmpItem = gl_status.getJSONObject(i);
                    String tmpID = tmpItem.getString(S_ID);
                    long cdTime = tmpItem.getLong(S_CD_TIME);
                    if(dic_gl.containsKey(tmpID) && cdTime > 0){
                        if(cdTime >= currentTime){
                            LogUtils.getInstance().Log_Promotion(" node = " + NODE + ", 在CD时间内 = " + tmpID + ", time = " + cdTime);
                            return true;
                        }else{
                            // 过期了要清理数据
                            LogUtils.getInstance().Log_Promotion(" node = " + NODE + ", CD时间过期 = " + tmpID + ", time = " + cdTime);
                            // An expired cooldown wipes the record back to zero times, so
                            // isActiveState and this check ignore it until updatePromotionData
                            // writes a new window.
                            tmpItem.put(S_ID, tmpID);
                            tmpItem.put(S_ACTIVE_TIME, 0L);
                            tmpItem.put(S_CD_TIME, 0L);
                            tmpItem.put(S_STATUS, false);
                            UserData.getInstance().updatePromotionStatus(tmpID, tmpItem);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtils.getInstance().Log_Promotion(" CD报错 ");
                }
            }
        }
        return false;
    }

    // 移除错误数据
    private Map<String, String> removeErrorData(Map<String, String> dic_gl, Long currentTime){
        // Builds a new map and leaves the input untouched; a null or empty input is returned as
        // is. An ID with no GUIDELIST entry is kept, because it was put before the continue.
        if(dic_gl == null || dic_gl.size() <= 0) return dic_gl;
        // 1. 移除权重小于0的
        Map<String, String> tmpDic = new HashMap<>();
        if(dic_gl != null && dic_gl.size() > 0){
            Set<String> keys = dic_gl.keySet();
            for(String key : keys){
                tmpDic.put(key, dic_gl.get(key));
                // 移除权重小于0的
                if(ParseUtils.parseInt(dic_gl.get(key)) < 0) tmpDic.remove(key);
                else {
                    // 移除未到开始时间和已经过了结束时间的道具
                    try {
                        JSONObject tmpItem_opsInfo = getOPSInfo(key);
                        if(tmpItem_opsInfo == null) continue;
                        String loopType = tmpItem_opsInfo.isNull("LOOP_TYPE") ? "" : tmpItem_opsInfo.getString("LOOP_TYPE");
                        // Weekly window example: TIME_START "1-10" and TIME_END "5-22" keep the ID
                        // on day 1 from hour 10, all day on days 2 to 4, and on day 5 through hour
                        // 22. The window never wraps, so a start day after the end day matches no
                        // day.
                        if(!ParseUtils.isBlankString(loopType) && loopType.equals("Weekly")){
                            Boolean isActiveTime = true;
                            String startTime = tmpItem_opsInfo.getString("TIME_START");
                            String endTime = tmpItem_opsInfo.getString("TIME_END");
                            String[] split = startTime.split("-");
                            int startDay = ParseUtils.parseInt(split[0]);
                            int endDay = ParseUtils.parseInt(endTime.split("-")[0]);
                            int startH = ParseUtils.parseInt(split[1]);
                            int endH = ParseUtils.parseInt(endTime.split("-")[1]);

                            int today = TimeUtils.getInstance().getWeek(currentTime);
                            int hh = TimeUtils.getInstance().getHour(currentTime);
                            if(today <startDay || today >endDay) {
                                isActiveTime = false;
                            }else if(today == startDay && hh < startH){
                                isActiveTime = false;
                            }else if(today == endDay && hh > endH){
                                isActiveTime = false;
                            }

                            if(!isActiveTime) tmpDic.remove(key);

                        }else{
                            // 普通运营埋点，已有记录且不轮询则移除
                            String LOOP_TIME = tmpItem_opsInfo.isNull("TIME_LOOP") ? "" : tmpItem_opsInfo.getString("TIME_LOOP");
                            JSONObject tmpObj = UserData.getInstance().getPromotionStatusByID(key);
                            if(tmpObj != null && ParseUtils.isBlankString(LOOP_TIME)) tmpDic.remove(key);
                        }
                    }catch (JSONException e) {e.printStackTrace();}
                }
            }
        }
        return tmpDic;
    }

    // 更新数据
    private void updatePromotionData(String tmpKey, Long currentTime){
        // Writes a fresh status record for the picked ID, replacing any earlier one. A LOOP_TYPE
        // other than Normal or Weekly stores nothing. A missing LOOP_TYPE throws and ends in the
        // catch.
        try {
            JSONObject tmpObj = new JSONObject();
            // An empty STATUS keeps isActiveState from treating the new window as already bought.
            tmpObj.put(S_STATUS, "");
            JSONObject tmpItem_opsInfo = getOPSInfo(tmpKey);
            if(tmpItem_opsInfo == null) {return;}
            if(tmpItem_opsInfo.getString("LOOP_TYPE").equals("Normal")){
                // 把激活时间存起来
                long saveTime = currentTime + ParseUtils.parseInt(tmpItem_opsInfo.getString("TIME"));
                tmpObj.put(S_ACTIVE_TIME, saveTime);
                String LOOP_TIME = tmpItem_opsInfo.isNull("TIME_LOOP") ? "" : tmpItem_opsInfo.getString("TIME_LOOP");
                // 把CD时间存起来
                tmpObj.put(S_CD_TIME, ParseUtils.isBlankString(LOOP_TIME) ? 0L : (saveTime + ParseUtils.parseInt(LOOP_TIME)));
                tmpObj.put(S_ID, tmpKey);
                UserData.getInstance().updatePromotionStatus(tmpKey, tmpObj);
            }else if(tmpItem_opsInfo.getString("LOOP_TYPE").equals("Weekly")){
                String endTime = tmpItem_opsInfo.getString("TIME_END");
                int endDay = ParseUtils.parseInt(endTime.split("-")[0]);
                int endH = ParseUtils.parseInt(endTime.split("-")[1]);

                int today = TimeUtils.getInstance().getWeek(currentTime);
                // The window ends at hour endH, endDay - today days from now as computed by
                // TimeUtils. CD_TIME starts at 0 and is derived later by isActiveState once the
                // window has passed.
                tmpObj.put(S_ACTIVE_TIME, TimeUtils.getInstance().getTimeSp(currentTime, endDay-today, endH));
                tmpObj.put(S_CD_TIME, 0L);
                tmpObj.put(S_ID, tmpKey);
                UserData.getInstance().updatePromotionStatus(tmpKey, tmpObj);
            }
            LogUtils.getInstance().Log_Promotion(" 保存结束时间 ID = " + tmpKey + "，time = " + tmpObj.getLong(S_ACTIVE_TIME));
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.getInstance().Log_Promotion(" 存储出错 = " + e.toString());
        }
    }

    // 获取推荐的道具ID
    public String getStrategyID() {
        // null means do not show and "" means nothing to recommend. Gates run in this order:
        // condition, maximum shows, cooldown, hit gap. cdMillis holds milliseconds, so it
        // compares directly with System.currentTimeMillis().
        LogUtils.getInstance().Log_Promotion("node = " + NODE + ",  条件 = " + CONDITION);
        // 判断是否符合触发的条件
        if (!UserData.getInstance().getUserConditionStatus(CONDITION)) return null;
        LogUtils.getInstance().Log_Promotion(" 符合条件 ");
        // 如果已达到最大次数，则不提示
        if (showTimes >= maxTimes) return null;
        // CD判断
        if (System.currentTimeMillis() - lastShowTime < cdMillis) return null;
        // 看该点是否需要1次1显示
        if ( hitGapTimes!=0 ){
            // initTimes counts every call that gets this far, even ones rejected later. With
            // hitGapTimes 2 and initTimes 0, calls 1, 3 and 5 pass (callCount 0, 2, 4).
            int callCount=initTimes++;
            if ( callCount%hitGapTimes!=0 ) return null;
        }

        // Reached only after every gate, so a blank STRATEGY still uses up a hit-gap count before
        // returning "".
        if (ParseUtils.isBlankString(STRATEGY)){
            return "";
        }

        if(OPS_TYPE == OPSTYPE.OPS_GUIDE){
            // 获取当前时间对应的毫秒. Without network time, the device clock stands in.
            String curTime = TimeUtils.getInstance().getNetworkTime();
            if (ParseUtils.isBlankString(curTime)) LogUtils.getInstance().Log_Promotion("没网");
            // The network time string is parsed as a long and must use the same unit as the stored
            // ACTIVE_TIME and CD_TIME values, since both are compared with it.
            long currentTime = ParseUtils.isBlankString(curTime) ? Utility.getNowTimeTimestamp() : Long.parseLong(curTime);
            // 解析出当面推广的列表
            Map<String, String> dic_gl = ParseUtils.parseParams(STRATEGY);
            if(dic_gl == null || dic_gl.size() == 0){return ParseUtils.getWeightItem(ParseUtils.parseParams(STRATEGY));}
            // 是否激活推广阶段
            String tmpID = isActiveState(dic_gl, currentTime);
            if(tmpID != null){
                LogUtils.getInstance().Log_Promotion("node = " + NODE + ", 最后返回 ID =============激活状态============== " + tmpID);
                return tmpID;
            }
            // 判断是否在CD时间中, 如果在CD时间中，则此条推广无效，直接返回
            if(isCDTime(dic_gl, currentTime)){
                LogUtils.getInstance().Log_Promotion("node = " + NODE + ", 最后返回 ID =========================== ");
                return "";
            }

            // 进行下一层随机
            // 1. 移除小于0的权重 或者 已经过了可用时间的道具ID
            dic_gl = removeErrorData(dic_gl, currentTime);
            // 开始随机
            tmpID = ParseUtils.getWeightItem(dic_gl);
            LogUtils.getInstance().Log_Promotion("node = " + NODE + ", 最后返回 ID ============随机权重=============== " + tmpID);
            // 根据条件更新相应的保持时间
            if(!ParseUtils.isBlankString(tmpID)) updatePromotionData(tmpID, currentTime);
            return tmpID;
        }else{
            // 解析出当面推广的列表
            Map<String, String> dic_gl = ParseUtils.parseParams(STRATEGY);
            // Non-guide types ignore status records, time windows and negative weights filtering
            // entirely.
            String tmpID = ParseUtils.getWeightItem(dic_gl);
            return tmpID;
        }
    }

    // 推广已经弹出
    public void hit() {
        // getStrategyID never changes showTimes or lastShowTime, so both the maximum-count gate
        // and the cooldown gate depend on this call after each real show. The count is saved under
        // "S_SHOW_TIMES_" plus NODE, the same key initModel restores.
        showTimes++;
        lastShowTime = System.currentTimeMillis();
        UserData.getInstance().getSharedPreferences().edit().putInt("S_SHOW_TIMES_" + NODE, showTimes).apply();
    }

    /**
     * Reads the CALCULATION parameter string; type defaults to 1 and maxTimes to 10000. Example:
     * cdSeconds "30" gives cdMillis 30000; the int product overflows above 2147483 seconds. Any
     * exception stops the remaining assignments silently, so later fields keep their earlier
     * values.
     */
    public void initModel(OPSTYPE tmpOPS_Type, int tmpIndex, JSONObject data){
        GLPART_INDEX = -1;
        // 创建一个推广模型
        OPS_TYPE = tmpOPS_Type;
        INDEX = tmpIndex;

        // 获取基础信息
        try {
            NODE = ParseUtils.getStrFromJson(data, "NODE");
            CONDITION = ParseUtils.getStrFromJson(data, "CONDITION");
            STRATEGY = ParseUtils.getStrFromJson(data, "STRATEGY");
            String CALCULATION = ParseUtils.getStrFromJson(data, "CALCULATION");
            Map<String, String> dic_params = ParseUtils.parseParams(CALCULATION);
            TYPE = ParseUtils.parseInt(dic_params.get("type"), 1);
            GLPART = dic_params.get("glPart");
            maxTimes = ParseUtils.parseInt(dic_params.get("maxTimes"), 10000);
            cdMillis = ParseUtils.parseInt(dic_params.get("cdSeconds")) * 1000;
            hitGapTimes = ParseUtils.parseInt( dic_params.get("hitGapTimes") );
            initTimes = ParseUtils.parseInt( dic_params.get("initTimes") );
        }catch (Exception e){}

        lastShowTime = 0;
        // With dayGapOpen 0 the saved count carries over; any other value resets the count to 0
        // and saves that, so maxTimes starts counting again from zero.
        if ( UserData.getInstance().dayGapOpen==0 )
        	showTimes = UserData.getInstance().getSharedPreferences().getInt("S_SHOW_TIMES_" + NODE, 0);
        else{
        	showTimes = 0;
        	UserData.getInstance().getSharedPreferences().edit().putInt("S_SHOW_TIMES_" + NODE, showTimes).apply();
        }
    }
}
