/*
 * Robolectric tests of the plug-in's device jobs: vibration, toasts and the photo flow. Codes 788
 * and 789 start a camera or a picker activity for a result, then compress the picture that comes
 * back into path/imageName and report that file under the same code. The tests play the other app
 * themselves, either writing the picture to the camera's EXTRA_OUTPUT Uri or handing back a file
 * Uri, and then call onActivityResult.
 */
package com.alvelix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DeviceJobsTest extends PluginTestBase {

    @Test
    public void vibrateAndToast() {
        plugin.invoke(784, "2");
        // An argument of 2 yields a 20 ms vibration.
        assertEquals(20, shadowOf((Vibrator) plugin.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        plugin.invoke(785, "Saved!");
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
    }

    /** A 3000x1000 picture, which the plug-in scales down to 2048 wide. */
    private File bigPicture() throws Exception {
        File picture = new File(plugin.getCacheDir(), "picture.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality of 100 has no effect; what matters is the size, wide
            // enough to be scaled down.
            Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    private void assertCompressed(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(2048, bitmap.getWidth());
        // Scaling 3000x1000 to a width of 2048 keeps the ratio: 1000 * 2048 / 3000 = 682.67, which
        // ends up as 682.
        assertEquals(682, bitmap.getHeight());
    }

    @Test
    public void photoFromAlbumIsCompressedIntoTheGivenFile() throws Exception {
        File folder = new File(plugin.getFilesDir(), "photos");
        // The photos folder does not exist yet, so the result file can only be found after the
        // plug-in creates it.
        plugin.invoke(789, "{\"path\":\"" + folder + "\",\"imageName\":\"album.jpg\"}");
        ShadowActivity.IntentForResult pick = shadowOf(plugin).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // A picker answers with the chosen image's Uri as the data.
        plugin.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bigPicture())));
        File result = new File(folder, "album.jpg");
        assertTrue(unity().contains("789," + result.getAbsolutePath()));
        assertCompressed(result);
    }

    @Test
    public void photoFromCameraIsCompressedIntoTheGivenFile() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "Android/data/" + plugin.getPackageName()).mkdirs();
        File folder = new File(plugin.getFilesDir(), "photos");
        plugin.invoke(788, "{\"path\":\"" + folder + "\",\"imageName\":\"camera.jpg\"}");
        ShadowActivity.IntentForResult camera = shadowOf(plugin).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // This is the same authority ShareFileUtils uses, so the camera is given a content Uri and
        // not a raw file path.
        assertEquals("com.alvelix.plugin.fileprovider", output.getAuthority());
        try (OutputStream out = plugin.getContentResolver().openOutputStream(output)) {
            out.write(java.nio.file.Files.readAllBytes(bigPicture().toPath()));
        }
        // The camera leaves its picture at EXTRA_OUTPUT, so the result has no data Intent.
        plugin.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        File result = new File(folder, "camera.jpg");
        assertTrue(unity().contains("788," + result.getAbsolutePath()));
        assertCompressed(result);
    }

    @Test
    public void photoRequestsReportFailuresUnderTheirOwnCode() throws Exception {
        // An empty path fails at once, and the failure is reported as the code followed by an
        // empty value.
        plugin.invoke(788, "{\"path\":\"\",\"imageName\":\"a.jpg\"}");
        assertTrue(unity().contains("788,"));

        File notAFolder = new File(plugin.getFilesDir(), "file");
        notAFolder.createNewFile();
        // The folder cannot be created under a regular file, so the picker request fails the same
        // way under 789.
        plugin.invoke(789, "{\"path\":\"" + notAFolder + "/sub\",\"imageName\":\"a.jpg\"}");
        assertTrue(unity().contains("789,"));

        plugin.invoke(788, "{\"path\":\"" + plugin.getFilesDir() + "\",\"imageName\":\"a.jpg\"}");
        plugin.onActivityResult(shadowOf(plugin).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        // Two empty 788 reports count both the empty-path failure and the cancelled camera.
        assertEquals(2, java.util.Collections.frequency(unity(), "788,"));
    }
}
