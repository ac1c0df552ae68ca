/*
 * Typed wrapper over Mission: name, description, a string hxGroupId, start and end dates, company,
 * user, image, target and classify tag lists, and int codes and counters. Only name, endTime and
 * company can be written; the rest is read-only.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

import java.util.Date;
import java.util.List;

@AVClassName("Mission")
public class Mission extends AVObject {

    public String getName() {
        return super.getString("name");
    }

    public void setName(String name) {
        super.put("name", name);
    }

    public String getDescription() {
        return super.getString("description");
    }

    /**
     * A plain string id stored with the mission.
     */
    public String getHxGroupId() {
        return super.getString("hxGroupId");
    }

    /**
     * Start and end are Date fields; only the end can be changed here.
     */
    public Date getStartTime() {
        return super.getDate("startTime");
    }

    public Date getEndTime() {
        return super.getDate("endTime");
    }

    public void setEndTime(Date endTime) {
        super.put("endTime", endTime);
    }

    public Company getCompany() {
        return (Company) super.getAVObject("company");
    }

    public void setCompany(Company company) {
        super.put("company", company);
    }

    public MLUser getUser() {
        return (MLUser) super.getAVUser("user");
    }

    public AVFile getImg() {
        return super.getAVFile("img");
    }

    public List<String> getTarget() {
        return super.getList("target");
    }

    public List<String> getClassifyTags() {
        return super.getList("classifyTags");
    }

    public int getType() {
        return super.getInt("type");
    }

    /**
     * isLimit is stored as an int code, not as a boolean.
     */
    public int getIsLimit() {
        return super.getInt("isLimit");
    }

    /**
     * These counters are read from the stored object and are not updated here.
     */
    public int getJoinUserCount() {
        return super.getInt("joinUserCount");
    }

    public int getLessonCount() {
        return super.getInt("lessonCount");
    }

    public int getCompanyPoint() {
        return super.getInt("companyPoint");
    }
}
