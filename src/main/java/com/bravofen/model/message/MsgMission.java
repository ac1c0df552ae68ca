/*
 * Carries an action code, a mission join record, a not-joined count and a mission type. The action
 * has a setter too, so the no-argument constructor can leave it at 0 and set it later.
 */
package com.bravofen.model.message;

import com.bravofen.model.MissionJoinRecord;

public class MsgMission {

    private int action;
    private MissionJoinRecord missionJoinRecord;
    /**
     * Only the two-argument constructor sets this count, and there is no setter, so instances
     * built any other way keep 0.
     */
    private int mNoJoinCount;
    private int missionType;

    public MsgMission() {
    }

    public MsgMission(int action) {
        this.action = action;
    }

    public MsgMission(int action, int mNoJoinCount) {
        this.action = action;
        this.mNoJoinCount = mNoJoinCount;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public MissionJoinRecord getMissionJoinRecord() {
        return missionJoinRecord;
    }

    public void setMissionJoinRecord(MissionJoinRecord missionJoinRecord) {
        this.missionJoinRecord = missionJoinRecord;
    }

    public int getmNoJoinCount() {
        return mNoJoinCount;
    }

    public int getMissionType() {
        return missionType;
    }

    public void setMissionType(int missionType) {
        this.missionType = missionType;
    }
}
