/*
 * Read-only typed wrapper over the server class CompanyPrice, with name, info, number,
 * companyPoint and an image file. Each getter reads one named field.
 */
package com.bravofen.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;

@AVClassName("CompanyPrice")
public class CompanyPrice extends AVObject {

    /**
     * Key names for building queries on this class.
     */
    public static final String BELONG_TO_COMPANY = "belongToCompany";
    public static final String STATUS = "status";

    public String getName() {
        return super.getString("name");
    }

    public String getInfo() {
        return super.getString("info");
    }

    public int getNumber() {
        return super.getInt("number");
    }

    public int getCompanyPoint() {
        return super.getInt("companyPoint");
    }

    /**
     * Returns null when no image file is stored; otherwise it returns the file's URL.
     */
    public String getImgUrl() {
        AVFile img = super.getAVFile("img");
        return img == null ? null : img.getUrl();
    }
}
