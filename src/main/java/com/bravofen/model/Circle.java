/*
 * Typed accessors for one circle post. Besides scalar fields, it manages two list columns, images
 * and likeUsers, through add-unique operations. removeImage edits the list and saves at once. The
 * static type value is held in memory only and is shared by every instance.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

import java.util.List;

@AVClassName("Circle")
public class Circle extends AVObject {

    public static String STATUS = "status"; // 状态
    public static String LIKE_COUNT = "likeCount"; // 喜欢数量
    public static String REPORT_COUNT = "reportCount";
    public static String COMMENT_COUNT = "commentCount"; // 评论数量
    public static String CONTENT = "content"; // 内容
    public static String LIKEUSERS = "likeUsers"; // 喜欢该条内容的用户
    public static String BELONG_TO_LESSON = "belongToLesson"; // 所属课程
    public static String BELONG_TO_COMPANY = "belongToCompany";
    public final static String USER = "user"; // 所属用户
    public final static String IMAGES = "images"; // 图片
    /**
     * Static and never stored: setType on one instance changes the value seen through all of them.
     */
    public static int type ; // 类型

    public int getStatus() {
        return super.getInt(STATUS);
    }

    public void setStatus(int status) {
        super.put(STATUS, status);
    }

    public int getLikeCount() {
        return super.getInt(LIKE_COUNT);
    }

    public void setLikeCount(int likeCount) {
        super.put(LIKE_COUNT, likeCount);
    }

    /**
     * Adds 1 to the like count through the SDK's increment operation; it takes effect when the
     * object is saved.
     */
    public void addLike(){
        super.increment(LIKE_COUNT);
    }

    public int getReportCount() {
        return super.getInt(REPORT_COUNT);
    }

    public void setReportCount(int reportCount) {
        super.put(REPORT_COUNT, reportCount);
    }

    public int getCommentCount() {
        return super.getInt(COMMENT_COUNT);
    }

    public void setCommentCount(int commentCount) {
        super.put(COMMENT_COUNT, commentCount);
    }

    public String getContent() {
        return super.getString(CONTENT);
    }

    public void setContent(String content) {
        super.put(CONTENT, content);
    }

    public MLUser getUser() {
        return (MLUser) super.getAVUser(USER);
    }

    public void setUser(MLUser user) {
        super.put(USER, user);
    }


    public Lesson getBelongToLesson() {
        return (Lesson) super.getAVObject(BELONG_TO_LESSON);
    }

    public void setBelongToLesson(Lesson lesson) {
        super.put(BELONG_TO_LESSON, lesson);
    }

    public Company getBelongToCompany() {
        return (Company) super.getAVObject(BELONG_TO_COMPANY);
    }

    public void setBelongToCompany(Company company) {
        super.put(BELONG_TO_COMPANY, company);
    }

    public List<AVFile> getImages() {
        return super.getList(IMAGES);
    }

    public void setImage(List<AVFile> images) {
        super.put(IMAGES, images);
    }

    /**
     * addAllUnique skips files already in the list, so adding the same file twice keeps one copy.
     */
    public void addImages(List<AVFile> img) {
        addAllUnique(IMAGES, img);
    }

    public static int getType() {
        return type;
    }

    public static void setType(int newType) {
        type = newType;
    }

    /**
     * Removes the image at the given index, clears the column, writes the shortened list back and
     * saves in the background. For example, with images [a, b, c] and position 1 the result is [a,
     * c]. The list must be present and the index in range, or remove() throws.
     */
    public void removeImage(int position){
        List<AVFile> images = getImages();
        images.remove(position);
        remove(IMAGES);
        addAllUnique(IMAGES, images);
        saveInBackground();
    }

    /**
     * Like getImages, this returns the stored list as-is, or null when the column is absent.
     */
    public List<MLUser> getLikeUsers(){
        return super.getList(LIKEUSERS);
    }

    /**
     * A user already in likeUsers is not added again.
     */
    public void addLikeUser(MLUser user) {
        addUnique(LIKEUSERS, user);
    }



}
