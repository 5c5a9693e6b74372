/*
 * Checks the plugin's remaining job codes through invoke. These cover value lookups by code, init
 * with its JSON of strategies and server config list, lifecycle reports to the game and to
 * analytics, a key-value account store, and a set of codes that must do nothing. It also calls
 * AlarmTimer and AESUtil directly. Remote config comes from zeus.config.* system properties, as
 * the ZeusRemoteConfig stub reads them. So each test that sets one clears it in a finally block,
 * and the server test stops its loopback HTTP server there too.
 */
package com.alvelix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.alvelix.plugin.notification.AlarmTimer;
import com.alvelix.plugin.utility.AESUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

public class SystemJobsTest extends PluginTestBase {

    @Test
    public void valuesAnswerFromManifestSettingsAndClock() throws Exception {
        // The remote config stub reads "zeus.config." plus the key, so 768 for greeting returns
        // this property.
        System.setProperty("zeus.config.greeting", "hello");
        try {
            assertEquals("hello", plugin.invoke(768, "greeting"));
        } finally {
            System.clearProperty("zeus.config.greeting");
        }
        // Once the property is cleared, the stub answers "" and 768 passes that on unchanged.
        assertEquals("", plugin.invoke(768, "greeting"));
        assertEquals("false", plugin.invoke(770, ""));
        assertEquals("en-US", plugin.invoke(771, ""));
        assertEquals("https://play.google.com/store/apps/details?id=com.alvelix.plugin", plugin.invoke(772, ""));
        assertEquals("support@alvelix.example", plugin.invoke(774, "PRODUCT_EMAIL"));
        assertEquals("1", plugin.invoke(775, ""));
        assertEquals("false", plugin.invoke(777, ""));
        assertEquals("false", plugin.invoke(792, ""));
        assertEquals("1", plugin.invoke(793, ""));
        assertEquals("0.0", plugin.invoke(6144, ""));
        // network time is epoch seconds
        long now = System.currentTimeMillis() / 1000;
        // Comparing within 5 seconds of the test's own clock tolerates a slow run. An answer in
        // milliseconds would be about 1000 times too large and fail.
        assertTrue(Math.abs(Long.parseLong(plugin.invoke(790, "")) - now) < 5);
    }

    @Test
    public void initSetsUpManagersAndClipboard() throws Exception {
        // malformed JSON skips every init step
        assertEquals("", plugin.invoke(0, "{not json"));
        // Malformed JSON returns "" and leaves no OPRATE entry for node home.
        assertFalse(plugin.invoke(1792, "home").contains("OPRATE"));

        // Keys without quotes and strings in single quotes are accepted. home's STRATEGY names
        // rate1, so 1792 for home answers the RATELIST entry with that ID under OPRATE.
        init("{OPRATE:[{NODE:'home',STRATEGY:'{rate1=1}'}],OPGUIDE:[],OPVIDEO:[],OPNGS:[],RATELIST:[{ID:'rate1',STYLE:'IN_GAME'}]}", null);
        assertTrue(plugin.invoke(1792, "home").contains("\"OPRATE\":{\"ID\":\"rate1\""));
        // 786 writes the clipboard, and 773 reads it back.
        plugin.invoke(786, "copied");
        assertEquals("copied", plugin.invoke(773, ""));
    }

