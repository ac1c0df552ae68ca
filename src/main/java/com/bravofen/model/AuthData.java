/*
 * A plain holder for a single WeChat value, kept under the field name weixin.
 */
package com.bravofen.model;

public class AuthData {
    private WeChat weixin;

    public WeChat getWeixin() {
        return weixin;
    }

    public void setWeixin(WeChat weixin) {
        this.weixin = weixin;
    }
}
