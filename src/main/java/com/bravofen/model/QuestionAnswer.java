/*
 * Typed accessors for a stored answer to a Question: author, content, images, like count, comment
 * count, type and the parent question, each under one AVObject field name.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

import java.util.List;

@AVClassName("QuestionAnswer")
public class QuestionAnswer extends AVObject {

    /**
     * Public key shared with getCommentCount, so code outside this class can name the same field
     * without retyping the string.
     */
    public static final String COMMENT_COUNT = "commentCount";

    public MLUser getUser() {
        return (MLUser) super.getAVUser("user");
    }

    public void setUser(MLUser user) {
        super.put("user", user);
    }

    public String getContent() {
        return super.getString("content");
    }

    public void setContent(String content) {
        super.put("content", content);
    }

    public List<AVFile> getImages() {
        return super.getList("images");
    }

    public void setImages(List<AVFile> images) {
        super.put("images", images);
    }

    public int getLikeCount() {
        return super.getInt("likeCount");
    }

    public void setLikeCount(int likeCount) {
        super.put("likeCount", likeCount);
    }

    /**
     * Read-only here: the comment count has a getter but no setter, unlike likeCount.
     */
    public int getCommentCount() {
        return super.getInt(COMMENT_COUNT);
    }

    public void setType(int type) {
        super.put("type", type);
    }

    public Question getBelongToQuestion() {
        return (Question) super.getAVObject("belongToQuestion");
    }

    public void setBelongToQuestion(Question belongToQuestion) {
        super.put("belongToQuestion", belongToQuestion);
    }
}
