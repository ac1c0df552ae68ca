/*
 * Carries an action code fixed at construction and an optional MissionLesson, null until
 * setMissionLesson is called. The lesson can be replaced later; the action cannot.
 */
package com.bravofen.model.message;

import com.bravofen.model.MissionLesson;

public class MsgExamManage {

    private int action;
    private MissionLesson missionLesson;

    public MsgExamManage(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public MissionLesson getMissionLesson() {
        return missionLesson;
    }

    public void setMissionLesson(MissionLesson missionLesson) {
        this.missionLesson = missionLesson;
    }
}
