/*
 * Typed wrapper over Group: name, info, type, founder, company, a string hxGroupId and a numeric
 * groupId. Each accessor reads or writes one named field, and the key constants serve queries.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("Group")
public class Group extends AVObject {

    /**
     * The founder is stored under the key "creator", so queries must use this constant rather than
     * the word founder.
     */
    public static final String FOUNDER = "creator";
    /**
     * The string hxGroupId is a separate field from the numeric groupId below.
     */
    public static final String HX_GROUPID = "hxGroupId";
    public static final String GROUPID = "groupId";
    public static final String TYPE = "type";

    public String getName() {
        return super.getString("name");
    }

    public void setName(String name) {
        super.put("name", name);
    }

    public String getInfo() {
        return super.getString("info");
    }

    public void setInfo(String info) {
        super.put("info", info);
    }

    public String getHXGroupId() {
        return super.getString(HX_GROUPID);
    }

    public void setHXGroupId(String hxGroupId) {
        super.put(HX_GROUPID, hxGroupId);
    }

    public void setType(int type) {
        super.put(TYPE, type);
    }

    public void setFounder(MLUser founder) {
        super.put(FOUNDER, founder);
    }

    public Company getCompany() {
        return (Company) super.getAVObject("company");
    }

    public void setCompany(Company company) {
        super.put("company", company);
    }

    /**
     * Read with getLong, so the field is handled as a long number, not as a string.
     */
    public long getGroupId() {
        return super.getLong(GROUPID);
    }

    public void setGroupId(long groupId) {
        super.put(GROUPID, groupId);
    }
}
