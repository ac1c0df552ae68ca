/*
 * Typed accessors for a stored Question: its content text, attached image files, author, owning
 * lesson and answer count, each mapped to one AVObject field. The type and the lesson can be
 * written but have no getter here.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

import java.util.List;

@AVClassName("Question")
public class Question extends AVObject {

    public void setType(int type) {
        super.put("type", type);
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

    public MLUser getUser() {
        return (MLUser) super.getAVUser("user");
    }

    public void setUser(MLUser user) {
        super.put("user", user);
    }

    public void setBelongToLesson(Lesson belongToLesson) {
        super.put("belongToLesson", belongToLesson);
    }

    /**
     * Only read in this class; nothing here writes answerCount.
     */
    public int getAnswerCount() {
        return super.getInt("answerCount");
    }
}
