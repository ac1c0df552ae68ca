/*
 * Typed accessors over an "Article" row. Each getter and setter reads or writes one column whose
 * name comes from the static keys.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

@AVClassName("Article")
public class Article extends AVObject {

    /**
     * Some keys differ from their constant names: ADDRESS is stored as "addr" and AUTHOR as
     * "user". Queries must use the key values, not the constant names.
     */
    public static String STATUS = "status";
    public static String TYPE = "type";
    public static String TITLE = "title";
    public static String ADDRESS = "addr";
    public static String IMG = "img";
    public static String INTRO = "intro";
    public static String TOPIC = "topic";
    public static String AUTHOR = "user";
    public static String LIKECOUNT = "likeCount";
    public static String SHARECOUNT = "shareCount";
    public static String COMMENTCOUNT = "commentCount";
    public static String READCOUNT = "readCount";
    public static String PUBLISHTIME = "publishTime";

    /**
     * The int getters read through getInt, so a missing column gives 0 rather than null.
     */
    public int getStatus() {
        return super.getInt(STATUS);
    }

    public void setStatus(int status) {
        super.put(STATUS, status);
    }

    public int getType() {
        return super.getInt(TYPE);
    }

    public void setType(int type) {
        super.put(TYPE, type);
    }

    public String getTitle() {
        return super.getString(TITLE);
    }

    public void setTitle(String title) {
         super.put(TITLE, title);
    }

    public String getAddress() {
        return super.getString(ADDRESS);
    }

    public AVFile getImg() {
        return super.getAVFile(IMG);
    }

    /**
     * Returns the image file's URL, or null when the row has no image.
     */
    public String getImgUrl() {
        AVFile image = getImg();
        if (image != null) {
            return image.getUrl();
        }
        return null;
    }

    public void setImg(AVFile avFile){
        super.put(IMG, avFile);
    }

    public String getIntro() {
        return super.getString(INTRO);
    }

    /**
     * The cast succeeds only if the SDK built the pointed-to object as an MLTopic; any other
     * subclass throws ClassCastException here.
     */
    public MLTopic getTopic() {
        return (MLTopic) super.getAVObject(TOPIC);
    }

    /**
     * The author is read from the "user" column and cast in the same way as the topic.
     */
    public MLUser getAuthor() {
        return (MLUser) super.getAVObject(AUTHOR);
    }

    public void setAuthor(MLUser user){
        super.put(AUTHOR, user);
    }

    public int getLikeCount() {
        return super.getInt(LIKECOUNT);
    }

    public void setLikeCount(int likeCount) {
        super.put(LIKECOUNT, likeCount);
    }

    public int getShareCount() {
        return super.getInt(SHARECOUNT);
    }

    public void setShareCount(int shareCount){
        super.put(SHARECOUNT, shareCount);
    }

    public int getCommentCount() {
        return super.getInt(COMMENTCOUNT);
    }

    public void setCommentCount(int commentCount) {
        super.put(COMMENTCOUNT, commentCount);
    }

    /**
     * The read count can be read here but not written.
     */
    public int getReadCount() {
        return super.getInt(READCOUNT);
    }
}
