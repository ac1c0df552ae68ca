/*
 * Typed wrapper over ExamRecord, which holds one user's result for an exam: a score, the answers,
 * and lists of right and wrong numbers. It also points at the exam, the user and a mission lesson.
 * Each accessor reads or writes one named field.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

import java.util.List;

@AVClassName("ExamRecord")
public class ExamRecord extends AVObject {

    public Exam getBelongToExam() {
        return (Exam) super.getAVObject("belongToExam");
    }

    public void setBelongToExam(Exam belongToExam) {
        super.put("belongToExam", belongToExam);
    }

    /**
     * Read through getAVUser and cast to MLUser, so the stored user must be an MLUser.
     */
    public MLUser getBelongToUser() {
        return (MLUser) super.getAVUser("belongToUser");
    }

    public void setBelongToUser(MLUser belongToUser) {
        super.put("belongToUser", belongToUser);
    }

    public int getScore() {
        return super.getInt("score");
    }

    public void setScore(int score) {
        super.put("score", score);
    }

    /**
     * The list's element types are not checked at runtime; callers rely on answer holding strings.
     */
    public List<String> getAnswer() {
        return super.getList("answer");
    }

    public void setAnswer(List<String> answer) {
        super.put("answer", answer);
    }

    /**
     * Right and wrong numbers are kept as two parallel Integer lists filled by the caller.
     */
    public List<Integer> getRightNum() {
        return super.getList("rightNum");
    }

    public void setRightNum(List<Integer> rightNum) {
        super.put("rightNum", rightNum);
    }

    public List<Integer> getWrongNum() {
        return super.getList("wrongNum");
    }

    public void setWrongNum(List<Integer> wrongNum) {
        super.put("wrongNum", wrongNum);
    }

    /**
     * Builds a pointer from an id alone: a fresh MissionLesson with only its objectId set, so
     * saving stores a link without fetching the lesson first.
     */
    public void setBelongToMissionLesson(String missionLessonId) {
        MissionLesson missionLesson = new MissionLesson();
        missionLesson.setObjectId(missionLessonId);
        super.put("belongToMissionLesson", missionLesson);
    }
}
