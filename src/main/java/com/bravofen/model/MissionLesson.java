/*
 * Typed wrapper over MissionLesson: the lesson and its mission, start and end dates, points,
 * location text and geo point, and int flags and exam counts. timeStr lives only on this object in
 * memory and is not stored on the server.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;

import java.util.Date;
import java.util.List;

@AVClassName("MissionLesson")
public class MissionLesson extends AVObject {

    /**
     * A plain Java field, never put on the AVObject, so it is not saved and is lost when the
     * object is fetched again.
     */
    private String timeStr;

    public Lesson getLesson() {
        return (Lesson) super.getAVObject("lesson");
    }

    /**
     * The parent mission, stored under the key "belongToMission".
     */
    public Mission getMission() {
        return (Mission) super.getAVObject("belongToMission");
    }

    public Date getStartTime() {
        return super.getDate("startTime");
    }

    public Date getEndTime() {
        return super.getDate("endTime");
    }

    public void setEndTime(Date endTime) {
        super.put("endTime", endTime);
    }

    public List<String> getPoints() {
        return super.getList("points");
    }

    public String getLocation() {
        return super.getString("location");
    }

    public int getIsLimit() {
        return super.getInt("isLimit");
    }

    public int getJoinType() {
        return super.getInt("joinType");
    }

    public int getIsScorePublic() {
        return super.getInt("isScorePublic");
    }

    public int getExamJoinNum() {
        return super.getInt("examJoinNum");
    }

    public int getPassedNum() {
        return super.getInt("passedNum");
    }

    public int getTotalScore() {
        return super.getInt("totalScore");
    }

    /**
     * Geo coordinates stored separately from the location text.
     */
    public AVGeoPoint getLocationPoint() {
        return super.getAVGeoPoint("locationPoint");
    }

    public String getTimeStr() {
        return timeStr;
    }

    public void setTimeStr(String timeStr) {
        this.timeStr = timeStr;
    }
}
