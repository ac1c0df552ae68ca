/*
 * Holds only an action code, fixed at construction.
 */
package com.bravofen.model.message;

public class MsgGroup {

    private int action;

    public MsgGroup(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
