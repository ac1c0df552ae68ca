/*
 * Carries an action code fixed at construction plus optional mission lesson data set through
 * setters: the mission lesson's id, the MissionLesson itself, a join record and a lesson sign.
 */
package com.bravofen.model.message;

import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.MissionLessonSign;

public class MsgMissionLesson {

    private int action;
    /**
     * This id is kept apart from the missionLesson object, so a sender may pass only the id
     * without a loaded object.
     */
    private String missionLessonId;
    /**
     * lessonId has a getter but no setter or constructor argument, so within this class it stays
     * null.
     */
    private String lessonId;
    private MissionLesson missionLesson;
    private MissionJoinRecord missionJoinRecord;
    private MissionLessonSign missionLessonSign;

    public MsgMissionLesson(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public String getMissionLessonId() {
        return missionLessonId;
    }

    public void setMissionLessonId(String missionLessonId) {
        this.missionLessonId = missionLessonId;
    }

    public String getLessonId() {
        return lessonId;
    }

    public MissionLesson getMissionLesson() {
        return missionLesson;
    }

    public void setMissionLesson(MissionLesson missionLesson) {
        this.missionLesson = missionLesson;
    }

    public MissionJoinRecord getMissionJoinRecord() {
        return missionJoinRecord;
    }

    public void setMissionJoinRecord(MissionJoinRecord missionJoinRecord) {
        this.missionJoinRecord = missionJoinRecord;
    }

    public MissionLessonSign getMissionLessonSign() {
        return missionLessonSign;
    }

    public void setMissionLessonSign(MissionLessonSign missionLessonSign) {
        this.missionLessonSign = missionLessonSign;
    }
}
