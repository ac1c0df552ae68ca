/*
 * Turns a parsed server reply into a call to either success() or error(). The reply's "code" field
 * is looked up through ErrorCode. On success, the "data" payload goes to success(). Any other code
 * goes to error() with a message, and codes 1400 and 1401 also clear the saved token time before
 * reporting.
 */
package com.bravofen.interfacer;

import android.util.Log;

import com.bravofen.base.MLApplication;
import com.bravofen.base.MLContext;
import com.bravofen.constant.ErrorCode;
import com.bravofen.exception.WebDataException;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonCallBack {

    public abstract void success(JSONObject data);

    public abstract void error(WebDataException exp);

    /**
     * A null reply is reported through error(), not thrown. A missing "code" key raises
     * JSONException, which the outer catch turns into an "ERROR:" message.
     */
    public void check(JSONObject json) {
        if (json == null) {
            error(new WebDataException("无返回数据"));
        } else {
            try {
                String errCode = json.getString("code").toString();
                ErrorCode code = ErrorCode.findErrorCode(errCode);
                Log.e("== code", errCode + " ");
                // An unknown code has no ErrorCode entry, so it is reported with the raw code text
                // appended.
                if (StringUtils.isEmpty(errCode) || null == code) {
                    error(new WebDataException("未知错误:" + errCode));
                } else if (code == ErrorCode.SUCCESS) {
                    // If "data" is absent or cannot be parsed as an object, success() receives a
                    // copy of the whole reply instead.
                    try {
                        success(new JSONObject(json.getString("data")));
                    } catch (JSONException e1) {
                        success(new JSONObject(json.toString()));
                    }
                } else {
                    // For these two codes the user sees a toast, and the "tokenDate" value is
                    // saved as empty before ToolKits.judgeIsGetToken() runs. The error is still
                    // reported afterwards.
                    if (code.getErrorCode().equals("1400") || code.getErrorCode().equals("1401")) {
                        ToolKits.toast(MLApplication.getContext(), "请求失效，请重试");
                        MLContext.saveTime("tokenDate", "");
                        // 判断是否需要token
                        ToolKits.judgeIsGetToken();
                    }
                    // The server's "message" is used when it is present and non-empty. Otherwise
                    // the code's own description is used.
                    try {
                        String msg = json.getString("message");
                        if (StringUtils.isEmpty(msg)) {
                            msg = code.getDescription();
                        }
                        error(new WebDataException(msg));
                    } catch (JSONException e1) {
                        if(code == null) error(new WebDataException(json.toString()));
                        else error(new WebDataException(code.getDescription()));
                    }
                }
            } catch (JSONException e) {
                error(new WebDataException("ERROR:" + e.getMessage()));
            }
        }
    }
}
