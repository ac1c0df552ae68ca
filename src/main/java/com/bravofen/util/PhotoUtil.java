/*
 * Provides shared Universal Image Loader display options, all cached in memory and on disk,
 * honouring EXIF orientation and decoding to RGB_565. It also shrinks local pictures before saving
 * them as JPEG. compress first reads only the image bounds, picks a power-of-two sample size from
 * them, then decodes and writes the picture.
 */
package com.bravofen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image loader options and local picture compression.
 */
public class PhotoUtil {
    public static DisplayImageOptions normalImageOptions = builder().build();
    public static DisplayImageOptions avatarImageOptions = builder().build();
    public static DisplayImageOptions bgImageOptions = builder().build();
    public static DisplayImageOptions squareImageOptions = builder().build();
    public static DisplayImageOptions splashImageOptions = builder().build();
    public static DisplayImageOptions bigImageOptions = builder().imageScaleType(ImageScaleType.NONE_SAFE).build();
    public static DisplayImageOptions squareRoundImageOptions = builder().displayer(new RoundedBitmapDisplayer(12)).build();

    /**
     * RGB_565 uses half the memory per pixel of ARGB_8888 but has no alpha channel, so transparent
     * areas are not kept.
     */
    private static DisplayImageOptions.Builder builder() {
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565);
    }

    /** Avatar/background: longest side at most 800 px, JPEG quality 80. */
    public static void compressImage(String srcPath, String dstPath) {
        compress(srcPath, dstPath, 800, 80);
    }

    /** Circle post picture: longest side at most 1280 px, JPEG quality 70. */
    public static void compressCircleImage(String srcPath, String dstPath) {
        compress(srcPath, dstPath, 1280, 70);
    }

    private static void compress(String srcPath, String dstPath, int maxSide, int quality) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, opts);
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / sample > maxSide) sample *= 2;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
        // Null when the file is not a decodable image; nothing is written then.
        if (bitmap == null) return;
        try (FileOutputStream out = new FileOutputStream(dstPath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A copy of bitmap with corners of the given radius. */
    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The rounded rectangle drawn first acts as the mask. SRC_IN then keeps the bitmap's
        // pixels only where that mask is opaque, leaving the corners transparent.
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
