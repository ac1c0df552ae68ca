/*
 * Read-only typed wrapper over GoldIncomeRecord: a content text and an int gold amount.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("GoldIncomeRecord")
public class GoldIncomeRecord extends AVObject {

    public String getContent() {
        return super.getString("content");
    }

    public int getGold() {
        return super.getInt("gold");
    }
}
