package com.alvelix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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
        ShadowLog.clear();
        controller = Robolectric.buildActivity(PluginMgr.class).setup();
        plugin = controller.get();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Messages that reached Unity, as "object.method: code,data". */
    protected List<String> unity() {
        idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
