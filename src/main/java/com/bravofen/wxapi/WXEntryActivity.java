/*
 * Declares an activity inheriting the Umeng WeChat callback activity's behaviour unchanged, adding
 * no members.
 */
package com.bravofen.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
