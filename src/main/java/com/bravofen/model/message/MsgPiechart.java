/*
 * Carries an action code fixed at construction and an optional user id, null until setUserId is
 * called.
 */
package com.bravofen.model.message;

public class MsgPiechart {

    private int action;
    private String userId;

    public MsgPiechart(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
