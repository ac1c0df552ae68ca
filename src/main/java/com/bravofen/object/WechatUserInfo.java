/*
 * Read-only holder for a nickname and a head image URL, with getters only.
 */
package com.bravofen.object;

public class WechatUserInfo {

    private String nickname;
    private String headimgurl;

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
