package com.alvelix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;

import com.alvelix.plugin.userData.UserData;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the app and PluginMgr from the manifest, as the game's start does, after dropping the
 * project's singletons that outlive a test's Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    private static final String[] SINGLETONS = {
            "PluginMgr", "system.EventSystem", "userData.UserData", "utility.TimeUtils",
            "utility.DebugUtils", "utility.LogUtils", "operation.OPSInfo", "operation.OPStrategyMgr",
            "server.ServerConfigMgr", "server.AnalyticsMgr", "ailv.AILVMgr", "abTest.ABTest",
            "customize.fineAds.FineAdsMgr", "customize.takePhoto.TakePhotoMgr"};

    protected ActivityController<PluginMgr> controller;
    protected PluginMgr plugin;

    @Before
    public void startPlugin() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName("com.alvelix.plugin." + name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider keeps the roots of the first test's external storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ShadowLog.clear();
        controller = Robolectric.buildActivity(PluginMgr.class).setup();
        plugin = controller.get();
        // onStart asked for the network time; wait for it, so that it lands before the test acts.
        for (int i = 0; i < 200 && plugin.invoke(790, "").isEmpty(); i++) {
            Thread.sleep(10);
        }
    }

    /** Calls init (0) with an operations strategy and an AILV config (or none), given in lenient JSON. */
    protected void init(String opStrategy, String ailv) throws JSONException {
        JSONObject json = new JSONObject().put("OP_STRATEGY", opStrategy);
        if (ailv != null) {
            json.put("AILV", new JSONObject(ailv));
        }
        plugin.invoke(0, json.toString());
    }

    protected SharedPreferences prefs() {
        return UserData.getInstance().getSharedPreferences();
    }

    /** Sets the network time that the plug-in counts from, in epoch seconds. */
    protected void setNetworkTime(long seconds) {
        prefs().edit().putLong("T_NETWORK_TIME", seconds).putLong("T_SYSTEM_UP_TIME", SystemClock.elapsedRealtime()).apply();
    }

    protected Intent nextStarted() {
        return shadowOf(plugin).getNextStartedActivity();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Messages that reached Unity, as "code,data". */
    protected List<String> unity() {
        idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg.replace("TGameSDK.PlatformCallBack: ", ""));
        }
        return messages;
    }

    /** Everything the analytics SDK got, one string. */
    protected String analytics() {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZeusAnalytics")) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }
}
