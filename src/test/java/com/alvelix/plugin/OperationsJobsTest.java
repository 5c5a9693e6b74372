/*
 * Robolectric tests of the operations strategy. Each node has entries in OPRATE, OPGUIDE, OPVIDEO
 * and OPNGS whose STRATEGY weights pick an ID from the matching list, and the STORELIST and
 * IAPLIST tables hold promotions and purchase ids. The tests ask for a node's strategy with code
 * 1792, feed that JSON back into the show, click and reward codes, and then check analytics
 * events, show counters in prefs and messages to the game. The ad callbacks are driven by hand
 * through the SDK listener, reached by reflection.
 */
package com.alvelix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvelix.plugin.operation.OPSInfo;
import com.zeus.sdk.ad.AresAdSdk;
import com.zeus.sdk.ad.base.AdCallbackType;
import com.zeus.sdk.ad.base.AdType;
import com.zeus.sdk.ad.base.IAdCallbackListener;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

public class OperationsJobsTest extends PluginTestBase {
    /**
     * Lenient JSON with single quotes; STRATEGY and CALCULATION hold {key=value} pairs, and the
     * bonus node's glPart=bonus2 ties its counts to the bonus2 node.
     */
    static final String STRATEGY = "{"
            + "OPRATE:[{STRATEGY:'{rate0=1}'},{NODE:'shop',STRATEGY:'{rate1=1}'}],"
            + "OPGUIDE:[{NODE:'shop',STRATEGY:'{g1=1}'}],"
            + "OPVIDEO:[{NODE:'bonus',STRATEGY:'{v1=1}',CALCULATION:'{maxTimes=3}{glPart=bonus2}'},{NODE:'bonus2',STRATEGY:'{v1=1}'}],"
            + "OPNGS:[{NODE:'level_end',STRATEGY:'{NORMAL=1}'}],"
            + "RATELIST:[{ID:'rate1',STYLE:'IN_GAME'}],"
            + "GUIDELIST:[{ID:'g1',TYPE:'inApp',PRICE:'0.99',ITEM:'{coin=100}',LOOP_TYPE:'Normal',TIME:'600'}],"
            + "VIDEOLIST:[{ID:'v1',ITEM:'{coin=20}'}],"
            + "STORELIST:[{ID:'p1',TYPE:'icebreak',MAXTIME:'2',PRICE:'1.99',STYLE:'red',TIME:'3600'}],"
            + "IAPLIST:[{TYPE:'inApp',PRICE:'0.99',ITEM:'{coin=100}',ANDROID:'coin_100'},"
            + "{TYPE:'subscription',PRICE:'4.99',ITEM:'{subStatus=1}',ANDROID:'vip_week'},{TYPE:'inAppUnConsume',ANDROID:'no_ads'}]}";

    @Test
    public void nodeStrategyAndItsShowRecordAHit() throws Exception {
        init(STRATEGY, null);
        // An empty node name gets an empty answer instead of JSON.
        assertEquals("", plugin.invoke(1792, ""));
        String shop = plugin.invoke(1792, "shop");
        JSONObject strategy = new JSONObject(shop);
        // The shop node's rate weights pick rate1, and its STYLE is copied into the OPRATE object
        // of the answer.
        assertEquals("IN_GAME", strategy.getJSONObject("OPRATE").getString("STYLE"));
        // the rate entry without a NODE takes no index, so the guide is the second model
        assertEquals(1, strategy.getJSONObject("OPGUIDE").getInt("OPS_INDEX"));
        assertEquals("shop", strategy.getString("NODE"));
        // without network time the guide still counts from the device clock
        prefs().edit().putLong("T_NETWORK_TIME", 0).apply();
        assertTrue(plugin.invoke(1792, "shop").contains("OPGUIDE"));

        // 1793 takes the whole JSON that 1792 returned, raises the node's show counter and logs
        // OPS_SHOW with the guide's ID.
        plugin.invoke(1793, shop);
        assertEquals(1, prefs().getInt("S_SHOW_TIMES_shop", 0));
        assertTrue(analytics().contains("customEvent OPS_SHOW"));
        assertTrue(analytics().contains("ops_id=g1"));
    }

    @Test
    public void videoIsRewardedAndCountedWithItsPartner() throws Exception {
        init(STRATEGY, null);
        assertEquals("true", plugin.invoke(1283, "bonus"));
        // The answer 3 is the node's maxTimes, since no video has been rewarded yet.
        assertEquals("3", plugin.invoke(1284, "bonus"));
        plugin.invoke(1285, "bonus");
        assertTrue(analytics().contains("ops_type=VIDEO"));

        assertEquals("true", plugin.invoke(1286, "{\"NODE\":\"bonus\"}"));
        // The reward sends the chosen video entry's ITEM to the game under 1286.
        assertTrue(unity().contains("1286,{\"ITEM\":\"{coin=20}\"}"));
        assertEquals(1, prefs().getInt("USER_I_TIMES_VIDEO", 0));
        assertEquals(1, prefs().getInt("S_SHOW_TIMES_bonus", 0));
        // glPart=bonus2 makes one reward count a show for both bonus and bonus2.
        assertEquals(1, prefs().getInt("S_SHOW_TIMES_bonus2", 0));

        // After one reward the answer drops from maxTimes 3 to 2.
        assertEquals("2", plugin.invoke(1284, "bonus"));
        // Passing the strategy JSON to 1794 also raises the video count, from 1 to 2.
        plugin.invoke(1794, plugin.invoke(1792, "bonus"));
        assertEquals(2, prefs().getInt("USER_I_TIMES_VIDEO", 0));
        // The shop node has no OPVIDEO entry, so no reward is given.
        assertEquals("false", plugin.invoke(1286, "{\"NODE\":\"shop\"}"));

        // a banner's error leaves a pending video to its own reward
        Field field = AresAdSdk.class.getDeclaredField("listener");
        field.setAccessible(true);
        // The listener is read through reflection so that the test can fire ad callbacks directly.
        IAdCallbackListener ads = (IAdCallbackListener) field.get(AresAdSdk.getInstance());
        AresAdSdk.getInstance().setAdCallbackListener(null);
        plugin.invoke(1286, "{\"NODE\":\"bonus\"}");
        ads.onAdCallback(AdType.BANNER, AdCallbackType.ERROR_AD, "home");
        ads.onAdCallback(AdType.VIDEO, AdCallbackType.ON_REWARD, "bonus");
        // The banner error comes between the request and the reward, yet the video count still
        // goes from 2 to 3.
        assertEquals(3, prefs().getInt("USER_I_TIMES_VIDEO", 0));
    }

