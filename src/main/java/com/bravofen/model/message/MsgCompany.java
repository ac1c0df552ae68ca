/*
 * Holds only an action code, fixed when the object is built.
 */
package com.bravofen.model.message;

public class MsgCompany {

    private int mAction;

    public MsgCompany(int mAction) {
        this.mAction = mAction;
    }

    public int getmAction() {
        return mAction;
    }
}
