/*
 * Typed view of a user's folder object: a writable name and a read-only list of Lesson objects
 * stored under the lessons field.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

import java.util.List;

@AVClassName("UserFolder")
public class UserFolder extends AVObject {

    public String getName() {
        return super.getString("name");
    }

    public void setName(String name) {
        super.put("name", name);
    }

    public List<Lesson> getLessons() {
        return super.getList("lessons");
    }
}
