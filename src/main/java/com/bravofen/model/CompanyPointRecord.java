/*
 * Typed wrapper over the server class CompanyPointRecord, which holds a points entry with content,
 * detail and an int point value tied to a user. Each accessor reads or writes one named field on
 * the underlying AVObject.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("CompanyPointRecord")
public class CompanyPointRecord extends AVObject {

    /**
     * The user can only be written here; no getter reads it back.
     */
    public void setUser(MLUser user) {
        super.put("user", user);
    }

    public String getContent() {
        return super.getString("content");
    }

    public void setContent(String content) {
        super.put("content", content);
    }

    public String getDetail() {
        return super.getString("detail");
    }

    public void setDetail(String detail) {
        super.put("detail", detail);
    }

    public int getPoint() {
        return super.getInt("point");
    }

    public void setPoint(int point) {
        super.put("point", point);
    }
}
