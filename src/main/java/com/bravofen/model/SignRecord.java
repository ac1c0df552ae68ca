/*
 * Write-only typed accessors for a SignRecord: the user it belongs to plus the experience and gold
 * amounts to store.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("SignRecord")
public class SignRecord extends AVObject {

    public void setUser(MLUser user) {
        super.put("user", user);
    }

    public void setExperience(int experience) {
        super.put("experience", experience);
    }

    public void setGold(int gold) {
        super.put("gold", gold);
    }
}
