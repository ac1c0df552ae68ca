/*
 * Picasso transformation that rounds the corners of each loaded bitmap and returns the rounded
 * copy in place of the input.
 */
package com.bravofen.ease.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;
import com.bravofen.util.PhotoUtil;

public class PicassoSquare implements Transformation {

    private String imagename;
    private String username;

    public PicassoSquare() {
    }

    public PicassoSquare(String username, String imagename) {

        // Keeps only the text after the last slash, so "a/b/c.png" becomes "c.png"; a name with no
        // slash is kept whole.
        this.imagename = imagename.split("/")[imagename.split("/").length - 1];
        this.username = username;
    }

    @Override
    @SuppressLint("SdCardPath")
    public Bitmap transform(Bitmap bitmap) {

        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());

        Bitmap bt = null;

        // The radius is one twelfth of the width with integer division, so a 600-pixel-wide bitmap
        // gets a 50-pixel radius.
        bt = PhotoUtil.toRoundCorner(bitmap, bitmap.getWidth() / 12);

        // Picasso requires the source to be recycled when a different bitmap is returned, and left
        // alone when the same one comes back.
        if (bt != bitmap) {

            bitmap.recycle();
            bitmap = bt;
        }

        return bitmap;
    }

    @Override
    public String key() {
        return "square()";
    }
}
