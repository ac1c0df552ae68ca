/*
 * Plain in-memory holder describing a recorded video: file path, MD5 string, image URL, title,
 * size as a double and a date as a long. It has no persistence of its own.
 */
package com.bravofen.model;

public class RecordVideo {

    private String path;
    private String md5;
    private String imgUrl;
    private String title;
    private double size;
    private long date;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * No setter and no constructor assigns imgUrl, so within this class it stays null.
     */
    public String getImgUrl() {
        return imgUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
