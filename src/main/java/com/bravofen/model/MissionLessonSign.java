/*
 * Typed accessors for a stored MissionLessonSign record. Each getter and setter reads or writes
 * one named field of the underlying AVObject, linking a user to a mission lesson with an integer
 * progress value.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("MissionLessonSign")
public class MissionLessonSign extends AVObject {

    public MissionLesson getBelongToMissionLesson() {
        return (MissionLesson) super.getAVObject("belongToMissionLesson");
    }

    public void setBelongToMissionLesson(MissionLesson belongToMissionLesson) {
        super.put("belongToMissionLesson", belongToMissionLesson);
    }

    public int getProgress() {
        return super.getInt("progress");
    }

    public void setProgress(int progress) {
        super.put("progress", progress);
    }

    public MLUser getUser() {
        return (MLUser) super.getAVUser("user");
    }

    public void setUser(MLUser user) {
        super.put("user", user);
    }
}
