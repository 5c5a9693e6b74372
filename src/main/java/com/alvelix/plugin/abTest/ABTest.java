/*
 * Assigns each A/B test key a random bucket, "0" or "1", that persists across calls, and reports
 * assignments to analytics as AB_STATUS events. Assignments are kept as a JSON array of KEY/VALUE
 * objects in shared preferences under S_AB_LIST. getABTest returns a stored value, or draws, saves
 * and reports a new one. initAnalytics re-reports every stored pair, and removeABTest drops a key
 * so the next getABTest draws it again. Each call re-reads the whole array and rewrites it when it
 * changes it.
 */
package com.alvelix.plugin.abTest;

import com.alvelix.plugin.server.AnalyticsMgr;
import com.alvelix.plugin.userData.UserData;
import com.alvelix.plugin.utility.ParseUtils;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ABTest {
    private static ABTest instance = null;

    private final String S_AB_LIST = "S_AB_LIST";
    private final String KEY = "KEY";
    private final String VALUE = "VALUE";

    public static ABTest getInstance() {
        if (instance == null) {
            instance = new ABTest();
        }
        return instance;
    }

    /**
     * Returns "-1" for a blank key without touching storage. The search stops at the first entry
     * lacking KEY or VALUE, and the caught exception then falls through to drawing a new value,
     * which is appended to the entries already parsed.
     */
    public String getABTest(String key) {
        if (ParseUtils.isBlankString(key)) {
            return "-1";
        }

        String S_abList = UserData.getInstance().getSharedPreferences().getString(S_AB_LIST, "");
        JSONArray arr_abList = null;
        try {
            if (ParseUtils.isBlankString(S_abList)) {
                arr_abList = new JSONArray();
            } else {
                arr_abList = new JSONArray(S_abList);
            }

            if (arr_abList.length() > 0) {
                for (int i = 0; i < arr_abList.length(); i++) {
                    JSONObject item = arr_abList.getJSONObject(i);

                    String Key = item.getString(KEY);
                    String Value = item.getString(VALUE);

                    if (Key.equals(key)) {
                        return Value;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String newKey = key;
        // nextInt(2) yields 0 or 1, so the stored value is always "0" or "1".
        String newValue = "" + new Random().nextInt(2);

        JSONObject item = new JSONObject();
        try {
            item.put(KEY, key);
            item.put(VALUE, newValue);
            arr_abList.put(item);

            // The full array is rewritten. Because lookups return the first matching entry, later
            // calls find this value instead of drawing again.
            UserData.getInstance().updateUserData().putString(S_AB_LIST, arr_abList.toString()).apply();

            postEvent(newKey, newValue);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return newValue;
    }

    /**
     * Re-sends every stored assignment to analytics in stored order. It does nothing when none are
     * stored and stops at the first malformed entry.
     */
    public void initAnalytics() {
        String S_abList = UserData.getInstance().getSharedPreferences().getString(S_AB_LIST, "");
        if (ParseUtils.isBlankString(S_abList)) {
            return;
        }
        JSONArray arr_abList = null;
        try {

            arr_abList = new JSONArray(S_abList);

            if (arr_abList.length() > 0) {
                for (int i = 0; i < arr_abList.length(); i++) {
                    JSONObject item = arr_abList.getJSONObject(i);

                    String Key = item.getString(KEY);
                    String Value = item.getString(VALUE);
                    postEvent(Key, Value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void postEvent(String key, String value) {

        JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("event_id", "AB_STATUS");
            eventJson.put("node", key);
            eventJson.put("value_0", value);

            AnalyticsMgr.getInstance().postEvent(eventJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void removeABTest(String key) {
        if (ParseUtils.isBlankString(key))
            return;

        String S_abList = UserData.getInstance().getSharedPreferences().getString(S_AB_LIST, "");
        if (ParseUtils.isBlankString(S_abList)) {
            return;
        }
        JSONArray arr_abList = null;
        try {

            arr_abList = new JSONArray(S_abList);

            if (arr_abList.length() > 0) {
                // Walks backwards so that removing index i does not shift entries still to be
                // visited. Every entry with the key is removed, and the array is saved even when
                // nothing matched.
                for (int i = arr_abList.length() - 1; i >= 0; i--) {
                    JSONObject item = arr_abList.getJSONObject(i);

                    String Key = item.getString(KEY);
                    // entries without a value are treated as malformed
                    item.getString(VALUE);

                    if (Key.equals(key)) {
                        arr_abList.remove(i);
                    }
                }
            }

            UserData.getInstance().updateUserData().putString(S_AB_LIST, arr_abList.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