    @Test
    public void serverConfigsDownloadFromTheListedUrls() throws Exception {
        // Port 0 binds any free loopback port, and the actual port is read back to build the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/levels.json", exchange -> {
            byte[] body = "{\"levels\":3}".getBytes();
            // Any query string gets 404, so the URL ending in ?gone fails while the plain URL
            // serves the body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/levels.json";
        // Each {key=url} pair maps a config key to its download URL. The key other is listed here
        // but left out of init's SERVER_CONFIG_LIST.
        System.setProperty("zeus.config.__SERVER_CONFIG_LIST", "{levels=" + url + "}{broken=" + url + "?gone}{other=" + url + "}");
        try {
            plugin.invoke(0, "{\"OP_STRATEGY\":\"{}\",\"SERVER_CONFIG_LIST\":\"levels,broken\"}");
            // Downloads finish in the background, so this polls up to 500 times 10 ms, about 5
            // seconds, until 769 answers for levels.
            for (int i = 0; i < 500 && plugin.invoke(769, "levels").isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertEquals("{\"levels\":3}", plugin.invoke(769, "levels"));
            // a failed download leaves no file and no data; an unlisted key is not fetched
            Thread.sleep(200);
            assertEquals("", plugin.invoke(769, "broken"));
            // The file checked is named by the String hashCode of the failing URL inside the files
            // directory.
            assertFalse(new File(plugin.getFilesDir(), ("" + (url + "?gone").hashCode())).exists());
            assertEquals("", plugin.invoke(769, "other"));
        } finally {
            System.clearProperty("zeus.config.__SERVER_CONFIG_LIST");
            server.stop(0);
        }
    }

    @Test
    public void lifecycleReportsOfflineTimeFocusNodeAndExit() throws Exception {
        // The first game message after launch is 261 with a JSON object holding utcTime.
        assertTrue(unity().get(0).startsWith("261,{\"utcTime\":"));
        plugin.invoke(1796, "shop");
        controller.pause().stop();
        assertTrue(analytics().contains("customEvent GAME_EXIT"));
        // The analytics stub prints the params map, so node=shop is the entry from the 1796 call
        // above.
        assertTrue(analytics().contains("node=shop"));

        // Advancing the main looper clock by 90 seconds while stopped is what the restart is
        // expected to report as "260,90".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        controller.restart().resume();
        assertTrue(unity().contains("260,90"));

        // 1287 is expected to leave the activity finishing.
        plugin.invoke(1287, "");
        assertTrue(plugin.isFinishing());
        controller.pause().stop().destroy();

        // A fresh activity checks that the back button also finishes it.
        ActivityController<PluginMgr> second = Robolectric.buildActivity(PluginMgr.class).setup();
        second.get().onBackPressed();
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void publicStaticCallsScheduleAlarmsAndEncrypt() {
        AlarmManager alarms = (AlarmManager) plugin.getSystemService(Context.ALARM_SERVICE);
        AlarmTimer.setRepeatingAlarmTimer(plugin, 1000L, 60000L, AlarmTimer.TIMER_ACTION_REPEATING, AlarmManager.RTC);
        // The scheduled alarm keeps the 60000 ms interval that was passed in.
        assertEquals(60000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        AlarmTimer.cancelAlarmTimer(plugin, AlarmTimer.TIMER_ACTION_REPEATING);
        // Cancelling with the same action is expected to leave no alarm scheduled.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        String secret = AESUtil.encrypt("level 7 saved");
        assertTrue(secret.matches("[0-9A-F]+"));
        assertEquals("level 7 saved", AESUtil.decrypt(secret));
        // Three hex digits cannot make whole bytes, and decrypt is expected to answer "" for them.
        assertEquals("", AESUtil.decrypt("ABC"));
    }

    @Test
    public void accountStoresStringsAndCustomizeCasesRunAsNoOps() {
        plugin.invoke(2305, "{\"KEY\":\"name\",\"VALUE\":\"Ann\"}");
        assertEquals("Ann", plugin.invoke(2304, "name"));
        // A key never stored, and the empty key, both read as #DEFAULT#.
        assertEquals("#DEFAULT#", plugin.invoke(2304, "missing"));
        assertEquals("#DEFAULT#", plugin.invoke(2304, ""));
        // Storing under an empty key still leaves a read of "" giving the default.
        plugin.invoke(2305, "{\"KEY\":\"\",\"VALUE\":\"x\"}");
        assertEquals("#DEFAULT#", plugin.invoke(2304, ""));

        String task = "{\"url\":\"u\",\"task_id\":\"t\",\"code\":\"c\",\"sender_id\":\"s\",\"cdKey\":\"k\",\"isConsume\":\"1\"}";
        // Sixteen codes that all get the same task payload and must each return "".
        int[] codes = {2306, 2307, 2309, 4352, 4353, 4354, 6400, 6401, 5633, 5634, 5635, 5636, 5637, 5638, 1538, 528};
        for (int code : codes) {
            assertEquals("", plugin.invoke(code, task));
        }
        assertNull(nextStarted());
        // The game must hold exactly one message after all of these calls, so the sixteen codes
        // add none of their own.
        assertEquals(1, unity().size());
    }
}
