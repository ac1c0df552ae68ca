/*
 * Carries an action code fixed at construction plus lesson playback data set through setters: a
 * lesson id, play and expired flags, a mission, a lesson sign and a progress value.
 */
package com.bravofen.model.message;

import com.bravofen.model.Mission;
import com.bravofen.model.MissionLessonSign;

public class MsgSendLesson {

    private int action;
    private String lessonId;
    private boolean play;
    private boolean expired;
    /**
     * Set-only: mission can be stored but has no getter here.
     */
    private Mission mission;
    private MissionLessonSign missionLessonSign;
    /**
     * Kept apart from the progress field of missionLessonSign, so the two values can differ.
     */
    private int progress;

    public MsgSendLesson(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public String getLessonId() {
        return lessonId;
    }

    public void setLessonId(String lessonId) {
        this.lessonId = lessonId;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public void setMission(Mission mission) {
        this.mission = mission;
    }

    public MissionLessonSign getMissionLessonSign() {
        return missionLessonSign;
    }

    public void setMissionLessonSign(MissionLessonSign missionLessonSign) {
        this.missionLessonSign = missionLessonSign;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
