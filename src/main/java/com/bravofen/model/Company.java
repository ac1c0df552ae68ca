/*
 * Typed accessors for one company row. It adds a derived staff-size grade, an avatar thumbnail URL
 * and a readable toString. Several keys differ from their constant names: AVATAR is stored as
 * "img" and INFO as "intro".
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

import java.util.Date;

@AVClassName("Company")
public class Company extends AVObject {

    /**
     * The company id is an int column, while the group id is stored as a string.
     */
    public static String COMID = "companyId"; // 公司ID
    public static String GROUPID = "groupId"; // 集团ID
    public static String COMPANY_NAME = "companyName"; // 公司名字
    public static String INDUSTRY = "industry"; // 公司行业
    public static String FOUNDER = "founder"; // 创始人
    public static String STAFF_COUNT = "staffCount"; // 员工数量
    public static String SERVER_TIME = "serverTime"; // 服务时间
    public static String AVATAR = "img"; // 公司头像
    public static String INFO = "intro"; // 公司信息
    /**
     * Authentication is stored as an int flag, not a boolean.
     */
    public static String IS_AUTHENTICATE = "isAuthenticate"; // 是否通过认证

    public int getComId() {
        return super.getInt(COMID);
    }

    public void setComId(int comId) {
        super.put(COMID, comId);
    }

    public String getGroupId() {
        return super.getString(GROUPID);
    }

    public void setGroupId(String groupId) {
        super.put(GROUPID, groupId);
    }

    public String getCompanyName() {
        return super.getString(COMPANY_NAME);
    }

    public void setCompanyName(String companyName) {
        super.put(COMPANY_NAME, companyName);
    }

    public String getIndustry() {
        return super.getString(INDUSTRY);
    }

    public void setIndustry(String industry) {
        super.put(INDUSTRY, industry);
    }

    public String getInfo() {
        return super.getString(INFO);
    }

    public void setInfo(String info) {
        super.put(INFO, info);
    }

    public MLUser getFounder() {
        return (MLUser) super.getAVUser(FOUNDER);
    }

    public void setFounder(MLUser founder) {
        super.put(FOUNDER, founder);
    }

    public int getStaffCount() {
        return super.getInt(STAFF_COUNT);
    }

    public void setStaffCount(int staffCount) {
        super.put(STAFF_COUNT, staffCount);
    }

    /**
     * Maps the staff count to a size band: 0 to 50 gives 1, 51 to 200 gives 2, 201 to 500 gives 3,
     * and 501 or more gives 4. A negative count matches no band and stays 0. A missing count reads
     * as 0 and so gives 1. For example, 120 staff gives grade 2.
     */
    public int getStaffCountGrade(){
        int grade = 0;
        if(getStaffCount() >= 0 && getStaffCount() <= 50){
            grade = 1;
        }else if(getStaffCount() >= 51 && getStaffCount() <= 200){
            grade = 2;
        }else if(getStaffCount() >= 201 && getStaffCount() <= 500){
            grade = 3;
        }else if(getStaffCount() >= 501){
            grade = 4;
        }

        return grade;
    }

    public Date getServerTime() {
        return super.getDate(SERVER_TIME);
    }

    public void setServerTime(Date serverTime) {
        super.put(SERVER_TIME, serverTime);
    }

    public int getIsAuthenticate() {
        return super.getInt(IS_AUTHENTICATE);
    }

    public void setIsAuthenticate(int isAuthenticate) {
        super.put(IS_AUTHENTICATE, isAuthenticate);
    }

    public AVFile getAvatar() {
        return super.getAVFile(AVATAR);
    }

    public void setAvatar(AVFile avatar) {
        super.put(AVATAR, avatar);
    }

    /**
     * Requests a 100 by 100 thumbnail URL instead of the original, or returns null when there is
     * no avatar.
     */
    public String getAvatarUrl() {
        AVFile avatar = getAvatar();
        if (avatar != null) {
            return avatar.getThumbnailUrl(false, 100, 100);
        }
        return null;
    }

    /**
     * Pointers are printed by id or URL rather than in full, and "null" is printed when the
     * founder or the image is absent.
     */
    @Override
    public String toString() {

        return "Company{" +
                "objectId=" + getObjectId() +
                ", companyId=" + getComId() +
                ", groupId=" + getGroupId() +
                ", companyName=" + getCompanyName() +
                ", industry=" + getIndustry() +
                ", founder=" + (getFounder() == null ? "null" : getFounder().getObjectId()) +
                ", staffCount=" + getStaffCount() +
                ", serverTime=" + getServerTime() +
                ", img=" + (getAvatar() == null ? "null" : getAvatar().getUrl()) +
                ", intro=" + getInfo() +
                ", isAuthenticate=" + getIsAuthenticate() +
                '}';
    }
}
