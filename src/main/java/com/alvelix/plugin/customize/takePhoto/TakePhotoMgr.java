/*
 * Drives a camera-or-gallery photo flow that ends with a JPEG image written to a caller-chosen
 * file, cropped to a square when a cropper app exists. The file's path is sent through EventSystem
 * under code 788 for the camera or 789 for the gallery, with an empty string on cancel or failure.
 * takePhoto and choicePicFromAlbum set pluginCode and mCropFile and launch an activity. The host
 * must then pass the result to onActivityResult, which hands the image to the cropper via
 * startPhotoZoom and, when the crop returns, recompresses mCropFile in place and reports it. These
 * fields are per instance, so only the latest request's code and target are kept.
 */
package com.alvelix.plugin.customize.takePhoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.alvelix.plugin.PluginMgr;
import com.alvelix.plugin.context.DexApplication;
import com.alvelix.plugin.system.EventSystem;
import com.alvelix.plugin.utility.ShareFileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class TakePhotoMgr {
    private static TakePhotoMgr instance = null;

    public static TakePhotoMgr getInstance() {
        if (instance == null) {
            instance = new TakePhotoMgr();
        }
        return instance;
    }

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the host
     * must forward results carrying these codes.
     */
    static final int CAMERA_REQUEST_CODE = 0x00000065;      //拍照请求码
    static final int REQUEST_ALBUM = 0x00000066;  //相册请求码
    static final int REQUEST_CODE_CAPTURE_CROP = 0x00000067;//截取图片请求码

    /**
     * 快速压缩
     * sizeCompress 壓縮大小
     * qualityCompress 壓縮畫質
     *
     * @param image Bitmap
     */
    public static void qualityCompress(Bitmap image, File f) {

        // Images with either side of 2048 or more are first scaled so the longer side is 2048,
        // e.g. 4000x3000 becomes 2048x1536; smaller ones keep their size.
        if (image.getWidth() >= 2048 || image.getHeight() >= 2048) {
            image = sizeCompress(image, 2048);
        }

        // The whole JPEG is encoded in memory before the target file is opened, so the file is
        // only truncated once encoding has finished.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 20 on the 0 to 100 scale. A write failure is thrown to the caller, which then
        // reports an empty result instead of the file path.
        image.compress(Bitmap.CompressFormat.JPEG, 20, baos);

        // The target may be the same file the bitmap was decoded from; it is overwritten in place.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(baos.toByteArray());
            fos.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap whose longer side equals size, keeping the aspect ratio with
     * integer division. Square images become size x size, and images smaller than size are scaled
     * up.
     */
    public static Bitmap sizeCompress(Bitmap image, int size) {

        int w = image.getWidth();
        int h = image.getHeight();
        int w2 = size;
        int h2 = size;
        if (w > h) {
            h2 = size * h / w;
        } else if (h > w) {
            w2 = size * w / h;
        }

        // Integer division can round the shorter side to zero for very thin images, e.g. 3000x1
        // with size 2048 gives 2048*1/3000 = 0, and then the original bitmap is returned
        // unchanged.
        if (w2 <= 0 || h2 <= 0) {
            return image;
        } else {
            Bitmap result = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Rect rect = new Rect(0, 0, w2, h2);
            // A null source rect draws the whole image, stretched into the destination rect.
            canvas.drawBitmap(image, null, rect, null);
            return result;
        }
    }

    /**
     * Returns null when the URI can't be opened or decoded; a null result makes the following
     * qualityCompress call throw when it reads the width.
     */
    private Bitmap getBitmapFromUri(Context context, Uri uri) {
        Bitmap image = null;
        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
        } catch (FileNotFoundException ee) {
            ee.printStackTrace();
        } catch (IOException eee) {
            eee.printStackTrace();
        }
        return image;
    }

    /**
     * Field initialisers run on the first getInstance call, so DexApplication.instance must
     * already be set by then.
     */
    String packageName = DexApplication.instance.getPackageName();

    /**
     * The camera output and the default crop target live under the app's folder in external
     * storage. mCropFile is replaced by each takePhoto or choicePicFromAlbum call, while
     * mCameraFile stays fixed.
     */
    String path = Environment.getExternalStorageDirectory() + "/Android/data/" + packageName;
    File mCameraFile = new File(path, "IMAGE_FILE_NAME.jpg");
    File mCropFile = new File(path, "PHOTO_FILE_NAME.jpg");
    /**
     * Stays -1 until a request starts, then holds 788 or 789, the code used for every result event
     * of that request.
     */
    private int pluginCode = -1;

    /**
     * Each case acts only on RESULT_CANCELED and RESULT_OK. Any other result code falls through
     * into the later cases, which test the same code, so nothing is reported.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CAMERA_REQUEST_CODE:   //调用相机后返回
                if (resultCode == Activity.RESULT_CANCELED) {
                    EventSystem.getInstance().onReceiveEvent(pluginCode, "");
                    break;
                } else if (resultCode == Activity.RESULT_OK) {
                    Uri uri = null;
                    // From N, a file URI in an intent throws FileUriExposedException for apps
                    // targeting N or later. The camera file is therefore shared through the
                    // package-named FileProvider authority, matching the URI handed to the camera
                    // in takePhoto.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(PluginMgr.getInstance(), packageName + ".fileprovider", mCameraFile);
                        try {
                            // Any exception while launching the cropper, including one from a null
                            // bitmap on the fallback path, is reported as an empty result.
                            startPhotoZoom(uri);
                        } catch (Exception eee) {
                            EventSystem.getInstance().onReceiveEvent(pluginCode, "");
                        }
                    } else {
                        uri = Uri.fromFile(mCameraFile);
                        try {
                            startPhotoZoom(uri);
                        } catch (Exception eee) {
                            EventSystem.getInstance().onReceiveEvent(pluginCode, "");
                        }
                    }

                    break;
                }
            case REQUEST_CODE_CAPTURE_CROP:   //裁剪后返回
                if (resultCode == Activity.RESULT_CANCELED) {
                    EventSystem.getInstance().onReceiveEvent(pluginCode, "");
                    break;
                } else if (resultCode == Activity.RESULT_OK) {
                    // A crop result that arrives with no request started leaves pluginCode at -1
                    // and reports nothing.
                    if (pluginCode != -1) {
                        try {
                            // The cropper wrote its output to mCropFile. It is decoded,
                            // recompressed at quality 20 over the same file, and that path is
                            // sent.
                            Bitmap image = BitmapFactory.decodeFile(mCropFile.getAbsolutePath());
                            qualityCompress(image, mCropFile);
                            EventSystem.getInstance().onReceiveEvent(pluginCode, mCropFile.getAbsolutePath());
                            Log.d("TTTTTTTTTTTTTT", " ========= mCropFile " + mCropFile.getAbsolutePath() + "  " + mCropFile.exists());

                        } catch (Exception eee) {
                            EventSystem.getInstance().onReceiveEvent(pluginCode, "");
                        }
                    }
                    break;
                }
            case REQUEST_ALBUM:
                if (resultCode == Activity.RESULT_CANCELED) {
                    EventSystem.getInstance().onReceiveEvent(pluginCode, "");
                    break;
                } else if (resultCode == Activity.RESULT_OK) {
                    // The picked image's content URI goes to the cropper; a null URI makes
                    // startPhotoZoom return without sending any event.
                    Uri uri = data.getData();
                    try {
                        startPhotoZoom(uri);
                    } catch (Exception eee) {
                        EventSystem.getInstance().onReceiveEvent(pluginCode, "");
                    }
                    break;
                }
        }
    }

    /**
     * 剪切图片函数
     *
     * @param uri
     */
    private void startPhotoZoom(Uri uri) {
        if (uri == null) {
            Log.e("error", "The uri is not exist.");
            return;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Every activity that can handle the crop action gets read and write access to the source
        // URI, so it can open a FileProvider or gallery content URI.
        List<ResolveInfo> resInfoList = PluginMgr.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            PluginMgr.getInstance().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Both branches tell the cropper to write to a plain file URI of mCropFile; from N the
        // intent also carries the read-grant flag for its data URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri cropUri = Uri.fromFile(mCropFile);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCropFile));
        }
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1); // 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("noFaceDetection", false);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // With return-data false, the cropper saves to EXTRA_OUTPUT instead of putting a bitmap in
        // the result, which is why the crop case reads mCropFile. The 1:1 aspect extras request a
        // square crop.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // With no cropper installed, the captured or picked image is decoded directly and
        // compressed uncropped into mCropFile. Its path is then reported at once, without a second
        // activity.
        if (intent.resolveActivity(PluginMgr.getInstance().getPackageManager()) != null) {
            PluginMgr.getInstance().startActivityForResult(intent, REQUEST_CODE_CAPTURE_CROP);
        } else {
            Bitmap image = getBitmapFromUri(PluginMgr.getInstance(), uri);
            qualityCompress(image, mCropFile);
            EventSystem.getInstance().onReceiveEvent(pluginCode, mCropFile.getAbsolutePath());
        }

    }

    /**
     * Both arguments name the final output: path is the folder, created when missing, and fileName
     * is the image inside it. On an empty argument or a failed mkdirs, a toast shows and 788 is
     * sent with an empty string before pluginCode is touched.
     */
    public void takePhoto(String path, String fileName) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(fileName)) {
            ShareFileUtils.showToast(PluginMgr.getInstance(), "保存路径没传");
            EventSystem.getInstance().onReceiveEvent(788, "");
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                ShareFileUtils.showToast(PluginMgr.getInstance(), "路径格式有错");
                EventSystem.getInstance().onReceiveEvent(788, "");
                return;
            }
        }
        // Set only after validation, so the earlier failures don't change the code used by a
        // pending request.
        pluginCode = 788;
        mCropFile = new File(path, fileName);

        // The camera always writes to the fixed mCameraFile; only the later crop or fallback
        // writes to mCropFile.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(PluginMgr.getInstance(), packageName + ".fileprovider", mCameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCameraFile));
        }
        // Without a host activity, the request ends at once with an empty result.
        if (PluginMgr.getInstance() != null) {
            PluginMgr.getInstance().startActivityForResult(intent, TakePhotoMgr.CAMERA_REQUEST_CODE);
        } else {
            EventSystem.getInstance().onReceiveEvent(pluginCode, "");
        }
    }

    /**
     * Same checks and target setup as takePhoto, but results go out under 789 and a gallery pick
     * starts instead of the camera.
     */
    public void choicePicFromAlbum(String path, String fileName) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(fileName)) {
            ShareFileUtils.showToast(PluginMgr.getInstance(), "保存路径没传");
            EventSystem.getInstance().onReceiveEvent(789, "");
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                ShareFileUtils.showToast(PluginMgr.getInstance(), "路径格式有错");
                EventSystem.getInstance().onReceiveEvent(789, "");
                return;
            }
        }
        pluginCode = 789;

        mCropFile = new File(path, fileName);

        // Picks from the shared external images collection; the result comes back as a content URI
        // under REQUEST_ALBUM.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        if (PluginMgr.getInstance() != null) {
            PluginMgr.getInstance().startActivityForResult(intent, TakePhotoMgr.REQUEST_ALBUM);
        } else {
            EventSystem.getInstance().onReceiveEvent(pluginCode, "");
        }
    }
}
