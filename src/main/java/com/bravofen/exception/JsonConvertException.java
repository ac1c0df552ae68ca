/*
 * Unchecked exception with the four standard RuntimeException constructors, each passing its
 * message and cause on, so it needs no throws clause.
 */
package com.bravofen.exception;

/**
 * 描述：Json转换异常
 */
public class JsonConvertException extends RuntimeException {

    public JsonConvertException() {
    }

    public JsonConvertException(String detailMessage) {
        super(detailMessage);
    }

    public JsonConvertException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public JsonConvertException(Throwable throwable) {
        super(throwable);
    }
}
