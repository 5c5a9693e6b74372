/*
 * Shows a short toast, or opens the system share chooser for one ACTION_SEND intent. The intent
 * starts as plain text and becomes an image share only when the path names a file that can be
 * read.
 */
package com.alvelix.plugin.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

public class ShareFileUtils {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the share chooser with the text, and with the image attached through the project's
     * FileProvider when image names a readable file.
     */
    public static void shareImage(Context context, String image, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        // An empty or null path gives no file, so the share stays plain text.
        File file = TextUtils.isEmpty(image) ? null : new File(image);
        if (file != null && file.canRead()) {
            // The authority is the package name plus .fileprovider, and it must match a declared
            // FileProvider or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        context.startActivity(Intent.createChooser(intent, null));
    }
}
