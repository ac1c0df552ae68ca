/*
 * Immutable pair of an action code and a user id, both set by the only constructor.
 */
package com.bravofen.model.message;

public class MsgFollow {

    private int mAction;
    private String userId;

    public MsgFollow(int mAction, String userId) {
        this.mAction = mAction;
        this.userId = userId;
    }

    public int getmAction() {
        return mAction;
    }

    public String getUserId() {
        return userId;
    }
}
