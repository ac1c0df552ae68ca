/*
 * Holds a title, an edit flag and a position. Only the flag and the position have setters.
 */
package com.bravofen.model.message;

public class MsgLearnCommpany {

    private String foundTitle;
    private boolean isEdit;
    private int position;

    public MsgLearnCommpany() {
    }

    public String getFoundTitle() {
        return foundTitle;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
