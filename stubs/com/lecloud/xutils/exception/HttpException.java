// Replacement for the LeCloud-bundled xUtils HttpException: a failed download.
package com.lecloud.xutils.exception;

public class HttpException extends Exception {
    public HttpException(String msg) {
        super(msg);
    }
}
