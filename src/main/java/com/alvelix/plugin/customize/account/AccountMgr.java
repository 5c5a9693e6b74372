/*
 * Keeps one instance, created on the first getInstance call, that stores strings in UserData's
 * SharedPreferences. The login, sync, data-choice and exit methods have empty bodies, and
 * getUserId and getConflictString return an empty string.
 */
package com.alvelix.plugin.customize.account;

import android.content.Context;

import com.alvelix.plugin.userData.UserData;
import com.alvelix.plugin.utility.ParseUtils;

import java.util.Locale;

public class AccountMgr {
    private static AccountMgr instance = null;

    public static AccountMgr getInstance() {
        if (null == instance) {
            instance = new AccountMgr();
        }
        return instance;
    }

    public void loginWithUserid(String userid) {
    }

    public void initMgr(final String userId) {

    }

    public void autoLogin() {

    }

    public void onApploctionCreated() {
    }

    public void syncCompareStorage() {

    }

    public void chooseData(Boolean isLocal) {

    }

    public String getUserId() {
        return "";
    }

    public String getString(String key) {
        // Keys rejected by ParseUtils.isBlankString and keys with no stored value both give the
        // marker "#DEFAULT#".
        if (ParseUtils.isBlankString(key)) {
            return "#DEFAULT#";
        }
        return UserData.getInstance().getSharedPreferences().getString(key, "#DEFAULT#");
    }

    public void setString(String key, String str) {
        // Blank keys and null values are ignored; apply updates memory at once and writes to disk
        // in the background.
        if (ParseUtils.isBlankString(key) || null == str) {
            return;
        }
        UserData.getInstance().getSharedPreferences().edit().putString(key, str).apply();
    }

    public void exitApp() {

    }

    public String getCountryZipCode(Context context) {
        Locale  myLocale = context.getResources().getConfiguration().locale;
        return myLocale.getCountry();
    }

    public String getConflictString(String serverUserId) {
        return "";
    }
}
