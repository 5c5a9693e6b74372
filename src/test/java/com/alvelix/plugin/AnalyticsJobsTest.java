/*
 * Robolectric tests of the analytics side of the plug-in, driven through PluginMgr.invoke codes
 * and checked against the analytics log text and the user prefs. They cover custom events that
 * carry user data, A/B buckets that outlive one activity, and the score-driven difficulty of the
 * AILV config. That config can come from system properties, from the prefs cache or from the copy
 * passed to init.
 */
package com.alvelix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AnalyticsJobsTest extends PluginTestBase {
    /**
     * ACTIONLIST gives each action a score for normal and HARD levels, SCORELIST maps score bands
     * to a difficulty, SCORERANGE clamps the score to 0..100, and PARTS marks levels 50..100 as
     * HARD; the bands 19..20 and 49..50 overlap.
     */
    static final String AILV = "{VERSION:[{EXE_VERSION:'2',CONFIG_VERSION:'1'}],"
            + "ACTIONLIST:[{ACTION:'_login',SCORE:'5',SCORE_HARD:'5'},{ACTION:'win',SCORE:'10',SCORE_HARD:'30'},"
            + "{ACTION:'lose',SCORE:'-40',CONDITION:'{playTimes>0}',CONDITION_HARD:'{playTimes>0}',SCORE_HARD:'-40'}],"
            + "SCORELIST:[{MIN:'-1',MAX:'20',DIFFICULTY:'1',MIN_HARD:'-1',MAX_HARD:'50',DIFFICULTY_HARD:'3'},"
            + "{MIN:'19',MAX:'101',DIFFICULTY:'2',MIN_HARD:'49',MAX_HARD:'101',DIFFICULTY_HARD:'4'}],"
            + "SCORERANGE:[{MIN:'0',MAX:'100'}],PARTS:[{MIN:'50',MAX:'100',PART:'HARD'}]}";

    private static String config(String version) {
        return AILV.replace("CONFIG_VERSION:'1'", "CONFIG_VERSION:'" + version + "'");
    }

    @Test
    public void eventsGoToAnalyticsWithUserData() {
        // One call to 1025 before the event is what makes it carry playtimes=1; the lv field also
        // drives the onUserLv and onLevelStart calls.
        plugin.invoke(1025, "");
        plugin.invoke(1024, "{\"event_id\":\"lvStart\",\"lv\":\"3\"}");
        String sent = analytics();
        assertTrue(sent.contains("customEvent lvStart"));
        assertTrue(sent.contains("playtimes=1"));
        assertTrue(sent.contains("onUserLv 3"));
        assertTrue(sent.contains("onLevelStart 3 sc_home"));
        // an event without an id is not sent
        plugin.invoke(1024, "{\"lv\":\"4\"}");
        // The log is compared whole, so nothing at all was sent for the event without an id.
        assertEquals(sent, analytics());
    }

    @Test
    public void abBucketsPersistUntilRemoved() {
        // An empty test name gets no bucket and answers -1.
        assertEquals("-1", plugin.invoke(8192, ""));
        String bucket = plugin.invoke(8192, "button");
        assertTrue(bucket.equals("0") || bucket.equals("1"));
        // A second activity built without resetting the singletons answers the same bucket, and
        // AB_STATUS has still been sent only once.
        assertEquals(bucket, Robolectric.buildActivity(PluginMgr.class).setup().get().invoke(8192, "button"));
        assertEquals(1, analytics().split("customEvent AB_STATUS").length - 1);

        plugin.invoke(8193, "button");
        // Removing the only test leaves the stored list as an empty JSON array, so the next
        // request assigns a bucket again and sends a second AB_STATUS.
        assertEquals("[]", prefs().getString("S_AB_LIST", ""));
        plugin.invoke(8192, "button");
        assertEquals(2, analytics().split("customEvent AB_STATUS").length - 1);
    }

    @Test
    public void difficultyFollowsTheScore() throws Exception {
        init("{}", AILV);
        // Before 5888 has run, the difficulty answer is 0.
        assertEquals("0", plugin.invoke(5890, "21"));
        assertEquals("true", plugin.invoke(5888, "21"));
        // 5888 applies the _login action, so the score starts at 5, which lies in the first normal
        // band and gives difficulty 1.
        assertEquals(5, prefs().getInt("USER_I_AILV_SOCRE", 0));
        assertEquals("1", plugin.invoke(5890, "21"));
        // Each win adds 10: 5 to 15 stays in band 1, then 25 moves to band 2.
        assertEquals("1", plugin.invoke(5889, "{\"actionName\":\"win\",\"level\":\"22\"}"));
        assertEquals("2", plugin.invoke(5889, "{\"actionName\":\"win\",\"level\":\"22\"}"));
        // the score is clamped to SCORERANGE
        for (int i = 0; i < 10; i++) {
            plugin.invoke(5889, "{\"actionName\":\"win\",\"level\":\"22\"}");
        }
        // Ten more wins would reach 125, but the score is held at the SCORERANGE maximum of 100.
        assertEquals(100, prefs().getInt("USER_I_AILV_SOCRE", 0));
        // level 60 lies in part HARD, which has its own bands
        assertEquals("4", plugin.invoke(5890, "60"));
        // lose counts only when its condition holds
        plugin.invoke(5889, "{\"actionName\":\"lose\",\"level\":\"22\"}");
        // No play has been counted yet, so playTimes>0 fails and the lose at level 22 leaves the
        // score at 100.
        assertEquals(100, prefs().getInt("USER_I_AILV_SOCRE", 0));
        plugin.invoke(1025, "");
        plugin.invoke(5889, "{\"actionName\":\"lose\",\"level\":\"60\"}");
        plugin.invoke(5889, "{\"actionName\":\"lose\",\"level\":\"60\"}");
        // After 1025 counts a play, two HARD loses of -40 take the score from 100 to 60 to 20.
        assertEquals(20, prefs().getInt("USER_I_AILV_SOCRE", 0));
        assertEquals("3", plugin.invoke(5890, "60"));
        // The same score of 20 gives 3 through the HARD bands at level 60 and 2 through the normal
        // bands at level 22.
        assertEquals("2", plugin.invoke(5890, "22"));
        assertEquals(60, prefs().getInt("USER_I_REAL_LEVEL", 0));
    }

    @Test
    public void configComesOnlineThenCachedThenBundled() throws Exception {
        init("{}", AILV);
        // The ailv event reports the config version in use as errorMsg, and here that is the 1
        // from the config passed to init.
        plugin.invoke(5891, "{\"event_id\":\"ailv\"}");
        assertTrue(analytics().contains("errorMsg=1"));

        // versions may be written as decimals, as in the bundled config
        System.setProperty("zeus.config.__AILV_1", config("7.0").replace("EXE_VERSION:'2'", "EXE_VERSION:'2.0'"));
        System.setProperty("zeus.config.__AILV_2", config("7.0").replace("EXE_VERSION:'2'", "EXE_VERSION:'2.0'"));
        try {
            startPlugin();
            init("{}", AILV);
            plugin.invoke(5891, "{\"event_id\":\"ailv\"}");
            assertTrue(analytics().contains("errorMsg=7"));
        } finally {
            System.clearProperty("zeus.config.__AILV_1");
            System.clearProperty("zeus.config.__AILV_2");
        }

        startPlugin();
        // A cached config of version 5 is used ahead of the version 1 passed to init.
        prefs().edit().putString("S_CONFIG_AILV", config("5.0")).apply();
        init("{}", AILV);
        plugin.invoke(5891, "{\"event_id\":\"ailv\"}");
        assertTrue(analytics().contains("errorMsg=5"));

        // a user who opted out keeps AILV off
        startPlugin();
        prefs().edit().putInt("USER_I_AILV_EXE_VERSION", 1).apply();
        init("{}", AILV);
        assertEquals("false", plugin.invoke(5888, "21"));
        assertEquals("0", plugin.invoke(5889, "{\"actionName\":\"win\",\"level\":\"22\"}"));
    }
}
