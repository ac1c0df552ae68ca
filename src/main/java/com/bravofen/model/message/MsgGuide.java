/*
 * Holds only an action code, fixed at construction.
 */
package com.bravofen.model.message;

public class MsgGuide {

    private int mAction;

    public MsgGuide(int mAction) {
        this.mAction = mAction;
    }

    public int getmAction() {
        return mAction;
    }
}
