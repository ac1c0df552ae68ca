/*
 * Typed wrapper over Lesson: title, intro, target, image, owner, company, assistants, prices,
 * tags, target tags, and int status, type and counters. Most fields can only be read; title, owner
 * and contributeStatus can also be written. The key constants serve queries.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

import java.util.List;

@AVClassName("Lesson")
public class Lesson extends AVObject {

    /**
     * Key names for queries; the company field is stored under "belongToCompany", which getCompany
     * reads.
     */
    public static final String BELONG_TO_COMPANY = "belongToCompany";
    public static final String BELONG_TO_USER = "belongToUser";
    public static final String STATUS = "status";
    public static final String ASSISTANT = "assistant";
    public static final String JOINCOUNT = "joinCount";

    public String getTitle() {
        return super.getString("title");
    }

    public void setTitle(String title) {
        super.put("title", title);
    }

    public String getIntro() {
        return super.getString("intro");
    }

    public String getTarget() {
        return super.getString("target");
    }

    public AVFile getImg() {
        return super.getAVFile("img");
    }

    /**
     * Read through getAVUser and cast to MLUser.
     */
    public MLUser getBelongToUser() {
        return (MLUser) super.getAVUser(BELONG_TO_USER);
    }

    public void setBelongToUser(MLUser belongToUser) {
        super.put(BELONG_TO_USER, belongToUser);
    }

    public Company getCompany() {
        return (Company) super.getAVObject(BELONG_TO_COMPANY);
    }

    /**
     * The element type is not checked when read from the list; callers rely on assistant holding
     * MLUser objects.
     */
    public List<MLUser> getAssistant() {
        return super.getList(ASSISTANT);
    }

    public List<String> getPrices() {
        return super.getList("prices");
    }

    public int getStatus() {
        return super.getInt(STATUS);
    }

    public int getContributeStatus() {
        return super.getInt("contributeStatus");
    }

    public void setContributeStatus(int contributeStatus) {
        super.put("contributeStatus", contributeStatus);
    }

    /**
     * type, status and contributeStatus are bare int codes whose meaning is set by the callers.
     */
    public int getType() {
        return super.getInt("type");
    }

    public int getReadCount() {
        return super.getInt("readCount");
    }

    public int getJoinCount() {
        return super.getInt(JOINCOUNT);
    }

    public List<String> getTags() {
        return super.getList("tags");
    }

    public List<String> getTargetTags() {
        return super.getList("targetTags");
    }

    public int getDownload() {
        return super.getInt("download");
    }

    /**
     * Null when no image file is stored; otherwise it returns the file's URL.
     */
    public String getImgUrl() {
        AVFile img = getImg();
        return img == null ? null : img.getUrl();
    }
}
