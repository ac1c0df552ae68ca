/*
 * Typed accessors for one balance change: the amount, a type code, a text note, the owning user
 * and a related user.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("BalanceIncomeRecord")
public class BalanceIncomeRecord extends AVObject {

    public final static String PRICE = "price"; // 变动数额
    public final static String TYPE = "type"; // 变动类别
    public final static String CONTENT = "content";// 变动内容
    public final static String USER = "user"; // 所属用户
    public final static String ABOUT_USER = "aboutuser"; // 相关用户

    /**
     * A missing amount reads as 0.0 through getDouble.
     */
    public double getPrice() {
        return super.getDouble(PRICE);
    }

    public void setPrice(double price) {
        super.put(PRICE, price);
    }

    public int getType() {
        return super.getInt(TYPE);
    }

    public void setType(int type) {
        super.put(TYPE, type);
    }

    public String getContent() {
        return super.getString(CONTENT);
    }

    public void setContent(String content) {
        super.put(CONTENT, content);
    }

    public MLUser getUser() {
        return (MLUser) super.getAVUser(USER);
    }

    /**
     * The owner setter is named setuser in lowercase; callers must use that exact name.
     */
    public void setuser(MLUser mlUser) {
        super.put(USER, mlUser);
    }

    /**
     * The related user lives under "aboutuser", separate from the owner under "user".
     */
    public MLUser getAboutUser() {
        return (MLUser) super.getAVUser(ABOUT_USER);
    }

    public void setAboutuser(MLUser mlUser) {
        super.put(ABOUT_USER, mlUser);
    }


}
