package com.bravofen.constant;

/**
 * Codes in the "code" field of the web API's answers.
 */
public enum ErrorCode {
    SUCCESS("0", "成功"),
    FAIL("1", "操作失败"),
    TOKEN_INVALID("1400", "请求无效"),
    TOKEN_EXPIRED("1401", "请求已过期");

    private final String errorCode;
    private final String description;

    ErrorCode(String errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    /** null when the code is unknown. */
    public static ErrorCode findErrorCode(String code) {
        for (ErrorCode c : values()) {
            if (c.errorCode.equals(code)) return c;
        }
        return null;
    }
}
