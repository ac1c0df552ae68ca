/*
 * Read-only typed wrapper over MissionApplyRecord: the applying user and an int status.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("MissionApplyRecord")
public class MissionApplyRecord extends AVObject {

    public MLUser getUser() {
        return (MLUser) super.getAVUser("user");
    }

    public int getStatus() {
        return super.getInt("status");
    }
}
