/*
 * Persists per-user counters, flags and promotion state in one private SharedPreferences file, and
 * turns them into values for condition strings and event payloads. Key prefixes decide the stored
 * type: USER_I_ keys hold ints and USER_F_ keys hold floats, and getUserDataNumber and
 * updateUserDataTimes branch on those prefixes. initData should run once per launch before the day
 * and open-count values are read, because it computes the public day fields, bumps the open
 * counters and registers an event listener that records follows and shares. Promotion data lives
 * in JSON strings: a status list, one current promotion with a TIME expiry, per-promotion show
 * counters and a last-purchase timestamp that updateUserIapTimes sets and getCanPromotionNow
 * checks.
 */
package com.alvelix.plugin.userData;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alvelix.plugin.context.DexApplication;
import com.alvelix.plugin.item.CompareItem;
import com.alvelix.plugin.system.EventSystem;
import com.alvelix.plugin.utility.ParseUtils;
import com.alvelix.plugin.utility.TimeUtils;
import com.alvelix.plugin.utility.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton; most methods reach storage through getInstance() rather than this, so
 * every instance reads and writes the same preferences file.
 */
public class UserData {
    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static UserData instance = null;
    private static final String SHARE_DATA = "SHARE_DATA";

    /**
     * Opened lazily by getSharedPreferences so that nothing touches DexApplication.instance until
     * the first read or write.
     */
    private SharedPreferences shareData = null;

    public static final String USER_I_DAY_INSTALL = "USER_I_DAY_INSTALL";
    public static final String USER_I_STATUS_SUB = "USER_I_STATUS_SUB";
    public static final String USER_I_STATUS_REMOVEADS = "USER_I_STATUS_REMOVEADS";
    public static final String USER_I_STATUS_RATE = "USER_I_STATUS_RATE";
    public static final String USER_I_STATUS_FB_FOLLOW = "USER_I_STATUS_FB_FOLLOW";
    public static final String USER_I_STATUS_TW_FOLLOW = "USER_I_STATUS_TW_FOLLOW";
    public static final String USER_I_STATUS_LOGIN = "USER_I_STATUS_LOGIN";

    public static final String USER_I_TIMES_SHARE = "USER_I_TIMES_SHARE";
    public static final String USER_I_TIMES_PLAY = "USER_I_TIMES_PLAY";
    public static final String USER_I_TIMES_IAP = "USER_I_TIMES_IAP";
    public static final String USER_F_AMOUNT_IAP = "USER_F_AMOUNT_IAP";
    public static final String USER_I_TIMES_VIDEO = "USER_I_TIMES_VIDEO";
    public static final String USER_I_TIMES_NGS = "USER_I_TIMES_NGS";

    /**
     * USER_I_DAY_LASTOPEN is overwritten on every initData call, so it always holds the date of
     * the latest launch.
     */
    public static final String USER_I_DAY_LASTOPEN = "USER_I_DAY_LASTOPEN";
    public static final String USER_I_TIMES_OPENDAY = "USER_I_TIMES_OPENDAY";
    public static final String USER_I_TIMES_OPEN = "USER_I_TIMES_OPEN";

    public static final String USER_S_INSTANCE_VERSION = "USER_S_INSTANCE_VERSION";

    public static final String USER_I_REAL_LEVEL = "USER_I_REAL_LEVEL";
    public static final String USER_I_SINGLE_LEVEL = "USER_I_SINGLE_LEVEL";

    public static final String USER_I_AILV_EXE_VERSION = "USER_I_AILV_EXE_VERSION";
    public static final String USER_I_AILV_CONFIG_TYPE = "USER_I_AILV_CONFIG_TYPE";

    public static final String S_SHOW_TIMES = "S_SHOW_TIMES_";

    public static final String USER_S_TOPIC = "USER_S_TOPIC";
    public static final String USER_S_EVENT_ID = "USER_S_EVENT_ID";

