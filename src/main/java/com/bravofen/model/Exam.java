/*
 * Read-only typed wrapper over Exam: a name and three int codes for type, exam status and publish
 * status.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("Exam")
public class Exam extends AVObject {

    public String getName() {
        return super.getString("name");
    }

    public int getType() {
        return super.getInt("type");
    }

    public int getExamStatus() {
        return super.getInt("examStatus");
    }

    public int getPublishStatus() {
        return super.getInt("publishStatus");
    }
}
