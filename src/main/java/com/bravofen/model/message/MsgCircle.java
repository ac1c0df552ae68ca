/*
 * Carries an action code together with either one Circle or a list of AVObjects, depending on
 * which constructor is used. The action cannot change after construction.
 */
package com.bravofen.model.message;

import com.avos.avoscloud.AVObject;
import com.bravofen.model.Circle;

import java.util.ArrayList;

public class MsgCircle {

    private int action;
    private Circle circle;
    /**
     * Elements are typed as AVObject, not Circle, so readers must cast them.
     */
    private ArrayList<AVObject> circleList;

    public MsgCircle(int action) {
        this.action = action;
    }

    public MsgCircle(Circle circle, int action) {
        this.circle = circle;
        this.action = action;
    }

    public MsgCircle(ArrayList<AVObject> circleList, int action) {
        this.circleList = circleList;
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public Circle getCircle() {
        return circle;
    }

    public ArrayList<AVObject> getCircleList() {
        return circleList;
    }
}