    public static final String USER_I_OFFLINE_TIME = "USER_I_OFFLINE_TIME";

    public static final String USER_I_AILV_SOCRE = "USER_I_AILV_SOCRE";

    public static final String ONLINE_NAME_OPS = "_Config_TGO";
    public static final String ONLINE_NAME_OFF_SERVER = "__SERVER_CONFIG_LIST";
    public static final String ONLINE_NAME_AILV_1 = "__AILV_1";
    public static final String ONLINE_NAME_AILV_2 = "__AILV_2";

    /**
     * Holds a JSON array of promotion status objects, each matched by its "ID" string.
     */
    public static final String TEMP_PROMOTION_LIST = "TEMP_PROMOTION_LIST";
    public static final String S_PROMOTION_SHOWTIMES = "S_PROMOTION_SHOWTIMES";
    /**
     * Holds the current promotion as a JSON object string; an empty object means no promotion,
     * because getCurrentPromotion fails to read "TIME" from it and returns null.
     */
    public static final String PROMOTION_S_NOW = "PROMOTION_S_NOW";
    /**
     * Timestamp of the last purchase of the current promotion, written by updateUserIapTimes.
     */
    public static final String PROMOTION_I_LASTBUY = "PROMOTION_I_LASTBUY";

    public static final String TEMP_IAP_DATA = "TEMP_IAP_DATA";

    public static final String TEMP_OPS_TAG_LIST = "TEMP_OPS_TAG_LIST";

    public static final String TEMP_OPS_PROMOTION_EXTRA_LIST = "TEMP_OPS_PROMOTION_EXTRA_LIST";

    public static final String S_CONFIG_AILV = "S_CONFIG_AILV";

    public static UserData getInstance() {
        if (null == instance) {
            instance = new UserData();
        }
        return instance;
    }

