/*
 * Typed accessors for one request to join a group or company. It holds a status code, a remark,
 * the applicant's real name and job title, and three user pointers. It also holds the target Group
 * or Company and a list of Department rows.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

import java.util.List;

@AVClassName("CompanyApply")
public class CompanyApply extends AVObject {
    public static String STATUS = "status"; // 状态
    public static String REMARK = "remark";
    /**
     * Three separate user pointers: the one who applies, the one who receives the request, and the
     * one who handles it.
     */
    public static String APPLIER = "applier";
    public static String RECEIVER = "receiver";
    public static String HANDLER = "handler";
    public static String APPLY_GROUP = "applyGroup";
    public static String APPLY_COMPANY = "applyCompany";
    public static String DEPARTMENT = "department";
    public static String REAL_NAME = "realName"; // 真实名字
    public static String JOB_TITLE = "jobTitle"; // 职位

    /**
     * A missing status reads as 0.
     */
    public int getStatus() {
        return super.getInt(STATUS);
    }

    public void setStatus(int status) {
        super.put(STATUS, status);
    }

    public String getRemark() {
        return super.getString(REMARK);
    }

    public void setRemark(String remark) {
        super.put(REMARK, remark);
    }

    public String getRealName() {
        return super.getString(REAL_NAME);
    }

    public void setRealName(String realName) {
        super.put(REAL_NAME, realName);
    }

    public String getJobTitle() { return super.getString(JOB_TITLE); }

    public void setJobTitle(String jobTitle) {
        super. put(JOB_TITLE, jobTitle);
    }

    public MLUser getApplier() {
        return (MLUser) super.getAVUser(APPLIER);
    }

    public void setApplier(MLUser applier) {
        super.put(APPLIER, applier);
    }

    public MLUser getReceiver() {
        return (MLUser) super.getAVUser(RECEIVER);
    }

    public void setReceiver(MLUser receiver) {
        super.put(RECEIVER, receiver);
    }

    public MLUser getHandler() {
        return (MLUser) super.getAVUser(HANDLER);
    }

    public void setHandler(MLUser handler) {
        super.put(HANDLER, handler);
    }

    public Group getApplyGroup() {
        return (Group) super.getAVObject(APPLY_GROUP);
    }

    public void setApplyGroup(Group applyGroup) {
        super.put(APPLY_GROUP, applyGroup);
    }

    public Company getApplyCompany() {
        return (Company) super.getAVObject(APPLY_COMPANY);
    }

    /**
     * The parameter is named applyGroup, but its value is stored under "applyCompany".
     */
    public void setApplyCompany(Company applyGroup) {
        super.put(APPLY_COMPANY, applyGroup);
    }

    /**
     * A list of Department objects is stored here, whereas CompanyInviteRecorder stores department
     * names as strings.
     */
    public void setDepartment(List<Department> department) {
        super.put(DEPARTMENT, department);
    }

    public List<Department> getDepartment() {
        return super.getList(DEPARTMENT);
    }
}
