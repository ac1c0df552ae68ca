/*
 * Typed wrapper over CompanyPriceApply, which links a user and a company to the CompanyPrice being
 * applied for, with an int status. The key constants are shared by the accessors and by query
 * code.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

@AVClassName("CompanyPriceApply")
public class CompanyPriceApply extends AVObject {

    public static final String APPLY_PRICE = "applyPrice";
    public static final String STATUS = "status";
    public static final String USER = "user";

    /**
     * The cast assumes the stored pointer is a CompanyPrice.
     */
    public CompanyPrice getApplyPrice() {
        return (CompanyPrice) super.getAVObject(APPLY_PRICE);
    }

    public void setApplyPrice(CompanyPrice applyPrice) {
        super.put(APPLY_PRICE, applyPrice);
    }

    public void setCompany(Company company) {
        super.put("company", company);
    }

    public void setUser(MLUser user) {
        super.put(USER, user);
    }

    public int getStatus() {
        return super.getInt(STATUS);
    }

    public void setStatus(int status) {
        super.put(STATUS, status);
    }
}
