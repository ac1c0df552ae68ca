/*
 * Holds one shared Gson instance and uses it to turn JSON strings into RawCreateCompany and
 * WechatUserInfo objects. Malformed JSON makes Gson throw JsonSyntaxException.
 */
package com.bravofen.util;

import com.bravofen.object.RawCreateCompany;
import com.bravofen.object.WechatUserInfo;
import com.google.gson.Gson;

public class GsonUtil {
    private static final Gson gson = new Gson();

    public static Gson getGsonObject() {
        return gson;
    }

    public static RawCreateCompany createCompanyJsonToRawData(String json) {
        return gson.fromJson(json, RawCreateCompany.class);
    }

    public static WechatUserInfo getWechatInfoJsonToRawData(String json) {
        return gson.fromJson(json, WechatUserInfo.class);
    }
}
