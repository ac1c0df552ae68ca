/*
 * Checks a raw reply string in the same way JsonCallBack does. On success it hands the unchanged
 * string to success(); every failure is thrown as a WebDataException.
 */
package com.bravofen.interfacer;

import com.bravofen.constant.ErrorCode;
import com.bravofen.exception.WebDataException;
import com.bravofen.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StringCallBack {

    public abstract void success(String data);

    public abstract void error(WebDataException exp);

    /**
     * This method never calls error(); failures surface as thrown exceptions. It compiles without
     * a throws clause, so WebDataException must be unchecked. Callers must catch it, including for
     * empty input and for unknown or non-success codes.
     */
    public void check(String json) {
        if (StringUtils.isEmpty(json)) {
            throw new WebDataException("无返回数据");
        } else {
            try {
                JSONObject jo = new JSONObject(json);
                String errCode = jo.getString("code");
                ErrorCode code = ErrorCode.findErrorCode(errCode);
                if (StringUtils.isEmpty(errCode) || null == code) {
                    throw new WebDataException("未知错误:" + errCode);
                } else if (code == ErrorCode.SUCCESS) {
                    success(json);
                } else {
                    throw new WebDataException(code.getDescription());
                }
            } catch (JSONException e) {
                throw new WebDataException("ERROR:" + e.getMessage());
            }
        }
    }

}