    /**
     * The default of 0 means no purchase has been recorded, so the check passes once the clock
     * exceeds 86400. Example: lastBuyTime 1000 and now 87401 gives a gap of 86401, so the result
     * is true; now 87400 gives false.
     */
    public Boolean getCanPromotionNow() {
        long lastBuyTime = UserData.getInstance().getSharedPreferences().getLong(UserData.PROMOTION_I_LASTBUY, 0);
        if (Utility.getNowTimeTimestamp() - lastBuyTime > 86400) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ads are allowed only while both the subscription flag and the remove-ads flag are still 0,
     * which is also the value when neither has ever been stored.
     */
    public boolean getCanShowAds() {
        if (getUserDataNumber(USER_I_STATUS_SUB) == 0
                && getUserDataNumber(USER_I_STATUS_REMOVEADS) == 0) {
            return true;
        }

        return false;
    }

    /**
     * An empty or unparsable string, or an object without "ID" or "TIME", raises JSONException and
     * yields null. A promotion whose TIME is already past counts as one more show, is cleared to
     * an empty object and also yields null. Example: TIME "5000" with now 5001 expires it; now
     * 4999 returns the object.
     */
    public JSONObject getCurrentPromotion() {
        String promotionStr = UserData.getInstance().getSharedPreferences().getString(UserData.PROMOTION_S_NOW, "");
        if (promotionStr == null) {
            return null;
        }

        JSONObject promotion = null;
        try {
            promotion = new JSONObject(promotionStr);

            // parseInt falls back to 0 when TIME is not a number, so such a promotion is treated
            // as expired on the first read.
            long promotionCaptionTime = ParseUtils.parseInt(promotion.getString("TIME"), 0);

            if (Utility.getNowTimeTimestamp() > promotionCaptionTime) {
                String promotionID = promotion.getString("ID");
                UserData.getInstance().updatePromotionShowTimes(promotionID);
                UserData.getInstance().setCurrentPromotion(new JSONObject());

                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return promotion;
    }

    public String getIapTempData() {
        return UserData.getInstance().getSharedPreferences().getString(UserData.TEMP_IAP_DATA, "");
    }

    /**
     * keyPath has the form "key|subKey", split on a literal pipe; for example "promoA|discount"
     * looks up the list under "promoA" and returns the "Value" of its first entry if that entry's
     * "Key" is "discount". An empty string is returned for a blank or one-part path, missing data
     * or a parse error.
     */
    public String getOPSPrmotionExtraValue(String keyPath) {
        if (ParseUtils.isBlankString(keyPath)) {
            return "";
        }

        String[] tempStrArray = keyPath.split("[|]");
        if (tempStrArray == null || tempStrArray.length < 2) {
            return "";
        }

        String key = tempStrArray[0];
        String subKey = tempStrArray[1];

        String tempStr = this.getSharedPreferences().getString(TEMP_OPS_PROMOTION_EXTRA_LIST, "");
        if (ParseUtils.isBlankString(tempStr)) {
            return "";
        }

        JSONObject tempPromotionExtraList = null;
        try {
            tempPromotionExtraList = new JSONObject(tempStr);

            if (tempPromotionExtraList.isNull(key)) {
                return "";
            }

            // only the first entry of the list is looked at
            JSONArray extraArray = tempPromotionExtraList.getJSONArray(key);
            if (0 < extraArray.length()) {
                JSONObject jObj = extraArray.getJSONObject(0);

                //found
                if (!jObj.isNull("Key") && jObj.getString("Key").equals(subKey)) {
                    return jObj.getString("Value");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The tags are one pipe-joined string, so "a|b" yields {"a", "b"}; null, not an empty array,
     * means that no tag has been stored.
     */
    public String[] getOPSTag() {
        String tempStr = this.getSharedPreferences().getString(TEMP_OPS_TAG_LIST, "");

        if (ParseUtils.isBlankString(tempStr)) {
            return null;
        }

        return tempStr.split("[|]");
    }

    /**
     * The counter key is the prefix followed directly by the ID, e.g. "S_PROMOTION_SHOWTIMESp1";
     * unknown IDs read as 0.
     */
    public int getPromotionShowTimes(String promotionID) {
        String key = S_PROMOTION_SHOWTIMES + promotionID;
        return UserData.getInstance().getSharedPreferences().getInt(key, 0);
    }

    /**
     * Each call parses a fresh array from storage, so edits to the returned array only persist
     * through updatePromotionStatus. Blank or unparsable text gives null.
     */
    public JSONArray getPromotionStatus() {
        String tempStr = this.getSharedPreferences().getString(TEMP_PROMOTION_LIST, "");
        if (ParseUtils.isBlankString(tempStr)) {
            return null;
        }

        try {
            JSONArray jArray = new JSONArray(tempStr);
            return jArray;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the first entry whose "ID" equals promotionID; an entry without an "ID" string
     * throws inside the loop, is logged and skipped, so the scan goes on.
     */
    public JSONObject getPromotionStatusByID(String promotionID) {
        if (ParseUtils.isBlankString(promotionID)) {
            return null;
        }

        JSONArray jArray = this.getPromotionStatus();
        if (jArray == null || jArray.length() <= 0) {
            return null;
        }

        for (int i = 0; i < jArray.length(); i++) {
            try {
                JSONObject jObj = jArray.getJSONObject(i);
                if (jObj.getString("ID").equals(promotionID)) {
                    return jObj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * DexApplication.instance must already be set when this first runs, since the file is opened
     * from it.
     */
    public SharedPreferences getSharedPreferences() {
        if (shareData == null) {
            shareData = DexApplication.instance.getSharedPreferences(SHARE_DATA, Context.MODE_PRIVATE);
        }
        return shareData;
    }

    /**
     * Every {name op value} group found becomes one CompareItem, and the result is true only if
     * each item's isValid() returns true; a blank string or one with no parsable group gives true.
     * Example: "{day>3}{subStatus=0}" gives ("day", ">", "3") then ("subStatus", "=", "0").
     */
    public boolean getUserConditionStatus(String conditionStr) {
        if (ParseUtils.isBlankString(conditionStr)) {
            return true;
        }

        ArrayList<CompareItem> resultList = new ArrayList<>();
        conditionStr = conditionStr.trim();

        int startOfPattern;
        int endOfPattern;

        // each condition is written as {name<op>value}
        while ((startOfPattern = conditionStr.indexOf('{')) >= 0 && (endOfPattern = conditionStr.indexOf('}')) > 0) {
            String patternStr = conditionStr.substring(startOfPattern + 1, endOfPattern);

            // "!=" must be tested before "=", since every "!=" also contains "="; requiring an
            // index above 0 means a group that starts with its operator, or has none, adds no
            // item.
            if (patternStr.indexOf("!=") > 0) {
                int splitIndex = patternStr.indexOf("!=");
                String keyName = patternStr.substring(0, splitIndex).trim();
                String keyValue = patternStr.substring(splitIndex + 2).trim();

                CompareItem item = new CompareItem(keyName, "!=", keyValue);
                resultList.add(item);

            } else if (patternStr.indexOf("=") > 0) {
                int splitIndex = patternStr.indexOf("=");
                String keyName = patternStr.substring(0, splitIndex).trim();
                String keyValue = patternStr.substring(splitIndex + 1).trim();

                CompareItem item = new CompareItem(keyName, "=", keyValue);
                resultList.add(item);
            } else if (patternStr.indexOf("<") > 0) {
                int splitIndex = patternStr.indexOf("<");
                String keyName = patternStr.substring(0, splitIndex).trim();
                String keyValue = patternStr.substring(splitIndex + 1).trim();

                CompareItem item = new CompareItem(keyName, "<", keyValue);
                resultList.add(item);

            } else if (patternStr.indexOf(">") > 0) {
                int splitIndex = patternStr.indexOf(">");
                String keyName = patternStr.substring(0, splitIndex).trim();
                String keyValue = patternStr.substring(splitIndex + 1).trim();

                CompareItem item = new CompareItem(keyName, ">", keyValue);
                resultList.add(item);
            }

            conditionStr = conditionStr.substring(endOfPattern + 1);
        }

        for (CompareItem item : resultList) {
            if (!item.isValid()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Maps a condition name, ignoring case, to a number: stored flags and counters come from
     * getUserDataNumber, while day, dayN, dayGap and openTimes come from the fields initData sets
     * and stay 0 before it runs. Unknown names give -1.
     */
    public double getUserConditionValue(String valueName) {
        if ("installDate".equalsIgnoreCase(valueName)) {
            return getUserDataNumber(UserData.USER_I_DAY_INSTALL);
        } else if ("version".equalsIgnoreCase(valueName)) {
            return ParseUtils.parseInt(Utility.getVersionCode(), 0);
        } else if ("day".equalsIgnoreCase(valueName)) {
            return dayGapInstall;
        } else if ("dayN".equalsIgnoreCase(valueName)) {
            return dayN;
        } else if ("dayGap".equalsIgnoreCase(valueName)) {
            return dayGapOpen;
        } else if ("openTimes".equalsIgnoreCase(valueName)) {
            return openTimes;
        } else if ("subStatus".equalsIgnoreCase(valueName)) {
            return getUserDataNumber(UserData.USER_I_STATUS_SUB);
        } else if ("removeAdsStatus".equalsIgnoreCase(valueName)) {
            return getUserDataNumber(UserData.USER_I_STATUS_REMOVEADS);
        } else if ("rateStatus".equalsIgnoreCase(valueName)) {
            return getUserDataNumber(UserData.USER_I_STATUS_RATE);
        } else if ("fbFollowStatus".equalsIgnoreCase(valueName)) {
            return getUserDataNumber(UserData.USER_I_STATUS_FB_FOLLOW);
        } else if ("twFollowStatus".equalsIgnoreCase(valueName)) {
            return getUserDataNumber(UserData.USER_I_STATUS_TW_FOLLOW);
        } else if ("loginStatus".equalsIgnoreCase(valueName)) {
            return getUserDataNumber(UserData.USER_I_STATUS_LOGIN);
        } else if ("sharetimes".equalsIgnoreCase(valueName)) {
            return getUserDataNumber(UserData.USER_I_TIMES_SHARE);
        } else if ("playTimes".equalsIgnoreCase(valueName)) {
            return getUserDataNumber(UserData.USER_I_TIMES_PLAY);
        } else if ("iapTimes".equalsIgnoreCase(valueName)) {
            return getUserDataNumber(UserData.USER_I_TIMES_IAP);
        } else if ("iapAmount".equalsIgnoreCase(valueName)) {
            return getUserDataNumber(UserData.USER_F_AMOUNT_IAP);
        } else if ("videoTimes".equalsIgnoreCase(valueName)) {
            return getUserDataNumber(UserData.USER_I_TIMES_VIDEO);
        } else if ("ngsTimes".equalsIgnoreCase(valueName)) {
            return getUserDataNumber(UserData.USER_I_TIMES_NGS);
        }

        return -1;
    }

    /**
     * Reads a missing key as 0; an empty name or a key without the USER_I_ or USER_F_ prefix gives
     * -1 and reads nothing.
     */
    public double getUserDataNumber(String dataName) {
        if (TextUtils.isEmpty(dataName)) {
            return -1;
        }

        if (dataName.startsWith("USER_I_")) {
            return UserData.getInstance().getSharedPreferences().getInt(dataName, 0);
        } else if (dataName.startsWith("USER_F_")) {
            return UserData.getInstance().getSharedPreferences().getFloat(dataName, 0f);
        }

        return -1;
    }

    /**
     * Whole days from the install date to now, as TimeUtils.getDistanceDay reports them.
     */
    public int dayGapInstall;
    /**
     * Days since the previous launch, 0 on the very first launch.
     */
    public int dayGapOpen;
    /**
     * Count of distinct launch days as stored under USER_I_TIMES_OPENDAY.
     */
    public int dayN;
    /**
     * Launch count including this one.
     */
    public int openTimes;

    /**
     * The last-open date must be read before it is overwritten with today, otherwise dayGapOpen
     * would always be 0. On the first run the install date and game version are stored. Each call
     * increments the open count and adds another listener, so share events would then be counted
     * once per registration.
     */
    public void initData() {

        int installData = (int) getUserDataNumber(USER_I_DAY_INSTALL);
        if (installData == 0) {
            installData = TimeUtils.getInstance().getCurrentDate();

            updateUserData().putInt(USER_I_DAY_INSTALL, installData).apply();

            updateUserData().putString(USER_S_INSTANCE_VERSION, Utility.getGameVersion()).apply();
        }

        int lastOpenDate = getSharedPreferences().getInt(USER_I_DAY_LASTOPEN, 0);

        if (lastOpenDate == 0) {
            dayGapOpen = 0;
        } else {
            dayGapOpen = TimeUtils.getInstance().getDistanceDay(lastOpenDate);
        }

        int nowDate = TimeUtils.getInstance().getCurrentDate();
        updateUserData().putInt(USER_I_DAY_LASTOPEN, nowDate).apply();

        dayGapInstall = TimeUtils.getInstance().getDistanceDay(installData);

        // The open-day count only grows when a day has passed since the last launch. Example:
        // first launch gives dayN 0, a launch the next day gives 1, a second launch that same day
        // keeps 1.
        if (dayGapOpen > 0) {
            dayN = updateUserDataTimes(UserData.USER_I_TIMES_OPENDAY);
        } else {
            dayN = (int) getUserDataNumber(UserData.USER_I_TIMES_OPENDAY);
        }

        openTimes = updateUserDataTimes(UserData.USER_I_TIMES_OPEN);

        // listener
        EventSystem.getInstance().addEventListener(new EventSystem.EventListener() {
            @Override
            public void onReceiveEvent(int event, String parameterString) {
                // Only a "true" parameter, in any case, updates anything: 512 sets the first
                // follow flag to 1, 513 sets the second, and 514 to 516 each add one to the share
                // count.
                if ("true".equalsIgnoreCase(parameterString)) {
                    if (event == 512) {
                        updateUserData().putInt(UserData.USER_I_STATUS_FB_FOLLOW, 1).apply();
                    } else if (event == 513) {
                        updateUserData().putInt(UserData.USER_I_STATUS_TW_FOLLOW, 1).apply();
                    } else if (event == 516 || event == 515 || event == 514) {
                        // share events
                        updateUserDataTimes(UserData.USER_I_TIMES_SHARE);
                    }
                }
            }
        });
    }

    /**
     * Copies the user condition values into the given object as strings, creating an empty one
     * when null, and returns that same object. Integers are truncated, while iapAmount keeps its
     * fraction, e.g. "4.99". Any exception stops the filling silently, so the object may be
     * returned only partly filled.
     */
    public JSONObject insertUserData(JSONObject originJson) {
        try {
            if (originJson == null) {
                originJson = new JSONObject();
            }

            originJson.put("installdate", "" + (int) getUserConditionValue("installDate"));
            originJson.put("day", "" + (int) getUserConditionValue("day"));
            originJson.put("day_n", "" + (int) getUserConditionValue("dayN"));
            originJson.put("dayGap", "" + (int) getUserConditionValue("dayGap"));
            originJson.put("openTimes", "" + (int) getUserConditionValue("openTimes"));
            originJson.put("subStatus", "" + (int) getUserConditionValue("subStatus"));
            originJson.put("removeAdsStatus", "" + (int) getUserConditionValue("removeAdsStatus"));
            originJson.put("rateStatus", "" + (int) getUserConditionValue("rateStatus"));
            originJson.put("fbFollowStatus", "" + (int) getUserConditionValue("fbFollowStatus"));
            originJson.put("twFollowStatus", "" + (int) getUserConditionValue("twFollowStatus"));
            originJson.put("loginStatus", "" + (int) getUserConditionValue("loginStatus"));
            originJson.put("shareTimes", "" + (int) getUserConditionValue("shareTimes"));
            originJson.put("playtimes", "" + (int) getUserConditionValue("playTimes"));
            originJson.put("iapTimes", "" + (int) getUserConditionValue("iapTimes"));
            originJson.put("iapAmount", "" + getUserConditionValue("iapAmount"));
            originJson.put("videoTimes", "" + (int) getUserConditionValue("videoTimes"));
            originJson.put("ngsTimes", "" + (int) getUserConditionValue("ngsTimes"));

            originJson.put("text_1", getSharedPreferences().getString(USER_S_INSTANCE_VERSION, ""));


            // The level is remembered on an "lvStart" event before the blank check below, so later
            // events without "lv" get the level of the last started level, or "1" if none was ever
            // stored.
            String level = originJson.isNull("lv") ? "" : originJson.getString("lv");
            String eventID = originJson.isNull("event_id") ? "" : originJson.getString("event_id");

            if (!ParseUtils.isBlankString(eventID)) {
                if (eventID.equals("lvStart")) {
                    getSharedPreferences().edit().putString(USER_I_SINGLE_LEVEL, level).apply();
                }
            }

            if (ParseUtils.isBlankString(level)) {
                String singleRealLevel = getSharedPreferences().getString(USER_I_SINGLE_LEVEL, "1");
                originJson.put("lv", singleRealLevel);
            }

            // A non-blank topic is remembered for later events; a blank or absent one is replaced
            // by the last remembered topic, or "" if none.
            String topic = originJson.isNull("topic") ? "" : originJson.getString("topic");
            if (!ParseUtils.isBlankString(topic)) {
                getSharedPreferences().edit().putString(USER_S_TOPIC, topic).apply();
            } else {
                originJson.put("topic", getSharedPreferences().getString(USER_S_TOPIC, ""));
            }

            if (!ParseUtils.isBlankString(eventID)) {
                getSharedPreferences().edit().putString(USER_S_EVENT_ID, eventID).apply();
            }

        } catch (Exception e) {
        }

        return originJson;
    }

    public void removeOPSPrmotionExtraValue(String key) {
        this.getSharedPreferences().getString(TEMP_OPS_PROMOTION_EXTRA_LIST, "");
    }

    /**
     * Stores the object as JSON text; passing an empty object clears the current promotion.
     */
    public void setCurrentPromotion(JSONObject promotionObj) {
        String tempStr = promotionObj.toString();
        UserData.getInstance().getSharedPreferences().edit().putString(UserData.PROMOTION_S_NOW, tempStr).apply();
    }

    /**
     * keyPath has the form "key|subKey|value", e.g. "promoA|discount|20"; fewer than three parts
     * does nothing, and parts after the third are ignored. A new key gets a one-entry array; for
     * an existing key only an entry whose "Key" already equals subKey has its "Value" replaced,
     * and the loop appends nothing.
     */
    public void setOPSPrmotionExtraValue(String keyPath) {
        if (ParseUtils.isBlankString(keyPath)) {
            return;
        }
        String[] tempStrArray = keyPath.split("[|]");
        if (tempStrArray == null || tempStrArray.length < 3) {
            return;
        }

        String key = tempStrArray[0];
        String subKey = tempStrArray[1];
        String value = tempStrArray[2];

        String tempStr = this.getSharedPreferences().getString(TEMP_OPS_PROMOTION_EXTRA_LIST, "");

        JSONObject tempPromotionExtraList = null;
        try {

            if (!ParseUtils.isBlankString(tempStr)) {
                tempPromotionExtraList = new JSONObject(tempStr);
            } else {
                tempPromotionExtraList = new JSONObject();
            }

            if (tempPromotionExtraList.isNull(key)) {
                JSONArray tempJsonArray = new JSONArray();
                JSONObject newJson = new JSONObject();
                newJson.put("Key", subKey);
                newJson.put("Value", value);
                tempJsonArray.put(newJson);
                tempPromotionExtraList.put(key, tempJsonArray);
            } else {

                JSONArray extraArray = tempPromotionExtraList.getJSONArray(key);

                for (int i = 0; i < extraArray.length(); i++) {
                    JSONObject jObj = extraArray.getJSONObject(i);

                    if (jObj.isNull("Key")) {
                        continue;
                    }

                    //found
                    if (jObj.getString("Key").equals(subKey)) {
                        jObj.put("Key", subKey);
                        jObj.put("Value", value);
                        extraArray.put(i, jObj);
                        break;
                    }
                }

                tempPromotionExtraList.put(key, extraArray);
            }

            UserData.getInstance().getSharedPreferences().edit().putString(UserData.TEMP_OPS_PROMOTION_EXTRA_LIST, tempPromotionExtraList.toString()).apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateIapTempData(String iapDataString) {
        UserData.getInstance().getSharedPreferences().edit().putString(UserData.TEMP_IAP_DATA, iapDataString).apply();
    }

    /**
     * Appends the tag to the stored pipe-joined string without checking for duplicates, e.g. "a"
     * plus "b" becomes "a|b".
     */
    public void updateOPSTag(String tag) {
        if (ParseUtils.isBlankString(tag)) {
            return;
        }
        String tempStr = this.getSharedPreferences().getString(TEMP_OPS_TAG_LIST, "");

        if (ParseUtils.isBlankString(tempStr)) {
            UserData.getInstance().getSharedPreferences().edit().putString(UserData.TEMP_OPS_TAG_LIST, tag).apply();
        } else {
            tempStr += ("|" + tag);
            UserData.getInstance().getSharedPreferences().edit().putString(UserData.TEMP_OPS_TAG_LIST, tempStr).apply();
        }


    }

    /**
     * Read-increment-write on the per-ID counter, so a first show stores 1.
     */
    public void updatePromotionShowTimes(String promotionID) {
        String key = S_PROMOTION_SHOWTIMES + promotionID;
        int showTimes = UserData.getInstance().getSharedPreferences().getInt(key, 0);
        showTimes++;
        UserData.getInstance().getSharedPreferences().edit().putInt(key, showTimes).apply();
    }

    /**
     * Replaces the stored entry whose "ID" equals promotionID with promotionObj and saves, or
     * appends promotionObj when no entry matches. Stored text that is blank or unparsable comes
     * back as null, so the saved list then starts over with this one object.
     */
    public void updatePromotionStatus(String promotionID, JSONObject promotionObj) {
        if (promotionObj == null) {
            return;
        }

        JSONArray jArray = this.getPromotionStatus();

        if (jArray != null && jArray.length() > 0) {

            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject jObj = jArray.getJSONObject(i);
                    if (jObj.getString("ID").equals(promotionID)) {
                        jArray.put(i, promotionObj);
                        this.getSharedPreferences().edit().putString(TEMP_PROMOTION_LIST, jArray.toString()).apply();

                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        if (jArray == null) {
            jArray = new JSONArray();
        }
        jArray.put(promotionObj);
        this.getSharedPreferences().edit().putString(TEMP_PROMOTION_LIST, jArray.toString()).apply();
    }

    /**
     * Returns a new Editor each time; nothing is saved until the caller calls apply() or commit().
     */
    public SharedPreferences.Editor updateUserData() {
        return UserData.getInstance().getSharedPreferences().edit();
    }

    /**
     * For a USER_F_ key the stored float, 0 when absent, is increased by addValue, saved and
     * returned; e.g. 4.99 plus 1.0 stores 5.99. An empty name returns 0 without writing.
     */
    public double updateUserDataAmount(String dataName, float addValue) {
        if (TextUtils.isEmpty(dataName)) {
            return 0;
        }

        float value = (float) getUserDataNumber(dataName) + addValue;

        updateUserData().putFloat(dataName, value).apply();

        return value;
    }

    /**
     * Only keys starting with USER_I_TIMES_ are incremented; a missing counter reads as 0, so the
     * first call stores and returns 1. Any other key returns 0 and writes nothing.
     */
    public int updateUserDataTimes(String dataName) {
        if (TextUtils.isEmpty(dataName)) {
            return 0;
        }

        if (dataName.startsWith("USER_I_TIMES_")) {
            int value = (int) getUserDataNumber(dataName);
            value++;
            updateUserData().putInt(dataName, value).apply();
            return value;
        }

        return 0;
    }

    /**
     * The purchase count always goes up by one. If the current promotion, still unexpired under
     * getCurrentPromotion, has an ID equal to inputPid, the show is counted, the promotion is
     * cleared and the purchase time is stored, which keeps getCanPromotionNow false until the
     * 86400 gap has passed.
     */
    public void updateUserIapTimes(String inputPid) {
        updateUserDataTimes(UserData.USER_I_TIMES_IAP);

        JSONObject currentPromotion = UserData.getInstance().getCurrentPromotion();
        if (currentPromotion != null) {
            try {
                String pid = currentPromotion.getString("ID");
                if (!ParseUtils.isBlankString(inputPid) && ParseUtils.isBlankString(pid) == false) {
                    if (inputPid.equals(pid)) {
                        UserData.getInstance().updatePromotionShowTimes(pid);
                        UserData.getInstance().setCurrentPromotion(new JSONObject());
                        long currentTime = Utility.getNowTimeTimestamp();
                        UserData.getInstance().getSharedPreferences().edit().putLong(UserData.PROMOTION_I_LASTBUY, currentTime).apply();
                    }
                }
            } catch (Exception e) {

            }
        }

    }
}
