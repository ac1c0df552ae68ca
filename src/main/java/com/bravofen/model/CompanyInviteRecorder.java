/*
 * Typed accessors for one invitation sent to a person to join a Company. It records their name,
 * job title, phone, department names and join status, plus a pointer to a user.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

import java.util.List;

@AVClassName("CompanyInviteRecorder")
public class CompanyInviteRecorder extends AVObject {
    public final static String USER = "user"; // 所属用户

    public final static String COMPANY = "company"; // 所属公司
    public final static String NAME = "name"; // 名字
    public final static String JOB_TITLE = "jobTitle"; // 职位
    public final static String PHONE = "phone"; // 电话
    public final static String DEPARTMENT = "department"; // 部门
    /**
     * A missing join status reads as 0.
     */
    public final static String JOIN_STATUS = "joinStatus"; // 加入状态

    public Company getCompany() {
        return (Company) super.getAVObject(COMPANY);
    }

    /**
     * The parameter is named user, but its value is a Company stored under "company".
     */
    public void setCompany(Company user) {
        super.put(COMPANY, user);
    }

    public String getName() {
        return super.getString(NAME);
    }

    public void setName(String name) {
        super.put(NAME, name);
    }

    /**
     * The getter and setter are named getJob and setJob, while the column key is "jobTitle".
     */
    public String getJob() {
        return super.getString(JOB_TITLE);
    }

    public void setJob(String job) {
        super.put(JOB_TITLE, job);
    }

    /**
     * The phone number can be read here but not written.
     */
    public String getPhone() {
        return super.getString(PHONE);
    }

    public int getJoinStatus() {
        return super.getInt(JOIN_STATUS);
    }

    public void setJoinStatus(int status) {
        super.put(JOIN_STATUS, status);
    }

    /**
     * Department names are stored as plain strings.
     */
    public List<String> getDepartment() {
        return super.getList(DEPARTMENT);
    }

    public void setDepartment(List<String> department) {
        super.put(DEPARTMENT, department);
    }

    public MLUser getUser() {
        return (MLUser) super.getAVUser(USER);
    }

    public void setUser(MLUser user) {
        super.put(USER, user);
    }

}
