/*
 * Typed wrapper over MissionJoinRecord: the user and the mission joined, with phone, join name, an
 * int isJoin flag and an int progress.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("MissionJoinRecord")
public class MissionJoinRecord extends AVObject {

    /**
     * The mission is stored under the key "belongToMission", not "mission".
     */
    public Mission getMission() {
        return (Mission) super.getAVObject("belongToMission");
    }

    public void setMission(Mission mission) {
        super.put("belongToMission", mission);
    }

    public MLUser getUser() {
        return (MLUser) super.getAVUser("user");
    }

    public void setUser(MLUser user) {
        super.put("user", user);
    }

    public String getPhone() {
        return super.getString("phone");
    }

    public String getJoinName() {
        return super.getString("joinName");
    }

    public int getIsJoin() {
        return super.getInt("isJoin");
    }

    public void setIsJoin(int isJoin) {
        super.put("isJoin", isJoin);
    }

    public int getProgress() {
        return super.getInt("progress");
    }
}
