package com.bravofen.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Picture taking and cropping for avatars and backgrounds. Results come back to the activity's
 * onActivityResult: 5001 camera (picture at imageUriFromCamera), 5003 crop (at cropImageUri).
 */
public class selectPicUtils {
    public static Uri imageUriFromCamera;
    public static Uri cropImageUri;

    private static File newFile(Activity activity, String prefix) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = activity.getCacheDir();
        dir.mkdirs();
        return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
    }

    /** The address the camera writes file to: from Android 7 a file:// one may not leave the app, so a content:// one. */
    public static Uri cameraUri(Activity activity, File file) {
        return Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(activity, "com.bravofen.fileprovider", file) : Uri.fromFile(file);
    }

    public static void openCameraImage(Activity activity) {
        imageUriFromCamera = cameraUri(activity, newFile(activity, "camera_"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriFromCamera);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, 5001);
    }

    /** Crops uri to aspectX:aspectY, output outputX x outputY pixels, written to cropImageUri. */
    public static void cropBgImage(Activity activity, Uri uri, int aspectX, int aspectY, int outputX, int outputY) {
        cropImageUri = Uri.fromFile(newFile(activity, "crop_"));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, 5003);
    }

    /** The local file behind a file:// or media content:// uri. */
    public static File createFileFromUri(Uri uri, Activity activity) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getString(0) != null) return new File(cursor.getString(0));
                } finally {
                    cursor.close();
                }
            }
        }
        return new File(uri.getPath());
    }
}
