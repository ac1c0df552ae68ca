/*
 * Typed accessors for a folder of lessons owned by a Company. It keeps two list columns, lessons
 * and availableQun, which share the same add-unique and remove-by-index pattern. Each remove saves
 * at once in the background.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

import java.util.List;

@AVClassName("CompanyFolder")
public class CompanyFolder extends AVObject {

    public final static String BELONG_TO_COMPANY = "belongToCompany"; // 所属公司
    public final static String NAME = "name"; // 名字
    public final static String TYPE = "type"; // 类型
    public final static String LESSONS = "lessons"; // 课程
    public final static String AVAILABLE_QUN = "availableQun";// 可用该课程夹的群组
    /**
     * The image is kept as a plain string, not as an AVFile.
     */
    public static String IMG = "img";
    public Company getBelongTo() {
        return (Company) super.getAVObject(BELONG_TO_COMPANY);
    }

    public void setBelongTo(Company belongTo) {
        super.put(BELONG_TO_COMPANY, belongTo);
    }

    public String getName() {
        return super.getString(NAME);
    }

    public void setName(String name) {
        super.put(NAME, name);
    }

    public String getImg() {
        return super.getString(IMG);
    }

    public void setImg(String img){
        super.put(IMG, img);
    }

    public int getType() {
        return super.getInt(TYPE);
    }

    public void setType(int type) {
        super.put(TYPE, type);
    }

    public List<Lesson> getLessons() {
        return super.getList(LESSONS);
    }

    public void setLessons(List<Lesson> lessons){
        super.put(LESSONS, lessons);
    }

    /**
     * Lessons already in the folder are skipped, so the list holds no duplicates.
     */
    public void addLessons(List<Lesson> lessons){ addAllUnique(LESSONS, lessons);}

    /**
     * Drops the lesson at the given index, then rewrites the whole column and saves. With [x, y,
     * z] and position 0 the result is [y, z]. The list must exist and the index must be in range,
     * or remove() throws.
     */
    public void removeLessons(int position){
        List<Lesson> lessons = getLessons();
        lessons.remove(position);
        remove(LESSONS);
        addAllUnique(LESSONS, lessons);
        saveInBackground();
    }

    /**
     * Holds group ids as strings, read from "availableQun".
     */
    public List<String> getAvailable(){
        return super.getList(AVAILABLE_QUN);
    }

    public void setAvailable(List<String> qunId){
        super.put(AVAILABLE_QUN, qunId);
    }

    public void addAvailable(List<String> qunId){addAllUnique(AVAILABLE_QUN, qunId);}

    /**
     * Same pattern as removeLessons, applied to the group-id list. The local variable is named
     * lessons but holds ids.
     */
    public void removeAvailable(int position){
        List<String> lessons = getAvailable();
        lessons.remove(position);
        remove(AVAILABLE_QUN);
        addAllUnique(AVAILABLE_QUN, lessons);
        saveInBackground();
    }
}
