package com.alvelix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * Does the game's part: starts the app and PluginMgr under Robolectric, then plays the calls file
 * (-Dcalls=FILE, example/calls.txt by default), one line each:
 * "code str" calls invoke; pause takes the activity to the background, resume brings it back, back
 * presses back; "wait seconds" lets background work finish; "result resultCode [image file]" answers
 * the activity last started for a result. After each line it prints what reached Unity, the events
 * sent to analytics, the toast and the vibration shown, and each activity the plug-in started.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    private int unitySeen = 0;
    private int analyticsSeen = 0;
    private int toastsSeen = 0;
    private ShadowActivity.IntentForResult lastForResult;

    @Test
    public void run() throws Exception {
        ActivityController<PluginMgr> controller = Robolectric.buildActivity(PluginMgr.class).setup();
        PluginMgr plugin = controller.get();
        // On a device the app's folder under Android/data exists, the camera writes into it.
        new File(Environment.getExternalStorageDirectory(), "Android/data/" + plugin.getPackageName()).mkdirs();
        report(plugin);
        for (String line : Files.readAllLines(new File(System.getProperty("calls", "example/calls.txt")).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] parts = line.split(" ", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            try {
                play(controller, plugin, parts[0], rest);
            } catch (Exception e) {
                System.out.println("  error: " + e);
            }
            report(plugin);
        }
    }

    private void play(ActivityController<PluginMgr> controller, PluginMgr plugin, String command, String rest) throws Exception {
        switch (command) {
            case "pause":
                controller.pause().stop();
                break;
            case "resume":
                controller.restart().resume();
                break;
            case "back":
                plugin.onBackPressed();
                System.out.println("  finishing: " + plugin.isFinishing());
                break;
            case "wait":
                long millis = (long) (Double.parseDouble(rest) * 1000);
                Thread.sleep(millis);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
                break;
            case "result":
                answer(plugin, rest.split(" "));
                break;
            default:
                System.out.println("  answer: \"" + plugin.invoke(Integer.parseInt(command), rest) + "\"");
        }
    }

    /** A camera gets the image written to its EXTRA_OUTPUT, a picker gets the image's Uri. */
    private void answer(PluginMgr plugin, String[] args) throws Exception {
        int resultCode = Integer.parseInt(args[0]);
        Intent data = null;
        if (resultCode == Activity.RESULT_OK && args.length > 1) {
            File image = new File(args[1]);
            Uri output = lastForResult.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                try (OutputStream out = plugin.getContentResolver().openOutputStream(output)) {
                    out.write(Files.readAllBytes(image.toPath()));
                }
            } else {
                data = new Intent().setData(Uri.fromFile(image.getAbsoluteFile()));
            }
        }
        plugin.onActivityResult(lastForResult.requestCode, resultCode, data);
    }

    private void report(PluginMgr plugin) {
        shadowOf(Looper.getMainLooper()).idle();
        unitySeen = printLogs("Unity", "to Unity", unitySeen);
        analyticsSeen = printLogs("ZeusAnalytics", "analytics", analyticsSeen);
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        ShadowVibrator vibrator = shadowOf((Vibrator) plugin.getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator.getMilliseconds() > 0) {
            System.out.println("  vibration: " + vibrator.getMilliseconds() + " ms");
            ShadowVibrator.reset();
        }
        ShadowActivity shadow = shadowOf(plugin);
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadow.getNextStartedActivityForResult()) != null) {
            shadow.getNextStartedActivity();
            Intent intent = forResult.intent;
            if (forResult.requestCode >= 0) {
                lastForResult = forResult;
            }
            Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            System.out.println("  started" + (forResult.requestCode >= 0 ? " for result: " : ": ") + intent.getAction()
                + " " + (shown.getData() != null ? shown.getData() : "")
                + (shown.hasExtra(Intent.EXTRA_TEXT) ? " text=\"" + shown.getStringExtra(Intent.EXTRA_TEXT) + "\"" : "")
                + (shown.hasExtra(Intent.EXTRA_STREAM) ? " image=" + shown.getParcelableExtra(Intent.EXTRA_STREAM) : ""));
        }
    }

    /** Prints the messages logged under tag since the first unseen one, answers how many there are now. */
    private int printLogs(String tag, String label, int seen) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        for (; seen < logs.size(); seen++) {
            System.out.println("  " + label + ": " + logs.get(seen).msg);
        }
        return seen;
    }
}
