/*
 * Drives the plugin's social job codes through invoke and checks what each one does. Most codes
 * are checked through the intent it starts, read with nextStarted. The follow codes are checked
 * instead through the game message from unity() and a saved preference, and those reports come
 * only after the test pauses and resumes the controller. Payloads are JSON strings, except for the
 * link codes, which take the raw URL. Some codes are expected to start nothing when a value they
 * need is missing.
 */
package com.alvelix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;

import java.io.File;

public class SocialJobsTest extends PluginTestBase {
    /**
     * Store page for this package; 516 and 515 append it to the share text, and 517 opens it.
     */
    private static final String APP_URL = "https://play.google.com/store/apps/details?id=com.alvelix.plugin";

    @Test
    public void followPagesReportOnResume() throws Exception {
        init("{}", null);
        plugin.invoke(512, "");
        assertEquals(Uri.parse("fb://page/alvelixgames"), nextStarted().getData());
        // Resuming right after the page opened is expected to report 512 as not followed.
        controller.pause().resume();
        assertTrue(unity().contains("512,false"));

        plugin.invoke(513, "");
        assertEquals(Uri.parse("twitter://alvelixgames"), nextStarted().getData());
        // Unlike the 512 steps, 2.1 seconds pass before the resume, and the report and the stored
        // status below are then expected to show the follow.
        Thread.sleep(2100);
        controller.pause().resume();
        assertTrue(unity().contains("513,true"));
        assertEquals(1, prefs().getInt("USER_I_STATUS_TW_FOLLOW", 0));
    }

    @Test
    public void shareOpensTheChooserWithTextAndImage() throws Exception {
        File image = new File(plugin.getFilesDir(), "shot.png");
        image.createNewFile();
        // The url field is joined to text with one space, giving "Beat me at level 5" in place of
        // the store link, and the image path is attached as a content URI from the app's file
        // provider.
        plugin.invoke(514, "{\"text\":\"Beat me\",\"img\":\"" + image + "\",\"url\":\"at level 5\"}");
        // The started intent is a chooser that wraps the actual ACTION_SEND intent in
        // EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Beat me at level 5", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri attached = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.alvelix.plugin.fileprovider", attached.getAuthority());
        // Opening the URI shows the provider can serve the file just created, not only name it.
        assertTrue(plugin.getContentResolver().openInputStream(attached) != null);

        // With only a text, 516 appends the store link after a space and sends plain text.
        plugin.invoke(516, "{\"text\":\"Beat me\"}");
        share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Beat me " + APP_URL, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", share.getType());

        // 516 needs a text
        plugin.invoke(516, "{\"img\":\"" + image + "\"}");
        assertNull(nextStarted());
    }

    @Test
    public void twitterShareUsesTheAppWhenInstalledElseTheWeb() {
        // With no app registered for image sends, 515 opens the web tweet page. Text and store
        // link are joined by a space, which encodes as +, the link goes through Uri.encode, and
        // url is left empty.
        plugin.invoke(515, "{\"text\":\"hi\"}");
        assertEquals("https://twitter.com/intent/tweet?text=hi+" + Uri.encode(APP_URL) + "&url=",
                nextStarted().getDataString());

        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.composer.ComposerActivity";
        // Registering this resolver for image/jpeg sends is what makes the Twitter app available
        // to 515.
        shadowOf(plugin.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), twitter);
        plugin.invoke(515, "{\"text\":\"hi\",\"img\":\"file:///sdcard/shot.png\"}");
        Intent tweet = nextStarted();
        assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
        assertEquals("hi " + APP_URL, tweet.getStringExtra(Intent.EXTRA_TEXT));
        // The img value is attached as given, parsed to a Uri, rather than through the file
        // provider as 514 does.
        assertEquals(Uri.parse("file:///sdcard/shot.png"), tweet.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rateReviewAndMail() {
        plugin.invoke(517, "");
        assertEquals(Uri.parse(APP_URL), nextStarted().getData());
        plugin.invoke(518, "");
        // 518 answers with a game message rather than an intent, and true is expected at once,
        // with no wait.
        assertTrue(unity().contains("518,true"));

        plugin.invoke(519, "{\"email\":\"a@b.example\",\"copyTo\":\"c@b.example\",\"title\":\"Bug\",\"text\":\"It broke\"}");
        Intent mail = nextStarted();
        assertEquals(Uri.parse("mailto:a@b.example"), mail.getData());
        assertEquals("c@b.example", mail.getStringExtra(Intent.EXTRA_CC));
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));

        // An empty payload falls back to the support address; only the subject's prefix is
        // checked.
        plugin.invoke(519, "");
        mail = nextStarted();
        assertEquals(Uri.parse("mailto:support@alvelix.example"), mail.getData());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Alvelix 1.0 - "));
    }

    @Test
    public void linksOpenInTheBrowser() {
        plugin.invoke(520, "https://alvelix.example/news");
        assertEquals(Uri.parse("https://alvelix.example/news"), nextStarted().getData());
        plugin.invoke(521, "alvelix://news");
        assertEquals(Uri.parse("alvelix://news"), nextStarted().getData());
        // 529 needs no payload and opens a fixed terms page.
        plugin.invoke(529, "");
        assertEquals(Uri.parse("https://alvelix.example/terms"), nextStarted().getData());
        // An empty URL is expected to start no intent.
        plugin.invoke(520, "");
        assertNull(nextStarted());
    }
}
