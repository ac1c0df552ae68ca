/*
 * Pairs a list of image files with an int position, both fixed by the single constructor. The list
 * reference is kept as passed.
 */
package com.bravofen.model.message;

import com.avos.avoscloud.AVFile;

import java.util.List;

public class MsgImage {

    private List<AVFile> images;
    private int position;

    public MsgImage(List<AVFile> images, int position) {
        this.images = images;
        this.position = position;
    }

    public List<AVFile> getImages() {
        return images;
    }

    public int getPosition() {
        return position;
    }
}
