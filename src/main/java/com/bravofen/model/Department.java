/*
 * Typed wrapper over Department: a name, the owning company key, a sequence key, and an optional
 * parent department.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("Department")
public class Department extends AVObject {

    /**
     * Lower-case constants that hold the field keys used in queries.
     */
    public static final String belongToCompany = "belongToCompany";
    public static final String sequence = "sequence";

    public String getName() {
        return super.getString("name");
    }

    public void setName(String name) {
        super.put("name", name);
    }

    /**
     * Parent department, so departments can nest.
     */
    public Department getBelongToDepartment() {
        return (Department) super.getAVObject("belongToDepartment");
    }
}
