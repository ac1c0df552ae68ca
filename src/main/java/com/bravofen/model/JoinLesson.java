/*
 * Read-only typed wrapper over JoinLesson, linking a user and a company to the lesson the user
 * joined.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("JoinLesson")
public class JoinLesson extends AVObject {

    public Lesson getLesson() {
        return (Lesson) super.getAVObject("lesson");
    }

    public Company getCompany() {
        return (Company) super.getAVObject("company");
    }

    public MLUser getUser() {
        return (MLUser) super.getAVUser("user");
    }
}
