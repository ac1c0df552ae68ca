/*
 * Media record pointing to an article, a lesson and its owning user, with a status, a type, an
 * address and counters for likes, shares, comments and reads. Getters read through the AVObject
 * base; only status, type, article, lesson, owner, like count and address can be set here, while
 * the share, comment and read counters and the publish time are read-only.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

import java.util.Date;

@AVClassName("Media")
public class Media extends AVObject {
    public static String STATUS = "status";
    public static String TYPE = "type";
    public static String ADDRESS = "addr";
    /**
     * Key for the article pointer used by getArticle and setArticle.
     */
    public static String ATTICLE = "article";
    public static String LESSON ="lesson";
    public static String BELONG_TO_USER = "user";
    public static String LIKECOUNT="likeCount";
    public static String SHARECOUNT ="shareCount";
    public static String COMMENTCOUNT = "commentCount";
    public static String READCOUNT ="readCount";
    public static String PUBLISHTIME="publishTime";

    public Date getPublishTime(){
        return super.getDate(PUBLISHTIME);
    }

    public int getStatus() {
        return super.getInt(STATUS);
    }

    public void setStatus(int status) {
        super.put(STATUS, status);
    }
    public int getType(){
        return super.getInt(TYPE);
    }
    public void setType(int type){
        super.put(TYPE,type);
    }

    public Article getArticle(){
        return (Article) super.getAVObject(ATTICLE);
    }

    public void setArticle(Article article){
        super.put(ATTICLE,article);
    }

    public Lesson getLesson(){return (Lesson) super.getAVObject(LESSON);}

    public void setLesson(Lesson lesson){super.put(LESSON,lesson);}

    public MLUser getBelongToUser(){
        // Reads the owner with getAVObject rather than getAVUser and casts it to MLUser.
        return (MLUser) super.getAVObject(BELONG_TO_USER);
    }

    public void setBelongToUser(MLUser user){
        super.put(BELONG_TO_USER,user);
    }

    public int getLikeCount(){
        return super.getInt(LIKECOUNT);
    }

    public void setLikeCount(int likeCount){
        super.put(LIKECOUNT,likeCount);
    }

    public int getShareCount(){
      return super.getInt(SHARECOUNT);
    }

    public int getCommentCount(){return super.getInt(COMMENTCOUNT);}

    public int getReadCount(){return super.getInt(READCOUNT);}

    public String getAddress(){return super.getString(ADDRESS);}

    /**
     * Takes an int but stores its decimal string form, so setAddress(42) writes "42" and
     * getAddress returns "42".
     */
    public void setAddress(int address){super.put(ADDRESS,String.valueOf(address));}


}
