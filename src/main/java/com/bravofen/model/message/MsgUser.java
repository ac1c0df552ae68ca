/*
 * Carries an action code fixed at construction and a user that can be set but has no getter here.
 */
package com.bravofen.model.message;

import com.bravofen.model.MLUser;

public class MsgUser {

    private int mAction;
    private MLUser mlUser;

    public MsgUser(int mAction) {
        this.mAction = mAction;
    }

    public int getmAction() {
        return mAction;
    }

    public void setMlUser(MLUser mlUser) {
        this.mlUser = mlUser;
    }
}
