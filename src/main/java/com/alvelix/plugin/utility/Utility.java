/*
 * Static Android helpers for a game plugin. They cover the clipboard (usable only after init), a
 * one-shot cooldown check, vibration, the debug flag, email, store rating and in-app review,
 * social links, version info, manifest meta-data lookup and sharing. Results that go back to the
 * game are sent as EventSystem codes: 518 for the review flow, and the caller-chosen code for the
 * cooldown check. Text or link sharing prefers an installed app and falls back to a browser page.
 */
package com.alvelix.plugin.utility;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.alvelix.plugin.context.DexApplication;
import com.alvelix.plugin.system.EventSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class Utility {

    /**
     * Directory under external storage where twShare writes share.png; computed once at class
     * load.
     */
    private static String sdcardSharePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/share/";
    /**
     * Null until init runs; until then setClipboardText does nothing and getClipboardText returns
     * "".
     */
    private static ClipboardManager currentCM = null;
    /**
     * One pending cooldown check: its event code (0 means none pending), required milliseconds and
     * start time in milliseconds.
     */
    private static int _JUDGE_STATUS = 0;
    private static int _JUDGE_TIME = 0;
    private static long _LAST_TIME = 0;

    public static void init(Context context) {
        currentCM = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    //添加
    public static void startCdCount(int status, int time){

        // A new call replaces any pending check; a status of 0 is ignored by stopCdCount.
        _JUDGE_STATUS = status;
        _JUDGE_TIME = time;
        _LAST_TIME = System.currentTimeMillis();

    }

    //判定
    public static void stopCdCount(){

        // Sends the stored code with "true" when at least the required time has passed, e.g. time
        // 3000 and a stop after 3500 ms gives "true"; clearing the code makes repeated stops send
        // nothing.
        if (_JUDGE_STATUS != 0)
        {
            long curTime = System.currentTimeMillis() - _LAST_TIME;
            EventSystem.getInstance().onReceiveEvent(_JUDGE_STATUS, curTime >= _JUDGE_TIME ? "true" : "false");
            _JUDGE_STATUS = 0;
        }

    }

    public static void vibrate(Context context, int level){
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Levels 1 to 3 map to 10, 20 and 30 ms; any other level uses 10 ms.
        long duration = 10;
        if(level == 1){
            duration = 10;
        }else if(level == 2){
            duration = 20;
        }else if(level == 3){
            duration = 30;
        }
        if(vib != null){
            vib.vibrate(duration);
        }
    }

    //判断是否是测试模式
    public static boolean isDebug(Context context) {
        try {
            // Reads the manifest debuggable flag; any failure counts as not debug.
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static void sendEmail(Context context, String mailTo, String mailCc, String mailSubj, String content) {
        // An empty recipient falls back to the PRODUCT_EMAIL meta-data value, and an empty subject
        // to getMailSubject.
        if (TextUtils.isEmpty(mailTo)) {
            mailTo = getInfoString("PRODUCT_EMAIL");
        }

        // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        Uri data = Uri.parse("mailto:" + mailTo);
        intent.setData(data);

        if (!TextUtils.isEmpty(mailCc)) {
            intent.putExtra(Intent.EXTRA_CC, mailCc);
        }

        if (TextUtils.isEmpty(mailSubj)) {
            mailSubj = getMailSubject(context);
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, mailSubj);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(intent);
    }

    public static void rate(Context context) {

        try {
            // Opens the store page for this package; when the Play Store app is installed, the
            // intent is pinned to its launch component so the page opens there. Any exception is
            // swallowed and nothing opens.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String packageName = packageInfo.packageName;
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (isGooglePlayEnable(context)) {
                intent.setComponent(context.getPackageManager().getLaunchIntentForPackage("com.android.vending").getComponent());
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {

        }
    }

    public static void rateInGame(Activity activity) {
        // Requests review info, then launches the flow with it; event 518 gets "true" only when
        // both tasks succeed, and "false" otherwise.
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    if(task1.isSuccessful()){
                        EventSystem.getInstance().onReceiveEvent(518, "true");
                    }else {
                        EventSystem.getInstance().onReceiveEvent(518, "false");
                    }
                });
            } else {
                EventSystem.getInstance().onReceiveEvent(518, "false");
            }
        });
    }

    public static boolean fbLike(Context context) {
        // Prefers the app deep link built from PRODUCT_FB_PAGE_ID and falls back to the
        // PRODUCT_FB_PAGE_URL page; a blank id leaves only the browser path.
        String fb_page_id = "";
        String fbPageId = getInfoString("PRODUCT_FB_PAGE_ID");
        if (!ParseUtils.isBlankString(fbPageId)) {
            // fb://page/<your_page_id>
            fb_page_id = "fb://page/" + fbPageId;
        }

        return openUrl(context, getInfoString("PRODUCT_FB_PAGE_URL"), fb_page_id);
    }

    public static boolean twLike(Context context) {
        // Same pattern as fbLike, using the Twitter id and page URL meta-data.
        String tw_page_id = "";
        String twPageId = getInfoString("PRODUCT_TW_PAGE_ID");
        if (!ParseUtils.isBlankString(twPageId)) {
            // twitter://<your_page_id>
            tw_page_id = "twitter://" + twPageId;
        }

        return openUrl(context, getInfoString("PRODUCT_TW_PAGE_URL"), tw_page_id);
    }

    public static String getGameVersion() {
        PackageInfo packageInfo;
        // Returns versionName, or "" when the lookup fails.
        String version = "";
        try {
            packageInfo = DexApplication.instance.getPackageManager().getPackageInfo(DexApplication.instance.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    public static String getVersionCode() {
        // versionCode as decimal text, or "" when the package is not found.
        String versionCode="";
        PackageManager packageManager = DexApplication.instance.getPackageManager();

        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(DexApplication.instance.getPackageName(), 0);
            versionCode = packInfo.versionCode +"";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static long getNowTimeTimestamp() {
        // Whole seconds since the epoch.
        long timestamp = System.currentTimeMillis() / 1000L;
        int nowTimestamp = Integer.valueOf(String.valueOf(timestamp));
        return nowTimestamp;
    }

    public static boolean isGooglePlayEnable(Context context) {
        // True exactly when the Play Store package is installed; a NameNotFoundException leaves
        // packInfo null.
        boolean isMarket = true;
        PackageInfo packInfo = null;
        try {
            packInfo = context.getPackageManager().getPackageInfo("com.android.vending",
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packInfo == null) {
            isMarket = false;
        } else {
            isMarket = true;
        }

        return isMarket;
    }

    /**
     * Tries the app URL first and the browser URL second; true means startActivity returned
     * without throwing. A failed app launch falls through to the browser, and two empty URLs give
     * false.
     */
    public static boolean openUrl(Context context, String browserUrl, String appUrl) {
        //尝试用app打开
        if (!TextUtils.isEmpty(appUrl)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);//加载后返回
                return true;
            } catch (Exception ex) {
            }
        }

        //尝试用浏览器打开
        if (!TextUtils.isEmpty(browserUrl)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);//加载后返回
                return true;
            } catch (Exception ex) {
                return false;
            }
        }

        return false;
    }

    public static String getMailSubject(Context context) {
        // Builds "<label> <versionName> - <device model>- Android <release>"; on failure the name
        // and version stay empty but the device part is still added.
        String gameName = "";
        String gameVer = "";
        try {
            Context packageContext = context.getApplicationContext();
            PackageManager packageManager = packageContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageContext.getPackageName(), 0);
            gameVer = packageInfo.versionName;
            int labelRes = packageInfo.applicationInfo.labelRes;
            gameName = context.getResources().getString(labelRes);
        } catch (Exception ex) {
        }

        return gameName + " " + gameVer + " - " + android.os.Build.MODEL + "- Android " + android.os.Build.VERSION.RELEASE;
    }

    public static int getRandom(int i, int j) {
        // Both bounds are inclusive: i=1, j=3 gives 3*r+1 with r in [0,1), so 1.0 up to just under
        // 4, truncated to 1, 2 or 3.
        return (int) ((j - i + 1) * Math.random() + i);
    }

    public static void setClipboardText(String text) {
        if (currentCM != null) {
            try {
                // The clip is labeled "text"; a null pointer during the call is ignored.
                currentCM.setPrimaryClip(ClipData.newPlainText("text", text));
            } catch (NullPointerException exception) {
            }
        }
    }

    public static String getClipboardText() {
        String result = "";
        if (currentCM != null) {
            try {
                // An empty clipboard or an item without text throws NullPointerException in this
                // chain, which leaves the result as "".
                result = currentCM.getPrimaryClip().getItemAt(0).getText().toString();
            } catch (NullPointerException exception) {

            }
        }
        return result;
    }

    public static void shareInternal(Context context, String text, String img, String url) {
        // A null url appends the store URL from PRODUCT_APPURL meta-data.
        if (url == null) {
            String appOnGooglePlay = getInfoString("PRODUCT_APPURL");
            ShareFileUtils.shareImage(context, img, text + " " + appOnGooglePlay);
        } else {
            ShareFileUtils.shareImage(context, img, text + " " + url);
        }
    }

    public static String getInfoString(String key) {
        // Reads a string from the application's manifest meta-data; an absent key gives null, and
        // a failed package lookup gives "".
        String packageName = DexApplication.instance.getPackageName();
        try {
            Bundle metaData = DexApplication.instance.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            return metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Shares through the Twitter app when one is installed, else through the web intent; the image
     * is attached when there is one.
     */
    public static void twShare(Context context, String text, String url) {
        // uri stays null when url is empty or copying fails, and then only text is shared.
        Uri uri = null;
        if (!TextUtils.isEmpty(url)) {
            try {
                // An assets-prefixed url names a bundled asset: the first seven characters, as in
                // "assets/", are removed, so "assets/img/a.png" opens "img/a.png". The asset is
                // copied over any old share.png and shared by file URI.
                if (url.startsWith("assets")) {
                    File file = new File(sdcardSharePath, "share.png");
                    if (file.exists()) file.delete();
                    File sharePath = new File(sdcardSharePath);
                    sharePath.mkdirs();
                    InputStream is = context.getAssets()
                            .open(url.substring(7, url.length()));

                    OutputStream os = new FileOutputStream(file);
                    byte[] data = new byte[1024];
                    int length = -1;

                    while ((length = is.read(data)) != -1) {
                        os.write(data, 0, length);
                    }
                    os.flush();
                    os.close();
                    is.close();
                    uri = Uri.parse("file://" + sdcardSharePath + "share.png");
                } else {
                    uri = Uri.parse(url);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null result means no Twitter app handles the share, so the tweet web page opens
        // instead.
        Intent intent = createTwitterIntent(context, text, uri, null);
        context.startActivity(intent != null ? intent : createWebIntent(text, uri, null));
    }

    private static Intent createTwitterIntent(Context context, String text, Uri imageUri, URL url) {
        // The payload is the text, then a space and the url when both exist; an image switches the
        // type to image/jpeg and is attached as EXTRA_STREAM.
        Intent intent = new Intent(Intent.ACTION_SEND);

        StringBuilder payloadBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            payloadBuilder.append(text);
        }
        if (url != null) {
            if (payloadBuilder.length() > 0) {
                payloadBuilder.append(" ");
            }
            payloadBuilder.append(url.toString());
        }
        String payload = payloadBuilder.toString();
        intent.putExtra(Intent.EXTRA_TEXT, payload);
        intent.setType("text/plain");

        if (imageUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.setType("image/jpeg");
        }

        // Only activities from packages starting with com.twitter.android count; the first one
        // found is targeted explicitly, and null is returned when none exists.
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean arrangedCorrectly = false;
        for (ResolveInfo activity : activities) {
            ActivityInfo ai = activity.activityInfo;
            if (ai.packageName.startsWith("com.twitter.android")) {
                intent.setClassName(ai.packageName, ai.name);
                arrangedCorrectly = true;
                break;
            }
        }
        if (!arrangedCorrectly) {
            return null;
        }
        return intent;
    }

    private static Intent createWebIntent(String text, Uri imageUri, URL url) {
        // Both values are URL-encoded into the tweet intent query; a null url gives an empty url
        // parameter.
        String referrerUrl = "";
        if (url != null) {
            referrerUrl = url.toString();
        }
        String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                urlEncode(text), urlEncode(referrerUrl));

        return new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
    }

    private static String urlEncode(String s) {
        // Null encodes to ""; an encoding failure is rethrown unchecked.
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

}
