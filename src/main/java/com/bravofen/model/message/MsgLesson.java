/*
 * Carries an action code fixed at construction and an optional Section, given to the constructor
 * or set later. It also holds a progress value and three flags: paying for company, paying for
 * person and showing join text.
 */
package com.bravofen.model.message;

import com.bravofen.model.Section;

public class MsgLesson {

    private int action;
    private Section section;
    /**
     * Progress and the three flags default to 0 and false when their setters are not called.
     */
    private int progress;
    private boolean isPayForCompany;
    private boolean isPayForPerson;
    private boolean isShowJoinText;

    public MsgLesson(int action) {
        this.action = action;
    }

    public MsgLesson(int action, Section section) {
        this.action = action;
        this.section = section;
    }

    public int getAction() {
        return action;
    }

    public Section getSection() {
        return section;
    }

    public void setSection(Section section) {
        this.section = section;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean getIsPayForCompany() {
        return isPayForCompany;
    }

    public void setIsPayForCompany(boolean isPayForCompany) {
        this.isPayForCompany = isPayForCompany;
    }

    public boolean getIsPayForPerson() {
        return isPayForPerson;
    }

    public void setIsPayForPerson(boolean isPayForPerson) {
        this.isPayForPerson = isPayForPerson;
    }

    public boolean getIsShowJoinText() {
        return isShowJoinText;
    }

    public void setIsShowJoinText(boolean isShowJoinText) {
        this.isShowJoinText = isShowJoinText;
    }
}
