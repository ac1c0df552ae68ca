// Plain stand-in for Umeng's share/sign-in API (service not rebuilt). The WeChat identity comes from the system
// properties wechat.unionid and wechat.access_token (plus wechat.openid, wechat.expires_in, wechat.nickname,
// wechat.headimgurl); with none set, sign-in answers onError.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** The signed-in identity from the setting, or null when none is set. */
    public static Map<String, String> identity() {
        String unionid = System.getProperty("wechat.unionid"), token = System.getProperty("wechat.access_token");
        if (unionid == null || token == null) return null;
        Map<String, String> m = new HashMap<>();
        m.put("unionid", unionid);
        m.put("uid", unionid);
        m.put("access_token", token);
        m.put("openid", System.getProperty("wechat.openid", unionid));
        m.put("expires_in", System.getProperty("wechat.expires_in", "7200"));
        m.put("nickname", System.getProperty("wechat.nickname", "微信用户"));
        m.put("headimgurl", System.getProperty("wechat.headimgurl", ""));
        return m;
    }

    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, 0, listener);
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        answer(platform, 2, listener);
    }

    private void answer(final SHARE_MEDIA platform, final int action, final UMAuthListener listener) {
        final Map<String, String> id = identity();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (id != null) listener.onComplete(platform, action, id);
                else listener.onError(platform, action, new IllegalStateException("no WeChat identity set"));
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
