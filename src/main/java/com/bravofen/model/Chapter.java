/*
 * Typed accessors for one chapter of a Lesson: its name, its place in the order and its list of
 * sections.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

import java.util.List;

@AVClassName("Chapter")
public class Chapter extends AVObject {

    public final static String belongToLesson = "belongToLesson"; // 属于某个课程
    public final static String NAME = "name";//名字
    public final static String sequence = "sequence"; // 所处顺序
    public final static String sections = "sections"; // 小节

    /**
     * The getter returns a plain AVObject, while the setter accepts only a Lesson. Callers must
     * cast the result themselves.
     */
    public AVObject getBelongToLesson() {
        return super.getAVObject(belongToLesson);
    }

    public void setBelongToLesson(Lesson belongToLesson) {
        super.put(Chapter.belongToLesson, belongToLesson);
    }

    public String getName() {
        return super.getString(NAME);
    }

    public void setName(String name) {
        super.put(NAME, name);
    }

    /**
     * A missing sequence reads as 0.
     */
    public int getSequence() {
        return super.getInt(sequence);
    }

    public void setSequence(int sequenceNum) {
        super.put(sequence, sequenceNum);
    }

    /**
     * getList is unchecked, so the elements are whatever the SDK stored under "sections".
     */
    public List<Section> getSections() {
        return super.getList(sections);
    }

    public void setSections(List<Section> sections) {
        super.put(Chapter.sections, sections);
    }


}