    @Test
    public void interstitialShowsOnlyWhileAdsAreAllowed() throws Exception {
        init(STRATEGY, null);
        plugin.invoke(1280, "{\"isShow\":\"true\",\"position\":\"top\"}");
        assertEquals("true", plugin.invoke(1281, "{\"NODE\":\"level_end\"}"));
        assertTrue(unity().contains("1281,show"));
        // A shown interstitial reports show and then success under 1281, and each shown one adds
        // to USER_I_TIMES_NGS.
        assertTrue(unity().contains("1281,success"));
        assertEquals(1, prefs().getInt("USER_I_TIMES_NGS", 0));

        assertEquals("false", plugin.invoke(1540, ""));
        prefs().edit().putInt("USER_I_STATUS_REMOVEADS", 1).putInt("USER_I_STATUS_SUB", 2).apply();
        // With USER_I_STATUS_REMOVEADS set to 1 and USER_I_STATUS_SUB set to 2, both status
        // queries turn true, and after that no interstitial is shown for any node or for a request
        // without one.
        assertEquals("true", plugin.invoke(1540, ""));
        assertEquals("true", plugin.invoke(1539, ""));
        assertEquals("false", plugin.invoke(1281, "{\"NODE\":\"level_end\"}"));
        assertEquals("false", plugin.invoke(1281, "{}"));
    }

    @Test
    public void guideShowAndClickStartThePurchase() throws Exception {
        init(STRATEGY, null);
        plugin.invoke(1536, "shop");
        assertTrue(analytics().contains("ops_type=GUIDE"));
        String shop = plugin.invoke(1792, "shop");
        plugin.invoke(1537, shop);
        assertTrue(analytics().contains("customEvent OPS_CLICK"));
        // A click keeps the whole strategy JSON as TEMP_IAP_DATA.
        assertEquals(shop, prefs().getString("TEMP_IAP_DATA", ""));

        // Lookups match on TYPE and PRICE: an empty item still finds coin_100, but another item or
        // another price finds nothing.
        assertEquals("coin_100", OPSInfo.getInstance().getIAPID("inApp", "0.99", ""));
        assertEquals("vip_week", OPSInfo.getInstance().getIAPID("subscription", "4.99", "{subStatus=1}"));
        assertEquals("", OPSInfo.getInstance().getIAPID("subscription", "4.99", "{coin=100}"));
        assertEquals("", OPSInfo.getInstance().getIAPID("inApp", "1.99", ""));
        // The list groups ANDROID ids by TYPE, and an entry without PRICE or ITEM is included too.
        assertEquals("{\"inApp\":[\"coin_100\"],\"inAppUnConsume\":[\"no_ads\"],\"subscription\":[\"vip_week\"]}",
                OPSInfo.getInstance().getIAPList().toString());
    }

    @Test
    public void currentPromotionKeepsItsEndTime() throws Exception {
        init("{OPRATE:[],OPGUIDE:[],OPVIDEO:[],OPNGS:[]}", null);
        // Without a STORELIST there is no current promotion, and the answer is empty.
        assertEquals("", plugin.invoke(1795, ""));

        init(STRATEGY, null);
        JSONObject promotion = new JSONObject(plugin.invoke(1795, ""));
        assertEquals("p1", promotion.getString("ID"));
        long end = System.currentTimeMillis() / 1000 + 3600;
        // The relative TIME of 3600 comes back as an end time in epoch seconds, now plus 3600,
        // with 5 seconds allowed for the test's own run time.
        assertTrue(Math.abs(promotion.getLong("TIME") - end) < 5);
        assertEquals(promotion.toString(), plugin.invoke(1795, ""));
        // Asking again returns the same end time, while the config entry still holds its relative
        // 3600.
        assertEquals("3600", OPSInfo.getInstance().dic_opsInfo.getJSONArray("STORELIST").getJSONObject(0).getString("TIME"));
    }

    @Test
    public void promotionExtraValues() {
        assertEquals("", plugin.invoke(1798, "bonus|coins"));
        plugin.invoke(1797, "bonus|coins|50");
        // Values are set with key|sub|value and read with key|sub.
        assertEquals("50", plugin.invoke(1798, "bonus|coins"));
        plugin.invoke(1797, "bonus|coins|70");
        assertEquals("70", plugin.invoke(1798, "bonus|coins"));
        // a new sub key of a stored key is not added; short paths are ignored
        plugin.invoke(1797, "bonus|gems|5");
        assertEquals("", plugin.invoke(1798, "bonus|gems"));
        plugin.invoke(1797, "bonus|70");
        assertEquals("70", plugin.invoke(1798, "bonus|coins"));
        // A key without a sub key reads as empty.
        assertEquals("", plugin.invoke(1798, "bonus"));
    }
}
