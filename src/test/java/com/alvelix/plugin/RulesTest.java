/*
 * Robolectric tests of the rules that gate strategies. They cover condition strings of {name op
 * value}, day counts from the stored install day, per-node gates (CONDITION, hitGapTimes,
 * maxTimes, glPart and cdSeconds), weighted picking, and guide promotions whose state is kept in
 * TEMP_PROMOTION_LIST and checked against network time.
 */
package com.alvelix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvelix.plugin.userData.UserData;
import com.alvelix.plugin.utility.ParseUtils;
import com.alvelix.plugin.utility.TimeUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RulesTest extends PluginTestBase {

    private boolean offers(String node, String key) {
        // A text search of the node's strategy JSON, so a list name such as OPRATE or a quoted ID
        // tells whether that part was offered.
        return plugin.invoke(1792, node).contains(key);
    }

    @Test
    public void userConditions() throws Exception {
        init("{}", null);
        UserData user = UserData.getInstance();
        // An empty condition string holds.
        assertTrue(user.getUserConditionStatus(""));
        assertTrue(user.getUserConditionStatus("{openTimes=1}"));
        assertFalse(user.getUserConditionStatus("{openTimes!=1}"));
        assertTrue(user.getUserConditionStatus("{openTimes<2}"));
        assertFalse(user.getUserConditionStatus("{openTimes>1}"));
        // Spaces inside the braces are allowed, and several braces must all hold, so one false
        // condition fails the whole string.
        assertTrue(user.getUserConditionStatus("{ openTimes > 0 }{subStatus=0}"));
        assertFalse(user.getUserConditionStatus("{openTimes>0}{subStatus=1}"));
        // a pattern without an operator adds no condition; an unknown name reads -1
        assertTrue(user.getUserConditionStatus("{openTimes}"));
        assertTrue(user.getUserConditionStatus("{unknown<0}"));
    }

    @Test
    public void dayDistanceCountsFromTheStoredInstallDay() throws Exception {
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DATE, -3);
        int day = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(threeDaysAgo.getTime()));
        // Install day and last open are both set three days back, before init reads them.
        prefs().edit().putInt("USER_I_DAY_INSTALL", day).putInt("USER_I_DAY_LASTOPEN", day).apply();
        init("{}", null);
        assertTrue(UserData.getInstance().getUserConditionStatus("{day=3}{dayGap=3}{dayN=1}"));
        // Adding 20000 to a yyyyMMdd number moves it two years ahead, and a day in the future
        // gives a distance of 0.
        assertEquals(0, TimeUtils.getInstance().getDistanceDay(day + 20000));
    }

    @Test
    public void strategyGates() throws Exception {
        init("{OPRATE:[{NODE:'locked',STRATEGY:'{r=1}',CONDITION:'{openTimes>5}'},"
                + "{NODE:'gap',STRATEGY:'{r=1}',CALCULATION:'{hitGapTimes=2}'}],OPGUIDE:[],"
                + "OPVIDEO:[{NODE:'once',STRATEGY:'{v1=1}',CALCULATION:'{maxTimes=1}'},"
                + "{NODE:'linked',STRATEGY:'{v1=1}',CALCULATION:'{glPart=once}'}],"
                + "OPNGS:[{NODE:'level_end',STRATEGY:'{NORMAL=1}',CALCULATION:'{cdSeconds=30}'}],"
                + "RATELIST:[{ID:'r',STYLE:'IN_GAME'}],VIDEOLIST:[{ID:'v1',ITEM:'{coin=20}'}]}", null);
        // This is the first open, so openTimes>5 keeps the locked node closed.
        assertFalse(offers("locked", "OPRATE"));
        assertTrue(offers("gap", "OPRATE"));
        assertFalse(offers("gap", "OPRATE"));
        // With hitGapTimes=2 the hits go offered, skipped, offered.
        assertTrue(offers("gap", "OPRATE"));
        // equal weights each get picked
        Map<String, String> weights = ParseUtils.parseParams("{a=1}{b=1}");
        Set<String> picked = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            picked.add(ParseUtils.getWeightItem(weights));
        }
        // Missing one of two equal weights in 200 draws has a chance of about 2 * 0.5^200, so this
        // check does not flake.
        assertEquals(2, picked.size());

        assertTrue(offers("linked", "OPVIDEO"));
        assertEquals("true", plugin.invoke(1286, "{\"NODE\":\"once\"}"));
        // One reward uses up maxTimes=1 for the once node.
        assertFalse(offers("once", "OPVIDEO"));
        // a linked strategy waits for its partner
        assertFalse(offers("linked", "OPVIDEO"));

        assertEquals("true", plugin.invoke(1281, "{\"NODE\":\"level_end\"}"));
        // cdSeconds=30 blocks a second interstitial straight after the first.
        assertEquals("false", plugin.invoke(1281, "{\"NODE\":\"level_end\"}"));
    }

    /**
     * DAY is replaced with a weekday number before use, so w1 runs from hour 10 to hour 22 of that
     * day, while g1 is active for 600 s and then cools down for TIME_LOOP.
     */
    private static final String GUIDES = "{OPRATE:[],OPVIDEO:[],OPNGS:[],"
            + "OPGUIDE:[{NODE:'shop',STRATEGY:'{g1=1}'},{NODE:'weekend',STRATEGY:'{w1=1}'}],"
            + "GUIDELIST:[{ID:'g1',TYPE:'inApp',PRICE:'0.99',ITEM:'{coin=100}',LOOP_TYPE:'Normal',TIME:'600',TIME_LOOP:'100'},"
            + "{ID:'w1',TYPE:'inApp',PRICE:'0.99',ITEM:'{coin=100}',LOOP_TYPE:'Weekly',TIME_START:'DAY-10',TIME_END:'DAY-22'}]}";

    @Test
    public void guideStatesActiveBoughtAndCoolingDown() throws Exception {
        init(GUIDES.replace("DAY", "1"), null);
        // 790 supplies now, so it comes from the same clock that TIME_END is set against.
        long now = Long.parseLong(plugin.invoke(790, ""));
        JSONObject first = new JSONObject(plugin.invoke(1792, "shop")).getJSONObject("OPGUIDE");
        assertEquals("g1", first.getString("ID"));
        long activeUntil = first.getLong("TIME_END");
        // TIME_END is now plus the guide's TIME of 600, with 5 seconds allowed.
        assertTrue(Math.abs(activeUntil - (now + 600)) < 5);
        // still active: the same guide and end
        assertEquals(activeUntil, new JSONObject(plugin.invoke(1792, "shop")).getJSONObject("OPGUIDE").getLong("TIME_END"));

        prefs().edit().putString("TEMP_PROMOTION_LIST", "[{ID:'g1',ACTIVE_TIME:" + (now + 600) + ",CD_TIME:0,STATUS:'buy'}]").apply();
        // A promotion whose STATUS is buy is not offered again, even while it is still active.
        assertFalse(offers("shop", "OPGUIDE"));

        prefs().edit().putString("TEMP_PROMOTION_LIST", "[{ID:'g1',ACTIVE_TIME:" + (now - 10) + ",CD_TIME:" + (now + 100) + "}]").apply();
        // Its active time ended 10 s ago, but the cool-down runs for 100 s more, so nothing is
        // offered.
        assertFalse(offers("shop", "OPGUIDE"));

        // once the cool-down is over, a looping guide is picked again
        prefs().edit().putString("TEMP_PROMOTION_LIST", "[{ID:'g1',ACTIVE_TIME:" + (now - 200) + ",CD_TIME:" + (now - 100) + "}]").apply();
        assertTrue(offers("shop", "\"ID\":\"g1\""));
    }

    @Test
    public void weeklyGuideOnlyInsideItsWindow() throws Exception {
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(Calendar.HOUR_OF_DAY, 15);
        afternoon.set(Calendar.MINUTE, 0);
        long seconds = afternoon.getTimeInMillis() / 1000;
        // today is the weekday of the chosen afternoon, so the window below covers that day.
        int today = TimeUtils.getInstance().getWeek(seconds);
        // 2024-01-01 12:00 UTC was a Monday, also where weeks start on Monday
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.UK);
            assertEquals(1, TimeUtils.getInstance().getWeek(1704110400L));
        } finally {
            // The default locale is restored even on failure, so other tests keep their week
            // start.
            Locale.setDefault(locale);
        }
        init(GUIDES.replace("DAY", "" + today), null);

        setNetworkTime(seconds);
        // Network time at 15:00 lies inside the 10..22 window.
        assertTrue(offers("weekend", "\"ID\":\"w1\""));

        // startPlugin drops the singletons and builds a new activity before the second check.
        startPlugin();
        init(GUIDES.replace("DAY", "" + today), null);
        setNetworkTime(seconds + 8 * 3600);
        // 15:00 plus 8 hours is 23:00 on the same day, past hour 22, so the weekly guide is not
        // offered.
        assertFalse(offers("weekend", "OPGUIDE"));
    }
}
