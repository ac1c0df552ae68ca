/*
 * Application user built on AVUser: most accessors read or write one named field of the user
 * record, while a few derive values, such as display names that depend on whether MLCache reports
 * a company, URLs drawn from stored files, and age or constellation computed from the birthday by
 * ToolKits. Two fields, phone and header, live only on this Java object and no method here puts
 * them into the record. The sub-avatar methods tie the stored subAvatar field to the current
 * avatar URL.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.bravofen.base.MLCache;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.Date;
import java.util.List;

@AVClassName("_User")
public class MLUser extends AVUser {
	public static String NICKNAME = "nickname";
	public static String AVATAR = "avatar";
	public static String BACKGROUND = "background";
	public static String BIRTHDAY = "birthday";
	public static String STATUS = "status";
	public static String BALANCE = "balance";
	public static String INTRO = "intro";
	public static String LOCATION = "location";
	public static String TYPE = "type";
	public static String LASTLOGIN = "lastLogin";
	public static String ANDROID_LASTLOGIN = "androidLastLogin";
	/**
	 * The key is xxbId; getMolianId reads it as an int.
	 */
	public static String MOLIANID = "xxbId";
	public static String ISUSERINITED = "isUserInited";
	public static String REAL_AUTHENTIC = "realAuthentic";

	public static String LIKECOUNT = "likeCount";
	public static String SUBAVATAR = "subAvatar";
	public static String GOLD = "gold";
	public static String EXPERIENCE = "experience";
	public static String SIGN_COUNT="signCount";

	public static String BELONG_TO_COMPANY = "belongToCompany";
	public static String JOB = "jobTitle";
	public static String IS_LECTURER = "isLecturer";
	public static String IS_ADMIN = "isAdmin";
	public static String NOTIFY_PHONE_NUM ="notifyPhoneNum";
	public static String REAL_NAME = "realName";
	public static String COMPANY_SCORE ="companyPoint";

    public static String PRAISE_COUNT="praiseCount";
    public static String PRAISED_COUNT="praisedCount";
    public static String BELONG_TO_DEPARTMENT="belongToDepartment";
	public static String VERSION ="version";
	public static String SYS_INFO = "sys_info";

    /**
     * These mission and exam keys have no accessors in this class.
     */
    public static String finishMissionCount="finishMissionCount";
    public static String joinMissionCount="joinMissionCount";
    public static String joinExamCount="joinExamCount";
    public static String passExamCount="passExamCount";
    public static String totalExamScore="totalExamScore";
	public static String USER_DOWN_URL="userDownUrl";

	public String getNotifyPhone(){
		// Falls back to the username field when no notify number is stored, so the result is null
		// only if both are missing.
		return super.getString(NOTIFY_PHONE_NUM)!=null?super.getString(NOTIFY_PHONE_NUM):super.getString("username");
	}
	public void setNotifyPhone(String notifyPhone){
		super.put(NOTIFY_PHONE_NUM,notifyPhone);
	}

	public int getGold() {
		return super.getInt(GOLD);
	}

	public void setGold(int gold) {
		super.put(GOLD, gold);
	}

	public int getExperience() {

		return super.getInt(EXPERIENCE);
	}

	public void setExperience(int experience) {
		super.put(EXPERIENCE, experience);
	}

	public String getSubAvatar() {
		// Returns the live avatar URL, not the stored subAvatar field; that field is read by
		// getSubAvatarUrl.
		return getAvatarUrl();
	}

	public void setSubAvatar() {
		// Copies the current avatar URL into subAvatar, storing an empty string when no avatar is
		// set.
		super.put(SUBAVATAR,getAvatarUrl());
	}

	public void setSubAvatar(String avatar) {
		super.put(SUBAVATAR,avatar);
	}

	/**
	 * Held only in this Java object; no method here puts them into the record, so they do not
	 * travel with it.
	 */
	private String phone;
	private String header;

	public String getHeader() {
		return header;
	}

	public void setHeader(String header){
		this.header = header;
	}

	public boolean getIsInited() {
		return super.getBoolean(ISUSERINITED);
	}

	public void setIsInited(boolean inited) {
		super.put(ISUSERINITED, inited);
	}

	public int getRealAuthentic() {
		return super.getInt(REAL_AUTHENTIC);
	}

	public void setRealAuthentic(int authentic) {
		super.put(REAL_AUTHENTIC, authentic);
	}

	public String getNickname() {
		return super.getString(NICKNAME);
	}

	public void setNickname(String nickname) {
		super.put(NICKNAME, nickname);
	}
	public String getJob() {
		return super.getString(JOB);
	}

	public void setJob(String job) {
		super.put(JOB, job);
	}

	public AVFile getAvatar() {
		return super.getAVFile(AVATAR);
	}

	public void setAvatar(AVFile avatar) {
		super.put(AVATAR, avatar);
	}

	public String getAvatarUrl() {
		AVFile avatar = this.getAvatar();
		// Empty string rather than null when no avatar is set, unlike getBackgroundUrl which
		// returns null.
		return (avatar != null) ? avatar.getUrl() : "";
	}

	public AVFile getBackground() {
		return super.getAVFile(BACKGROUND);
	}

	public void setBackground(AVFile bg) {
		super.put(BACKGROUND, bg);
	}

	public String getBackgroundUrl() {
		AVFile background = this.getBackground();
		return (background != null) ? background.getUrl() : null;
	}


	public Date getBirthday() {
		// Null when no birthday is stored.
		return (super.getDate(BIRTHDAY) != null) ? super.getDate(BIRTHDAY)
				: null;
	}

	public void setBirthday(Date birthday) {
		super.put(BIRTHDAY, birthday);
	}


	public int getAgeNum() {
		// Age from ToolKits.countAge on the birthday; 0 when no birthday is stored, so 0 also
		// stands for an unknown age.
		return (this.getBirthday() != null) ? ToolKits
				.countAge(this.getBirthday()) : 0;
	}


	public int getStatus() {
		return super.getInt(STATUS);
	}

	public void setStatus(int status) {
		super.put(STATUS, status);
	}


	public double getBalance() {
		return super.getDouble(BALANCE);
	}


	public void setBalance(double balance) {
		super.put(BALANCE, balance);
	}

	public int getMolianId() {
		return super.getInt(MOLIANID);
	}

	public String getIntro() {
		return super.getString(INTRO);
	}

	public void setIntro(String intro) {
		super.put(INTRO, intro);
	}

	public String getConstellation() {
		// Null when no birthday is stored, otherwise ToolKits.constellation of it.
		return (this.getBirthday() != null) ? ToolKits
				.constellation(this.getBirthday()) : null;
	}

	public String getCurrentLocation() {
		// Empty string when no location is stored.
		return (super.getString(LOCATION) != null) ? super.getString(LOCATION) : "";
	}

	public int getType() {
		return super.getInt(TYPE);
	}
	
	public void setType(int type) {
		super.put(TYPE, type);
	}
	
	public Date getLastLoginTime() {
		return super.getDate(LASTLOGIN);
	}

	public void setLastLoginTime(Date lastLoginTime) {
		super.put(LASTLOGIN, lastLoginTime);
	}

	/**
	 * Writes androidLastLogin; getLastLoginTime reads the separate lastLogin key, so it does not
	 * return this value.
	 */
	public void setAndroidLastLoginTime(Date lastLoginTime) {
		super.put(ANDROID_LASTLOGIN, lastLoginTime);
	}

    public int getLikeCount() {
        return super.getInt(LIKECOUNT);
    }

    public void setLikeCount(int likeCount) {
        super.put(LIKECOUNT, likeCount);
    }

	public int getSignCount(){
		return super.getInt(SIGN_COUNT);
	}

	public void setSignCount(int signCount){
		super.put(SIGN_COUNT,signCount);
	}

    public Company getCompany() {
        // Casts the belongToCompany pointer to Company.
        return (Company) super.getAVObject(BELONG_TO_COMPANY);
    }

    public void setCompany(Company company) {
        super.put(BELONG_TO_COMPANY, company);
    }
    /**
     * isLecturer and isAdmin are stored and read as ints, not booleans.
     */
    public int getIsLecturer() {
        return super.getInt(IS_LECTURER);
    }

	public int getIsAdmin() {
		return super.getInt(IS_ADMIN);
	}

	public void setIsAdmin(int isAdmin) {
		super.put(IS_ADMIN,isAdmin);
	}

    public String getRealName() {
        // Uses the real name only when MLCache.getMyCompany() is non-null and the stored real name
        // is not empty by StringUtils.isEmpty; otherwise falls back to the nickname. Example:
        // company present, realName "" gives the nickname.
        return (MLCache.getMyCompany() != null && !StringUtils.isEmpty(super.getString(REAL_NAME))) ? super
                .getString(REAL_NAME) : super.getString(NICKNAME);
    }
	public String getTrueName(){
		// Same test as getRealName, but yields null instead of the nickname when it fails.
		return (MLCache.getMyCompany() != null && !StringUtils.isEmpty(super.getString(REAL_NAME))) ? super
				.getString(REAL_NAME) :null;
	}

    public void setRealName(String realName) {
        super.put(REAL_NAME, realName);
    }

    public int getCompanyScore() {
        return super.getInt(COMPANY_SCORE);
    }

    public void setCompanyScore(int score) {
        super.put(COMPANY_SCORE, score);
    }
    public int getPraiseCount() {
        return super.getInt(PRAISE_COUNT);
    }

    public void setPraiseCount(int praiseCount) {
        super.put(PRAISE_COUNT, praiseCount);
    }
    public int getPraisedCount() {
        return super.getInt(PRAISED_COUNT);
    }

    public void setPraisedCount(int praisedCount) {
        super.put(PRAISED_COUNT, praisedCount);
    }

    /**
     * Reads the stored subAvatar field, which can differ from getSubAvatar's live avatar URL until
     * setSubAvatar is called.
     */
    public String getSubAvatarUrl(){return super.getString(SUBAVATAR);}
	public List<Department> getBelongToDepartment() {
		// Unchecked list from the record; its elements are taken to be Department.
		return super.getList(BELONG_TO_DEPARTMENT);
	}
	public void setDepartment(List<Department> list) {
		super.put(BELONG_TO_DEPARTMENT, list);
	}

	/**
	 * Writes only the local phone field that getPhone returns.
	 */
	public void setJoinPhone(String phone) {this.phone=phone;}

	public String getPhone(){return this.phone;}

	/**
	 * userDownUrl is a record field, unlike phone.
	 */
	public void setDownUrl(String downUrl) {super.put(USER_DOWN_URL,downUrl);}
	public String getDownUrl(){return super.getString(USER_DOWN_URL);}

	/**
	 * version and sys_info have setters but no getters in this class.
	 */
	public void setVersion(String ver){super.put(VERSION,ver);}
	public void setSysInfo(String sysinfo){super.put(SYS_INFO,sysinfo);}

}
