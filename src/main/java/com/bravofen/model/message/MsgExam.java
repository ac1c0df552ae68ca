/*
 * Carries an action code fixed at construction plus exam data supplied through setters: the exam,
 * a record of it, the subjects, a list of answers, a single answer with its subject id, a failure
 * message and a score-public flag.
 */
package com.bravofen.model.message;

import com.bravofen.model.Exam;
import com.bravofen.model.ExamRecord;
import com.bravofen.model.Subject;

import java.util.ArrayList;

public class MsgExam {

    private int action;
    private Exam exam;
    private ExamRecord examRecord;
    private ArrayList<Subject> subjects;
    /**
     * answerList and the single answer with its subjectId are separate fields. A sender may fill
     * either, and the unused ones stay null.
     */
    private ArrayList<String> answerList;
    private String answer;
    private String subjectId;
    /**
     * Stays null unless setFailMsg is called.
     */
    private String failMsg;
    /**
     * Primitive flag that is false when never set.
     */
    private boolean isScorePublic;

    public MsgExam(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public Exam getExam() {
        return exam;
    }

    public void setExam(Exam exam) {
        this.exam = exam;
    }

    public ExamRecord getExamRecord() {
        return examRecord;
    }

    public void setExamRecord(ExamRecord examRecord) {
        this.examRecord = examRecord;
    }

    public ArrayList<Subject> getSubjects() {
        return subjects;
    }

    public void setSubjects(ArrayList<Subject> subjects) {
        this.subjects = subjects;
    }

    public ArrayList<String> getAnswerList() {
        return answerList;
    }

    public void setAnswerList(ArrayList<String> answerList) {
        this.answerList = answerList;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }

    public boolean getIsScorePublic() {
        return isScorePublic;
    }

    public void setIsScorePublic(boolean isScorePublic) {
        this.isScorePublic = isScorePublic;
    }
}
