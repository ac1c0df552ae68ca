/*
 * Typed accessors for one comment on a Circle: the circle, the text and the author.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("CircleComment")
public class CircleComment extends AVObject {

    /**
     * The column name is spelled "beLongToCircle" with a capital L, and queries must use this
     * exact key.
     */
    public final static String BELONG_TO_CIRCLE = "beLongToCircle";// 所属Circle
    public final static String USER = "user"; // 所属用户
    public final static String CONTENT = "content";//内容

    public Circle getCircle() {
        return (Circle) super.getAVObject(BELONG_TO_CIRCLE);
    }

    public void setCircle(Circle circle) {
        super.put(BELONG_TO_CIRCLE, circle);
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

}
