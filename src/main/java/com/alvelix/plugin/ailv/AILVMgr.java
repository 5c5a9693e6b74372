/*
 * Adapts game difficulty to a per-user score built from player actions. init chooses a level
 * config by matching executable versions: the online parameter first, then the cached copy, then
 * the bundled defBalance. It loads the action, score, score-range and parts tables and restores
 * the stored score. onActionDone then adds action scores, clamps and saves the score, and maps it
 * to a difficulty through getDifficulty. A level's range in the parts table picks a name that
 * suffixes the column keys read from the tables, and nothing is scored while the user's stored
 * version is below 2.
 */
package com.alvelix.plugin.ailv;

import android.util.Log;

import com.alvelix.plugin.customize.fineAds.FineAdsMgr;
import com.alvelix.plugin.server.AnalyticsMgr;
import com.alvelix.plugin.userData.UserData;
import com.alvelix.plugin.utility.DebugUtils;
import com.alvelix.plugin.utility.ParseUtils;
import com.alvelix.plugin.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AILVMgr {
    private static AILVMgr instance = null;


    private final String S_VERSION = "VERSION";
    private final String S_ACTION = "ACTIONLIST";
    private final String S_SCORE = "SCORELIST";
    private final String S_SCORERANGE = "SCORERANGE";
    private final String S_PARTS = "PARTS";


    /**
     * Config variant, 1 or 2, chosen once and persisted; 0 means not yet chosen.
     */
    private int configType = 0;

    private JSONArray arr_action;
    private JSONArray arr_score;
    private JSONArray arr_scoreRange;
    private JSONArray arr_parts;

    /**
     * Executable version taken from the last VERSION entry of the bundled config, truncated to
     * int.
     */
    private int exeVersion = 0;
    private int configVersion = 0;
    /**
     * Version stored for this user: 0 means not yet set, 1 turns the feature off, and 2 or more
     * enables scoring and difficulty.
     */
    private int userExeVersion = 0;
    /**
     * Running score, restored in init and clamped after each action.
     */
    private int userScore = 0;

    public static AILVMgr getInstance() {
        if (instance == null) {
            instance = new AILVMgr();
        }
        return instance;
    }

    /**
     * Returns the PART name of the first row whose MIN and MAX strictly enclose level, skipping
     * unreadable rows. It returns "" when nothing matches or the table is absent. With MIN 20 and
     * MAX 40, level 30 matches, while 20 and 40 do not.
     */
    private String getPart(int level) {
        if (arr_parts == null) {
            return "";
        }
        for (int i = 0; i < arr_parts.length(); i++) {
            try {
                JSONObject part = new JSONObject(arr_parts.get(i).toString());

                int min = Integer.valueOf(part.getString("MIN"));
                int max = Integer.valueOf(part.getString("MAX"));
                String part_name = part.getString("PART");

                if (level > min && level < max) {
                    return part_name;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Reads part-suffixed keys, such as MIN_A, MAX_A and DIFFICULTY_A for part "A", or plain MIN,
     * MAX and DIFFICULTY when no part matches. It returns the DIFFICULTY of the first row whose
     * bounds strictly enclose userScore: with MIN 10 and MAX 50, a score of 10 misses and 11 hits.
     * With no match it returns 0.
     */
    public int getDifficulty(int real_level) {
        if (userExeVersion < 2) {
            return 0;
        }
        String part_name = getPart(real_level);
        String part = "";
        if (!part_name.isEmpty()) {
            part = "_" + part_name;
        }
        for (int i = 0; i < arr_score.length(); i++) {
            try {
                JSONObject score = new JSONObject(arr_score.get(i).toString());

                int def_min = ParseUtils.parseInt(score.getString("MIN" + part));
                int def_max = ParseUtils.parseInt(score.getString("MAX" + part));
                int difficulty = ParseUtils.parseInt(score.getString("DIFFICULTY" + part));
                if (userScore > def_min && userScore < def_max) {
                    Log.i("AILV__", "difficulty = " + difficulty);
                    return difficulty;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i("AILV__", "difficulty = 0");
        return 0;
    }

    /**
     * Returns false until init has loaded the action and score tables.
     */
    public boolean getIAILVEnable(int real_level) {
        if (arr_action == null || arr_score == null) {
            return false;
        }
        if (userExeVersion == 0) {
            userExeVersion = 0;

            if (userExeVersion == 1) {
                UserData.getInstance().updateUserData().putInt("USER_I_AILV_EXE_VERSION", userExeVersion).apply();

                return false;
            }

            // On a user's first call, the bundled exe version is adopted and persisted, so later
            // calls take the cached branches. The _init and _login actions then score only if that
            // version is 2 or more.
            userExeVersion = exeVersion;
            UserData.getInstance().updateUserData().putInt("USER_I_AILV_EXE_VERSION", userExeVersion).apply();
            onActionDone("_init", real_level);
            onActionDone("_login", real_level);
            return true;
        } else if (userExeVersion == 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Does nothing for a null or empty defBalance. If the user's stored version is 1, it stops
     * right after reading it and leaves the tables unloaded.
     */
    public void init(JSONObject defBalance) {
        if (defBalance == null || defBalance.length() == 0) {
            return;
        }

        userExeVersion = (int) UserData.getInstance().getUserDataNumber("USER_I_AILV_EXE_VERSION");
        if (userExeVersion == 1) {
            return;
        }

        configType = (int) UserData.getInstance().getUserDataNumber("USER_I_AILV_CONFIG_TYPE");

        if (configType == 0) {
            configType = Utility.getRandom(1, 2);

            UserData.getInstance().updateUserData().putInt("USER_I_AILV_CONFIG_TYPE", configType).apply();
        }

        // This key must stay spelled exactly as the one written in onActionDone.
        userScore = (int) UserData.getInstance().getUserDataNumber("USER_I_AILV_SOCRE");

        try {
            JSONArray version = defBalance.getJSONArray(S_VERSION);
            if (version.length() > 0) {
                JSONObject ver = version.getJSONObject(version.length() - 1);
                if (ver != null) {
                    // Versions parse as floats and are truncated, so "3.7" becomes 3; only the
                    // last VERSION entry counts.
                    float exe_ver = Float.parseFloat(ver.getString("EXE_VERSION"));
                    float config_ver = Float.parseFloat(ver.getString("CONFIG_VERSION"));
                    exeVersion = (int) exe_ver;
                    configVersion = (int) config_ver;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String s_config = UserData.getInstance().getSharedPreferences().getString("S_CONFIG_AILV", "");
        // -1 remains when no config is cached or its version can't be read.
        int old_exe_ver = -1, old_config_ver = -1;
        if (!s_config.isEmpty()) {
            try {
                JSONObject cfg = new JSONObject(s_config);
                JSONArray version = cfg.getJSONArray(S_VERSION);
                if (version.length() > 0) {
                    JSONObject ver = version.getJSONObject(version.length() - 1);
                    if (ver != null) {
                        old_exe_ver = (int) Float.parseFloat(ver.getString("EXE_VERSION"));
                        old_config_ver = (int) Float.parseFloat(ver.getString("CONFIG_VERSION"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Type 1 reads the parameter __AILV_1, and any other value reads __AILV_2.
        String config_name = "__AILV_" + (configType == 1 ? "1" : "2");
        String onlineParam = FineAdsMgr.getInstance().getOnlineParam(config_name);

        int new_exe_ver = -1, new_config_ver = -1;
        if (!ParseUtils.isBlankString(onlineParam)) {
            try {
                JSONObject cfg = new JSONObject(onlineParam);
                JSONArray version = cfg.getJSONArray(S_VERSION);
                if (version.length() > 0) {
                    JSONObject ver = version.getJSONObject(version.length() - 1);
                    if (ver != null) {
                        new_exe_ver = (int) Float.parseFloat(ver.getString("EXE_VERSION"));
                        new_config_ver = (int) Float.parseFloat(ver.getString("CONFIG_VERSION"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // prefer the online config, then the cached one, then the bundled default
        if (exeVersion == new_exe_ver) {
            // Caching the online config lets a later launch reuse it through the cached branch
            // when the online parameter is blank.
            UserData.getInstance().updateUserData().putString("S_CONFIG_AILV", onlineParam).apply();
            try {
                JSONObject cfg = new JSONObject(onlineParam);
                arr_action = cfg.getJSONArray(S_ACTION);
                arr_score = cfg.getJSONArray(S_SCORE);

                arr_scoreRange = cfg.getJSONArray(S_SCORERANGE);

                arr_parts = cfg.getJSONArray(S_PARTS);

                configVersion = new_config_ver;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (exeVersion == old_exe_ver) {
            try {
                JSONObject cfg = new JSONObject(s_config);
                arr_action = cfg.getJSONArray(S_ACTION);
                arr_score = cfg.getJSONArray(S_SCORE);

                arr_scoreRange = cfg.getJSONArray(S_SCORERANGE);

                arr_parts = cfg.getJSONArray(S_PARTS);

                configVersion = old_config_ver;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The bundled fallback keeps the configVersion read from defBalance's own VERSION
            // entry.
            try {
                arr_action = defBalance.getJSONArray(S_ACTION);
                arr_score = defBalance.getJSONArray(S_SCORE);

                arr_scoreRange = defBalance.getJSONArray(S_SCORERANGE);

                arr_parts = defBalance.getJSONArray(S_PARTS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int old_level = (int) UserData.getInstance().getUserDataNumber("USER_I_REAL_LEVEL");

        // Levels below 21 are raised to 21; for example, a stored 5 becomes 21, and that level
        // picks the part used for the login score.
        if (old_level < 21)
            old_level = 21;

        // Has no effect while userExeVersion is below 2.
        onActionDone("_login", old_level);
    }


    public int onActionDone(String action, int real_level) {
        if (userExeVersion < 2) {
            return 0;
        }

        // The level is saved first so that the next init replays the login action at the last
        // level played.
        UserData.getInstance().updateUserData().putInt("USER_I_REAL_LEVEL", real_level).apply();

        String part_name = getPart(real_level);
        String part = "";
        if (!part_name.isEmpty()) {
            part = "_" + part_name;
        }
        for (int i = 0; i < arr_action.length(); i++) {
            try {
                JSONObject act = new JSONObject(arr_action.get(i).toString());

                String act_name = act.getString("ACTION");
                String conditionId = act.isNull("CONDITION") ? "" : act.getString("CONDITION" + part);
                String score = act.getString("SCORE" + part);

                // Each row with this action name adds its part-suffixed SCORE, but only when
                // UserData reports its condition as met. Several rows with the same name all add
                // to the score.
                if (!act_name.isEmpty()) {
                    if (act_name.equals(action)) {
                        if (UserData.getInstance().getUserConditionStatus(conditionId)) {
                            userScore += ParseUtils.parseInt(score);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Clamps to the last SCORERANGE row. With MIN 0 and MAX 100, a score of 120 is saved as
        // 100 and -5 as 0.
        if (arr_scoreRange != null && arr_scoreRange.length() > 0) {
            try {
                JSONObject range = arr_scoreRange.getJSONObject(arr_scoreRange.length() - 1);
                if (range != null) {
                    int def_min = ParseUtils.parseInt(range.getString("MIN"));
                    int def_max = ParseUtils.parseInt(range.getString("MAX"));
                    if (userScore < def_min) {
                        userScore = def_min;
                    }
                    if (userScore > def_max) {
                        userScore = def_max;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        UserData.getInstance().updateUserData().putInt("USER_I_AILV_SOCRE", userScore).apply();
        return getDifficulty(real_level);
    }

    /**
     * Adds user data to the caller's JSON event, plus the score, user version and config version
     * as strings in the coin, errorCode and errorMsg fields. The debug log shows the event before
     * those three fields are added.
     */
    public void postEvent(String params) {

        try {
            JSONObject eventJson = new JSONObject(params);
            eventJson = UserData.getInstance().insertUserData(eventJson);

            DebugUtils.getInstance().Log("TGameEvent", eventJson.toString());
            eventJson.put("coin", String.valueOf(userScore));
            eventJson.put("errorCode", String.valueOf(userExeVersion));
            eventJson.put("errorMsg", String.valueOf(configVersion));

            AnalyticsMgr.getInstance().postEvent(eventJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
