/*
 * Carries an action code fixed at construction, plus an optional list of phone numbers that stays
 * null until setPhones is called.
 */
package com.bravofen.model.message;

import java.util.List;

public class MsgAdmin {

    private int action;
    private List<String> phones;

    public MsgAdmin(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public List<String> getPhones() {
        return phones;
    }

    public void setPhones(List<String> phones) {
        this.phones = phones;
    }
}
