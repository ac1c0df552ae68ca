/*
 * Typed accessors for a comment on a QuestionAnswer: its author, its content and the answer it
 * belongs to.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("QuestionAnswerComment")
public class QuestionAnswerComment extends AVObject {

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

    public void setAnswer(QuestionAnswer answer) {
        // The key is spelled beLongToAnswer, with a capital L, and any query on this link has to
        // use that exact name.
        super.put("beLongToAnswer", answer);
    }
}
