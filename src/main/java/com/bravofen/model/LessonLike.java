/*
 * Typed wrapper over LessonLike, which records a like on a lesson. The key constants serve
 * queries.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("LessonLike")
public class LessonLike extends AVObject {

    /**
     * "user" and "belongToUser" are separate fields: setUser writes the first and getBelongToUser
     * reads the second.
     */
    public static final String LESSON = "lesson";
    public static final String BELONG_TO_USER = "belongToUser";
    public static final String USER = "user";

    public Lesson getLesson() {
        return (Lesson) super.getAVObject(LESSON);
    }

    public void setLesson(Lesson lesson) {
        super.put(LESSON, lesson);
    }

    public void setUser(MLUser user) {
        super.put(USER, user);
    }

    public MLUser getBelongToUser() {
        return (MLUser) super.getAVUser(BELONG_TO_USER);
    }
}
